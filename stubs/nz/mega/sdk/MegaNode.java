// Stand-in for the MEGA SDK's MegaNode: one entry of the cloud drive, which here is a folder on disk (see
// MegaApiJava). The handle is derived from the path relative to the drive folder, so it stays the same
// across logins and fetches.
package nz.mega.sdk;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Base64;

public class MegaNode {
    public static final int TYPE_FILE = 0;
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_ROOT = 2;

    private final String name;
    private final long handle;
    private final long parentHandle;
    private final int type;
    private final long size;
    final File file;
    final String path;

    MegaNode(String name, long handle, long parentHandle, int type, long size, File file, String path) {
        this.name = name;
        this.handle = handle;
        this.parentHandle = parentHandle;
        this.type = type;
        this.size = size;
        this.file = file;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public long getHandle() {
        return handle;
    }

    /** The handle's six bytes in URL-safe Base64 (8 characters). */
    public String getBase64Handle() {
        byte[] b = ByteBuffer.allocate(8).putLong(handle).array();
        byte[] six = new byte[6];
        System.arraycopy(b, 2, six, 0, 6);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(six);
    }

    /**
     * Package-private here, whereas the SDK's getParentHandle is public, so code outside this
     * package cannot read a node's parent.
     */
    long getParentHandle() {
        return parentHandle;
    }

    public int getType() {
        return type;
    }

    public boolean isFolder() {
        return type != TYPE_FILE;
    }

    public boolean isFile() {
        return type == TYPE_FILE;
    }

    /** File size in bytes; 0 for folders. */
    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        return path;
    }
}
