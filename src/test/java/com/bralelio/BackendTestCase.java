/*
 * Gives each test a fresh stub back end and a client built on it. Before each test it starts a
 * BackendStub with key kid1 and secret secret1 and builds a client with push disabled; after each
 * test it stops the stub. newClient lets a test build further clients against the same stub with a
 * different secret or push flag. Capture records what a ScalarCallback receives and pumps the
 * Robolectric main looper until the results arrive; its list method adapts a Capture to a
 * ListCallback.
 */
package com.bralelio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralelio.stub.BackendStub;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub back end for each test and builds clients on it as an app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

    /**
     * A new stub for every test, so entities saved in one test are not present in the next; counts
     * such as all().size() == 1 rely on this.
     */
    protected BackendStub backend;
    protected KCSClient client;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub("kid1", "secret1");
        client = newClient("secret1", "false");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Must be called after backend is set, because BASE_URL is read from the running stub; the
     * property keys are the Option names.
     */
    protected KCSClient newClient(String secret, String pushEnabled) {
        Properties props = new Properties();
        props.setProperty("APP_KEY", "kid1");
        props.setProperty("APP_SECRET", secret);
        props.setProperty("BASE_URL", backend.baseUrl());
        props.setProperty("PUSH_ENABLED", pushEnabled);
        return new KCSClient(RuntimeEnvironment.getApplication(), new BralelioSettings(props));
    }

    /** Records what a callback receives; {@link #await()} runs the main looper until it has. */
    protected static class Capture<T> extends ScalarCallback<T> {
        /**
         * Holds every value received, in order, while await returns only the first; the
         * CachedStore tests read the later ones.
         */
        public final List<T> values = new ArrayList<T>();
        /**
         * Only the last failure is kept; once it is set, await stops waiting.
         */
        public Throwable failure;

        @Override
        public void onSuccess(T t) {
            values.add(t);
        }

        @Override
        public void onFailure(Throwable t) {
            failure = t;
        }

        public T await() throws InterruptedException {
            return await(1);
        }

        /** Runs the main looper until the callback has had calls values, or a failure. */
        public T await(int calls) throws InterruptedException {
            // A 20-second deadline; the assertTrue below fails the test once it has passed.
            long end = System.currentTimeMillis() + 20000;
            while (values.size() < calls && failure == null) {
                assertTrue("callback not called", System.currentTimeMillis() < end);
                // Runs the tasks queued on the main looper, where the callbacks are delivered; the
                // short sleep gives background work time to post its result.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            // Gives null when only a failure arrived, or when the first value itself was null, so
            // callers check failure to tell them apart.
            return values.isEmpty() ? null : values.get(0);
        }

        /**
         * The receiving Capture is used only to build the adapter; each list the ListCallback gets
         * becomes one value of into.
         */
        public ListCallback<T> list(final Capture<List<T>> into) {
            return new ListCallback<T>() {
                @Override
                public void onSuccess(List<T> result) {
                    into.onSuccess(result);
                }

                @Override
                public void onFailure(Throwable t) {
                    into.onFailure(t);
                }
            };
        }
    }
}
