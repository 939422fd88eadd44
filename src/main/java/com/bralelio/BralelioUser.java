package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.util.ScalarCallback;

/**
 * A user of the app on the back end, whose attributes are saved with it.
 */
public interface BralelioUser {

    String getUsername();

    String getPassword();

    Object getAttribute(String key);

    void setAttribute(String key, Object value);

    /**
     * Whether the client has a current user.
     */
    boolean isCurrentUser();

    /**
     * Saves the user on the back end.
     */
    BralelioUser saveUser() throws BralelioException;

    /**
     * Same as saveUser(), but the saved user or the failure is delivered to callback instead of
     * being returned or thrown.
     */
    void saveUser(ScalarCallback<BralelioUser> callback);

    /**
     * Reads the user's attributes back from the back end.
     */
    void loadUserAttributes(ScalarCallback<Void> callback);

    /**
     * Deletes the user on the back end and logs it out.
     */
    void remove() throws BralelioException;

    /**
     * Same as remove(), with completion or failure reported to callback.
     */
    void remove(ScalarCallback<Void> callback);

    /**
     * Clears the current user and its cache.
     */
    void logout();
}
