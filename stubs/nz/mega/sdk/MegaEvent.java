// Stand-in for the MEGA SDK's MegaEvent: only named as a type in MegaGlobalListenerInterface; the disk-backed
// cloud stand-in never creates one.
package nz.mega.sdk;

/**
 * Has none of the SDK class's getters, such as getType.
 */
public class MegaEvent {
    MegaEvent() {
    }
}
