// Stand-in for the MEGA SDK's MegaUser: only named as a type in MegaGlobalListenerInterface; the disk-backed
// cloud stand-in never creates one.
package nz.mega.sdk;

public class MegaUser {
    /**
     * Has none of the SDK MegaUser's getters.
     */
    MegaUser() {
    }
}
