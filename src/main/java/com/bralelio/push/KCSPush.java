package com.bralelio.push;

import com.bralelio.KCSClient;
import com.bralelio.BralelioUser;
import com.bralelio.exception.BralelioException;

/**
 * Links the push id that the platform's messaging service gave the app to the current user.
 */
public class KCSPush {

    /**
     * Static, so one client and one push id serve the whole process; a later register replaces
     * both.
     */
    private static KCSClient client;
    private static String pushId;

    /**
     * Keeps the push id the messaging service gave the app, for the client's users.
     */
    public static void register(KCSClient kcsClient, String id) {
        client = kcsClient;
        pushId = id;
    }

    /**
     * Sets the attribute "_push" of the current user to the registered push id and saves the user.
     * Without a registered id nothing is linked.
     */
    public static void linkPushIdToCurrentUser() throws BralelioException {
        // Returns without saving if register was never called or no user is logged in.
        if (client == null || client.getCurrentUser() == null) {
            return;
        }
        BralelioUser user = client.getCurrentUser();
        user.setAttribute("_push", pushId);
        // A failed save throws to the caller after the attribute is already set on the user
        // object.
        user.saveUser();
    }
}
