/*
 * Checks user handling in KCSClient against the back end that BackendTestCase provides: implicit
 * users, sign-up, password and social log-in, attribute save and load, removal, logout, listing,
 * push linking and refusal of a replaced token. Tests use the shared client and make more clients
 * with newClient to stand for a restart or another device. They rely on these clients sharing the
 * back end and the on-disk user cache. Callback forms are checked through Capture, whose await
 * result or failure field the assertions read.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.UserCollection;
import com.bralelio.push.KCSPush;

import java.util.List;

import org.junit.Test;

public class UserTest extends BackendTestCase {

    /**
     * Reads users through a new client, so results show what the server holds rather than the
     * state of the client under test.
     */
    private List<BralelioUser> serverUsers() throws BralelioException {
        return new UserCollection(newClient("secret1", "false")).allUsers();
    }

    @Test
    public void implicitUserIsMadeByTheFirstDataRequestAndRestoredOnTheNextStart() throws Throwable {
        // After this first data request getCurrentUser is not null, so the request itself made a
        // user.
        client.collection("books").all();
        String username = client.getCurrentUser().getUsername();

        KCSClient restarted = newClient("secret1", "false");
        new EntityDict(restarted, "books").save(); // authorised by the cached user's token
        assertEquals(username, restarted.getCurrentUser().getUsername());
        // A single server user shows the restarted client reused the cached one rather than making
        // another.
        assertEquals(1, serverUsers().size());
    }

    @Test
    public void createUser() throws Throwable {
        BralelioUser ann = client.createUser("ann", "pw");
        // createUser returns the very object it makes current.
        assertSame(ann, client.getCurrentUser());
        assertEquals("ann", serverUsers().get(0).getUsername());
        newClient("secret1", "false").createUser("bob", "pw"); // ann's cache is on disk and no user is current
        assertEquals(2, serverUsers().size());
        try {
            // A name already on the server is refused with a BralelioException whose message names
            // it.
            newClient("secret1", "false").createUser("ann", "other");
            fail("taken name");
        } catch (BralelioException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ann"));
        }
        try {
            // An empty name fails with IllegalArgumentException rather than a BralelioException.
            client.createUser("", "pw");
            fail("empty name");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void loginWithUsername() throws Throwable {
        client.createUser("ann", "pw");
        KCSClient other = newClient("secret1", "false");
        BralelioUser ann = other.loginWithUsername("ann", "pw");
        assertEquals("ann", ann.getUsername());
        assertSame(ann, other.getCurrentUser());
        // A wrong password yields null rather than an exception, and it also clears the user that
        // was current.
        assertNull(other.loginWithUsername("ann", "wrong"));
        assertNull(other.getCurrentUser());
        backend.stop(); // a network error leaves no user current either
        assertNull(other.loginWithUsername("ann", "pw"));
        assertNull(other.getCurrentUser());
    }

    @Test
    public void loginWithUsernameCallback() throws Throwable {
        client.createUser("ann", "pw");
        Capture<BralelioUser> ok = new Capture<BralelioUser>();
        // The callback form reports a success as the user and a refusal as a
        // NotAuthorizedException in failure.
        client.loginWithUsername("ann", "pw", ok);
        assertEquals("ann", ok.await().getUsername());

        Capture<BralelioUser> refused = new Capture<BralelioUser>();
        client.loginWithUsername("ann", "wrong", refused);
        refused.await();
        assertTrue(refused.failure instanceof NotAuthorizedException);
    }

    @Test
    public void loginWithASocialTokenMakesOrFindsItsUser() throws Throwable {
        BralelioUser first = client.loginWithFacebook("fb-token");
        String id = (String) first.getAttribute("_id");
        // The same token through a new client finds the same user by _id instead of making one. A
        // different provider's token makes a separate user, which becomes current.
        assertEquals(id, newClient("secret1", "false").loginWithFacebook("fb-token").getAttribute("_id"));
        BralelioUser google = client.loginWithGoogle("g-token");
        assertNotEquals(id, google.getAttribute("_id"));
        assertSame(google, client.getCurrentUser());
        new EntityDict(client, "books").save(); // the social user's token authorises requests
        try {
            // A null token fails with a BralelioException whose message starts "Token is not
            // valid".
            client.loginWithGoogle(null);
            fail("no token");
        } catch (BralelioException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Token is not valid"));
        }
    }

    @Test
    public void saveAndLoadUserAttributes() throws Throwable {
        BralelioUser ann = client.createUser("ann", "pw");
        ann.setAttribute("city", "Oslo");
        ann.saveUser();
        // The attribute reaches the server only through saveUser; serverUsers reads the stored
        // copy.
        assertEquals("Oslo", serverUsers().get(0).getAttribute("city"));

        ann.setAttribute("city", "Bergen");
        Capture<BralelioUser> saved = new Capture<BralelioUser>();
        ann.saveUser(saved);
        saved.await();
        assertEquals("Bergen", serverUsers().get(0).getAttribute("city"));

        ann.setAttribute("city", "unsaved");
        Capture<Void> loaded = new Capture<Void>();
        // Loading replaces the unsaved local value with the server's "Bergen".
        ann.loadUserAttributes(loaded);
        loaded.await();
        assertNull(loaded.failure);
        assertEquals("Bergen", ann.getAttribute("city"));
        new EntityDict(client, "books").save(); // _kmd read back as a Map still gives the token

        client.createUser("bob", "pw");
        assertNull(ann.saveUser()); // ann is no longer the current user
    }

    @Test
    public void removeDeletesTheUserAndLogsOut() throws Throwable {
        // remove deletes the server copy and clears the current user, in both its direct and
        // callback forms.
        client.createUser("ann", "pw").remove();
        assertNull(client.getCurrentUser());
        assertEquals(0, serverUsers().size());

        BralelioUser bob = client.createUser("bob", "pw");
        Capture<Void> removed = new Capture<Void>();
        bob.remove(removed);
        removed.await();
        assertNull(removed.failure);
        assertEquals(0, serverUsers().size());
    }

    @Test
    public void logoutClearsTheUserAndItsCache() throws Throwable {
        client.createUser("ann", "pw").logout();
        assertNull(client.getCurrentUser());
        KCSClient restarted = newClient("secret1", "false");
        restarted.collection("books").all();
        // The restarted client gets a new implicit user instead of restoring ann, so logout
        // removed the cache as well.
        assertNotEquals("ann", restarted.getCurrentUser().getUsername());
    }

    @Test
    public void listAndFetchUsers() throws Throwable {
        client.createUser("ann", "pw");
        client.createUser("bob", "pw");
        UserCollection users = new UserCollection(client);
        assertEquals(2, users.allUsers().size());
        users.addFilterCriteria("username", "==", "bob");
        assertEquals("bob", users.fetchUsers().get(0).getUsername());

        Capture<List<BralelioUser>> all = new Capture<List<BralelioUser>>();
        // allUsers still returns both users after the filter was added, so it ignores the criteria
        // that fetchUsers applies.
        users.allUsers(new Capture<BralelioUser>().list(all));
        assertEquals(2, all.await().size());
        Capture<List<BralelioUser>> fetched = new Capture<List<BralelioUser>>();
        users.fetchUsers(new Capture<BralelioUser>().list(fetched));
        assertEquals(1, fetched.await().size());
    }

    @Test
    public void pushIdIsLinkedToTheUserMadeCurrent() throws Throwable {
        KCSClient pushing = newClient("secret1", "true");
        // The push id is registered before any user exists, yet the server copy of the user made
        // later holds it in "_push".
        KCSPush.register(pushing, "push-1");
        pushing.createUser("ann", "pw");
        assertEquals("push-1", serverUsers().get(0).getAttribute("_push"));
    }

    @Test
    public void aReplacedTokenIsRefused() throws Throwable {
        client.createUser("ann", "pw");
        newClient("secret1", "false").loginWithUsername("ann", "pw"); // the server gives ann a new token
        try {
            // The old token is refused with a NotAuthorizedException naming the user, for listing
            // and for counting alike.
            client.collection("books").all();
            fail("old token");
        } catch (NotAuthorizedException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("ann"));
        }
        try {
            client.collection("books").count();
            fail("old token counted");
        } catch (NotAuthorizedException expected) {
        }
    }
}
