// Stand-in for the MEGA SDK's MegaTransferListenerInterface: callbacks of a transfer (a file copied out of
// the disk drive, or a file served by the local HTTP server), delivered on the main looper.
package nz.mega.sdk;

public interface MegaTransferListenerInterface {
    void onTransferStart(MegaApiJava api, MegaTransfer transfer);

    void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e);

    void onTransferUpdate(MegaApiJava api, MegaTransfer transfer);

    void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e);

    boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer);
}
