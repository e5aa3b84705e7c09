// Stand-in for the MEGA SDK's MegaGlobalListenerInterface: account-wide events. The disk-backed stand-in
// only raises onNodesUpdate (after each fetch of the node tree); it has no users, alerts or contacts.
package nz.mega.sdk;

import java.util.ArrayList;

public interface MegaGlobalListenerInterface {
    void onUsersUpdate(MegaApiJava api, ArrayList<MegaUser> users);

    void onUserAlertsUpdate(MegaApiJava api, ArrayList<MegaUserAlert> userAlerts);

    void onNodesUpdate(MegaApiJava api, ArrayList<MegaNode> nodeList);

    void onReloadNeeded(MegaApiJava api);

    void onAccountUpdate(MegaApiJava api);

    void onContactRequestsUpdate(MegaApiJava api, ArrayList<MegaContactRequest> requests);

    void onEvent(MegaApiJava api, MegaEvent event);
}
