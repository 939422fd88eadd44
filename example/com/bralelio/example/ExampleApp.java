/*
 * Runs the library's main flow end to end against a stub back end, as an app would. It builds a
 * client from Properties that name the stub's key, secret and URL. It then creates a user, saves
 * three books, fetches the ones over 300 pages, prints the count, and loads the first saved book
 * back by its id. The stub is stopped in the finally block, so it goes down even when a step
 * throws.
 */
package com.bralelio.example;

import com.bralelio.BralelioSettings;
import com.bralelio.KCSClient;
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.stub.BackendStub;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run as an app under Robolectric against the stub back end:
 * mvn -B test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void run() throws Throwable {
        // The stub is built with the same key and secret that the properties below give the
        // client.
        BackendStub backend = new BackendStub("kid1", "secret1");
        try {
            Properties props = new Properties();
            props.setProperty("APP_KEY", "kid1");
            props.setProperty("APP_SECRET", "secret1");
            // The URL comes from the running stub, so the settings' httpsHostPortUrl returns the
            // stub's address unchanged.
            props.setProperty("BASE_URL", backend.baseUrl());
            KCSClient client = new KCSClient(RuntimeEnvironment.getApplication(), new BralelioSettings(props));

            System.out.println("user: " + client.createUser("ann", "secret").getUsername());
            // Page counts are strings here and are parsed into Integers below; with a filter of
            // pages > 300 they select Dune (412) and Emma (474) but not Ubik (202).
            String[][] books = { { "Dune", "412" }, { "Emma", "474" }, { "Ubik", "202" } };
            String firstId = null;
            for (String[] book : books) {
                EntityDict entity = new EntityDict(client, "books");
                entity.putProperty("title", book[0]);
                entity.putProperty("pages", Integer.parseInt(book[1]));
                entity.save();
                // Keeps only the first id that save assigns; later passes leave it unchanged, so
                // it ends as Dune's id.
                firstId = firstId == null ? entity.getId() : firstId;
                System.out.println("saved: " + book[0] + " as " + entity.getId());
            }
            EntityCollection collection = client.collection("books");
            collection.addFilterCriteria("pages", ">", 300);
            for (EntityDict found : collection.fetch()) {
                System.out.println("more than 300 pages: " + found.getProperty("title"));
            }
            System.out.println("count: " + collection.count());
            // A fresh EntityDict is used, so the title shown comes from the back end rather than
            // from the object saved above; load returns the entity, which lets getProperty be
            // chained on it.
            System.out.println("loaded " + firstId + ": " + new EntityDict(client, "books").load(firstId).getProperty("title"));
        } finally {
            backend.stop();
        }
    }
}
