/*
 * Builds the MegaError and MegaTransfer values a test passes to a transfer error callback. The
 * transfer copies the served node's name, handle and size.
 */
package nz.mega.sdk;

/** For tests: the errors the cloud reports while serving a file (blocked, over quota), which a drive on disk never gives. */
public final class CloudFaults {
    private CloudFaults() {
    }

    public static MegaError error(int code) {
        return new MegaError(code);
    }

    public static MegaTransfer served(MegaNode node) {
        return new MegaTransfer(MegaTransfer.TYPE_LOCAL_HTTP_DOWNLOAD, node.getName(), "/", node.getHandle(),
                node.getSize(), 0, 0);
    }
}
