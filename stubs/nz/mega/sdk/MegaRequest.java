// Stand-in for the MEGA SDK's MegaRequest: one step report of a request of the disk-backed cloud stand-in
// (its type, and for TYPE_FETCH_NODES the nodes read so far / in all as transferred / total bytes).
package nz.mega.sdk;

public class MegaRequest {
    /**
     * These numbers are the stub's own and differ from the SDK's, where 1 is TYPE_CREATE_FOLDER,
     * so match on these constants, not literals.
     */
    public static final int TYPE_LOGIN = 0;
    public static final int TYPE_FETCH_NODES = 1;
    public static final int TYPE_PAUSE_TRANSFERS = 2;
    public static final int TYPE_CANCEL_TRANSFERS = 3;

    private final int type;
    private final long transferredBytes;
    private final long totalBytes;

    MegaRequest(int type, long transferredBytes, long totalBytes) {
        this.type = type;
        this.transferredBytes = transferredBytes;
        this.totalBytes = totalBytes;
    }

    public int getType() {
        return type;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /** Name of the node a request is about; none of the requests here is about one. */
    public String getName() {
        return null;
    }

    /** Node of a public-link request; the stand-in has no public links, so there is none. */
    public MegaNode getPublicMegaNode() {
        return null;
    }

    public String getRequestString() {
        switch (type) {
            case TYPE_LOGIN:
                return "LOGIN";
            case TYPE_FETCH_NODES:
                return "FETCH_NODES";
            case TYPE_PAUSE_TRANSFERS:
                return "PAUSE_TRANSFERS";
            case TYPE_CANCEL_TRANSFERS:
                return "CANCEL_TRANSFERS";
            default:
                return "UNKNOWN";
        }
    }

    @Override
    public String toString() {
        return getRequestString();
    }
}
