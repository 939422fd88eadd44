/*
 * Holds the settings and Android context a client is built with, plus the current user, and hands
 * out collections and user operations bound to this client. User creation and the Facebook and
 * Google logins go through the private subclass ClientUser, which reaches BralelioUserImpl's
 * protected static helpers and passes each of them a new RequestBuilderFactory. Username login
 * builds a new ClientUser on each call. currentUser is the only mutable field; the constructor
 * leaves it null, and only setCurrentUser changes it in this class.
 */
package com.bralelio;

import android.content.Context;

import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.persistence.BralelioUserImpl;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.util.BralelioCallback;

/**
 * The app's entry point to the back end: its settings, its context and the current user.
 */
public class KCSClient {

    /**
     * Returned unchanged by getApplicationContext; the tests and the example pass Robolectric's
     * application here.
     */
    private final Context context;
    private final BralelioSettings settings;
    /**
     * Null until setCurrentUser is called; KCSPush.linkPushIdToCurrentUser does nothing while it
     * is null.
     */
    private BralelioUser currentUser;

    public KCSClient(Context context, BralelioSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public BralelioSettings settings() {
        return settings;
    }

    /**
     * Delegates to the settings, so the result is the BASE_URL property exactly as it was given.
     */
    public String httpsHostPortUrl() {
        return settings.httpsHostPortUrl();
    }

    public Context getApplicationContext() {
        return context;
    }

    public BralelioUser getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(BralelioUser user) {
        this.currentUser = user;
    }

    /**
     * Push is on only for the exact string "true"; "TRUE", "yes" or a missing PUSH_ENABLED all
     * give false.
     */
    public boolean isPushEnabled() {
        return "true".equals(settings.getString(BralelioSettings.Option.PUSH_ENABLED));
    }

    /**
     * Builds a new EntityCollection on each call, so filter criteria added to one collection are
     * not seen by another one made with the same name.
     */
    public EntityCollection collection(String name) {
        return new EntityCollection(this, name);
    }

    public BralelioUser createUser(String username, String password) throws BralelioException {
        return ClientUser.create(username, password, this);
    }

    /**
     * Each call logs in through its own new ClientUser, which is bound to this client.
     */
    public BralelioUser loginWithUsername(String username, String password) {
        return new ClientUser(this).loginWithUsername(username, password);
    }

    public void loginWithUsername(String username, String password, BralelioCallback<BralelioUser> callback) {
        new ClientUser(this).loginWithUsername(username, password, callback);
    }

    public BralelioUser loginWithFacebook(String token) throws BralelioException {
        return ClientUser.facebook(token, this);
    }

    public BralelioUser loginWithGoogle(String token) throws BralelioException {
        return ClientUser.google(token, this);
    }

    /**
     * Reaches the user operations that {@link BralelioUserImpl} keeps protected.
     */
    private static class ClientUser extends BralelioUserImpl {
        /**
         * Private, so only the static helpers and KCSClient's own methods create instances.
         */
        private ClientUser(KCSClient client) {
            super(client);
        }

        /**
         * Exists so that createUser can call the protected createBralelioUser from outside
         * BralelioUserImpl's package.
         */
        private static BralelioUser create(String username, String password, KCSClient client) throws BralelioException {
            return createBralelioUser(username, password, client, new RequestBuilderFactory());
        }

        private static BralelioUser facebook(String token, KCSClient client) throws BralelioException {
            return loginWithFacebook(token, client, new RequestBuilderFactory());
        }

        private static BralelioUser google(String token, KCSClient client) throws BralelioException {
            return loginWithGoogle(token, client, new RequestBuilderFactory());
        }
    }
}
