// Stand-in for the MEGA SDK's MegaTransfer: the state of one transfer of the disk-backed cloud stand-in,
// either a download (a drive file copied to a local path) or a file served by the local HTTP server.
// Each callback gets its own snapshot.
package nz.mega.sdk;

public class MegaTransfer {
    public static final int TYPE_DOWNLOAD = 0;
    public static final int TYPE_LOCAL_HTTP_DOWNLOAD = 2;

    private final int type;
    private final String fileName;
    private final String path;
    private final long nodeHandle;
    private final long totalBytes;
    private final long transferredBytes;
    private final long speed;

    MegaTransfer(int type, String fileName, String path, long nodeHandle, long totalBytes,
                 long transferredBytes, long speed) {
        this.type = type;
        this.fileName = fileName;
        this.path = path;
        this.nodeHandle = nodeHandle;
        this.totalBytes = totalBytes;
        this.transferredBytes = transferredBytes;
        this.speed = speed;
    }

    public int getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }

    /** Local file written by a download; the requested URL path for a served file. */
    public String getPath() {
        return path;
    }

    public long getNodeHandle() {
        return nodeHandle;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    /** Bytes per second of this transfer so far. */
    public long getSpeed() {
        return speed;
    }
}
