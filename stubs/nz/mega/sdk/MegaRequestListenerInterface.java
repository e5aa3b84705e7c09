// Stand-in for the MEGA SDK's MegaRequestListenerInterface: callbacks of a request (login, fetch of the
// node tree) of the disk-backed cloud stand-in, delivered on the main looper.
package nz.mega.sdk;

public interface MegaRequestListenerInterface {
    void onRequestStart(MegaApiJava api, MegaRequest request);

    void onRequestUpdate(MegaApiJava api, MegaRequest request);

    void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);

    void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);
}
