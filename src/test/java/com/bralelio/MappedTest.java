/*
 * Tests MappedAppdata and CachedStore with Person, an app class mapped to the collection "people",
 * whose "_id" goes to id and "_kmd" to a BralelioMetadata. It covers blocking and callback save,
 * load, findBy, all, fetch and delete. It checks that mappings lacking "_id", or lacking any
 * fields, raise MappingException. It also checks what CachedStore answers under each Policy, both
 * blocking and by callback, including after the stub is stopped. Because cache refreshes finish in
 * the background, awaitCached polls the cache while pumping the main looper.
 */
package com.bralelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralelio.exception.BralelioException;
import com.bralelio.exception.MappingException;
import com.bralelio.persistence.CachedStore;
import com.bralelio.persistence.CachedStore.Policy;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.mapping.MappedField;
import com.bralelio.persistence.query.SimpleQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class MappedTest extends BackendTestCase {

    /** An app's own class, mapped to the collection "people". */
    public static class Person implements MappedEntity {
        private String id;
        private String name;
        private Integer age;
        /**
         * Filled from "_kmd"; the tests read "lmt" and "ect" from it, and the creator from its
         * "_acl".
         */
        private BralelioMetadata meta;

        public Person() {
        }

        Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        /**
         * The accessors are public, as MappedEntity requires for each mapped field.
         */
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }
        public BralelioMetadata getMeta() { return meta; }
        public void setMeta(BralelioMetadata meta) { this.meta = meta; }

        @Override
        public List<MappedField> getMapping() {
            // Builds a new list on each call.
            return new ArrayList<MappedField>(Arrays.asList(new MappedField("id", "_id"), new MappedField("name", "name"),
                    new MappedField("age", "age"), new MappedField("meta", "_kmd")));
        }
    }

    /** A class whose mapping lacks "_id". */
    public static class NoId extends Person {
        /**
         * Lacks "_id", so both save and load are expected to throw MappingException.
         */
        @Override
        public List<MappedField> getMapping() {
            return Arrays.asList(new MappedField("name", "name"));
        }
    }

    /** A class with an empty mapping. */
    public static class Unmapped extends Person {
        @Override
        public List<MappedField> getMapping() {
            return new ArrayList<MappedField>();
        }
    }

    /**
     * A new MappedAppdata on each call; findByAllFetchAndDelete keeps one in a local because it
     * adds criteria to it.
     */
    private MappedAppdata people() {
        return new MappedAppdata(client, "people");
    }

    private String save(String name, int age) throws Throwable {
        // save returns an EntityDict whose id is the one the back end assigned.
        EntityDict saved = people().save(new Person(name, age));
        return saved.getId();
    }

    private List<String> names(List<Person> persons) {
        List<String> names = new ArrayList<String>();
        for (Person person : persons) {
            names.add(person.getName());
        }
        return names;
    }

    @Test
    public void saveAndLoad() throws Throwable {
        String id = save("Ann", 30);
        // load fills the Person it is given and returns it, already typed.
        Person ann = people().load(new Person(), id);
        assertEquals("Ann", ann.getName());
        assertEquals(Integer.valueOf(30), ann.getAge());
        assertNotNull(ann.getMeta().getString("lmt"));
        assertNotNull(ann.getMeta().getJSONObject("_acl").getString("creator"));
    }

    @Test
    public void saveAndLoadByCallback() throws Throwable {
        Person bob = new Person("Bob", 40);
        Capture<Person> saved = new Capture<Person>();
        people().save(bob, saved);
        saved.await();
        // A save by callback writes the new id back into the Person that was passed in.
        assertNotNull(bob.getId());

        Capture<Person> loaded = new Capture<Person>();
        people().load(new Person(), bob.getId(), loaded);
        assertEquals("Bob", loaded.await().getName());
        assertNotNull(loaded.values.get(0).getMeta().getString("ect"));
    }

    @Test
    public void findByAllFetchAndDelete() throws Throwable {
        save("Ann", 30);
        String bobId = save("Bob", 40);
        MappedAppdata people = people();
        Capture<Person> found = new Capture<Person>();
        // findBy fills the given Person from the match; age 40 selects Bob.
        people.findBy(new Person(), "age", 40, found);
        assertEquals("Bob", found.await().getName());

        List<Person> all = people.all(Person.class);
        assertEquals(2, all.size());
        Capture<List<Person>> allByCallback = new Capture<List<Person>>();
        people.all(Person.class, new Capture<Person>().list(allByCallback));
        assertEquals(2, allByCallback.await().size());

        // Criteria stay on this MappedAppdata; age < 35 leaves only Ann.
        people.addFilterCriteria("age", "<", 35);
        Capture<List<Person>> fetched = new Capture<List<Person>>();
        people.fetch(Person.class, new Capture<Person>().list(fetched));
        assertEquals(Arrays.asList("Ann"), names(fetched.await()));
        SimpleQuery byName = new SimpleQuery();
        byName.addCriteria("name", "==", "Bob");
        // setQuery replaces the earlier criteria, so only the name criterion applies, which gives
        // Bob.
        people.setQuery(byName);
        Capture<List<Person>> byQuery = new Capture<List<Person>>();
        people.fetchByFilterCriteria(Person.class, new Capture<Person>().list(byQuery));
        assertEquals(Arrays.asList("Bob"), names(byQuery.await()));
        people.clearFilterCriteria();
        assertEquals(2, people.<Person>fetch(Person.class).size());

        people.delete(bobId);
        Capture<Void> deleted = new Capture<Void>();
        people.delete(all.get(0).getId(), deleted);
        deleted.await();
        assertNull(deleted.failure);
        // A final size of 0 shows that both the blocking delete and the callback delete removed
        // their entities.
        assertEquals(0, people.all(Person.class).size());
    }

    @Test
    public void mappingNeedsAnIdAndFields() throws Throwable {
        String id = save("Ann", 30);
        for (Person wrong : new Person[] { new NoId(), new Unmapped() }) {
            try {
                people().save(wrong);
                fail("saved " + wrong.getClass());
            } catch (MappingException expected) {
            }
        }
        try {
            // Load fails on a mapping without "_id" even when the id exists on the back end.
            people().load(new NoId(), id);
            fail("loaded without _id");
        } catch (MappingException expected) {
        }
    }

    /**
     * Leaves the store at CACHE_ONLY and polls until the cached list reaches size; it is called
     * only once the cache has been filled.
     */
    private void awaitCached(CachedStore store, SimpleQuery query, int size) throws Throwable {
        store.setPolicy(Policy.CACHE_ONLY);
        long end = System.currentTimeMillis() + 20000;
        while (store.query(query).size() != size) {
            assertTrue("cache not refreshed", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void cachedStoreQueriesUnderEachPolicy() throws Throwable {
        save("Ann", 30);
        SimpleQuery adults = new SimpleQuery();
        adults.addCriteria("age", ">=", 18);
        CachedStore store = new CachedStore(people(), Person.class, Policy.CACHE_ONLY);
        // Nothing is cached yet, so CACHE_ONLY answers null.
        assertNull(store.query(adults));
        store.setPolicy(Policy.CACHE_FIRST);
        // The CACHE_FIRST miss asks the server and fills the cache with Ann.
        assertEquals(1, store.query(adults).size());
        store.save(new Person("Bob", 40));
        assertEquals(1, store.query(adults).size()); // the cached list; a fetch refreshes the cache
        awaitCached(store, adults, 2);

        store.save(new Person("Cid", 50));
        store.setPolicy(Policy.NO_CACHE);
        // NO_CACHE sees Cid, but the later CACHE_ONLY query still gives 2, so it leaves the cache
        // as it was.
        assertEquals(3, store.query(adults).size());
        store.setPolicy(Policy.CACHE_ONLY);
        assertEquals(2, store.query(adults).size());
        store.setPolicy(Policy.NETWORK_FIRST);
        // NETWORK_FIRST answers 3 and refreshes the cache, which the next CACHE_ONLY query then
        // shows.
        assertEquals(3, store.query(adults).size());
        store.setPolicy(Policy.CACHE_ONLY);
        assertEquals(3, store.query(adults).size());
        store.setPolicy(Policy.BOTH);
        store.save(new Person("Dan", 60));
        // BOTH answers at once from the cache's 3; Dan appears only after the background refresh.
        assertEquals(3, store.query(adults).size());
        awaitCached(store, adults, 4);
    }

    /** The sizes of the lists the callback gets in its first calls; null for a null list. */
    private List<Integer> sizes(CachedStore store, Policy policy, SimpleQuery query, int calls) throws Throwable {
        store.setPolicy(policy);
        Capture<List<Person>> result = new Capture<List<Person>>();
        store.query(query, new Capture<Person>().list(result));
        result.await(calls);
        if (result.failure != null) {
            // Rethrows the callback's failure, so a caller sees the BralelioException directly.
            throw result.failure;
        }
        List<Integer> sizes = new ArrayList<Integer>();
        for (List<Person> list : result.values) {
            sizes.add(list == null ? null : list.size());
        }
        return sizes;
    }

    @Test
    public void cachedStoreCallbacksUnderEachPolicy() throws Throwable {
        Capture<Person> saved = new Capture<Person>();
        // Saved through a separate store, so the store below starts with an empty cache, as the
        // null CACHE_ONLY answer shows.
        new CachedStore(people(), Person.class).save(new Person("Ann", 30), saved);
        saved.await();
        SimpleQuery adults = new SimpleQuery();
        adults.addCriteria("age", ">=", 18);
        CachedStore store = new CachedStore(people(), Person.class);
        // singletonList is used because Arrays.asList(null) would treat the null as the varargs
        // array itself.
        assertEquals(Collections.singletonList(null), sizes(store, Policy.CACHE_ONLY, adults, 1));
        // NO_CACHE answers from the server and leaves the cache empty, so the next CACHE_FIRST
        // query misses.
        assertEquals(Arrays.asList(1), sizes(store, Policy.NO_CACHE, adults, 1));
        assertEquals(Arrays.asList(1), sizes(store, Policy.CACHE_FIRST, adults, 1)); // a miss waits for the server
        save("Bob", 40);
        // Answers 1 although the server now holds 2, because the cached list from the earlier miss
        // is used.
        assertEquals(Arrays.asList(1), sizes(store, Policy.CACHE_FIRST, adults, 1)); // a hit answers from the cache
        awaitCached(store, adults, 2); // and the server's answer refreshes it
        save("Cid", 50);
        // Two calls: first the cache's 2, then the server's 3.
        assertEquals(Arrays.asList(2, 3), sizes(store, Policy.BOTH, adults, 2)); // the cache, then the server
        save("Dan", 60);
        // The server's 4, which NETWORK_FIRST also puts in the cache, ready for the fallback
        // below.
        assertEquals(Arrays.asList(4), sizes(store, Policy.NETWORK_FIRST, adults, 1));

        backend.stop();
        assertEquals(Arrays.asList(4), sizes(store, Policy.NETWORK_FIRST, adults, 1)); // falls back to the cache
        try {
            // With the stub down, NO_CACHE has no cache to fall back on, and sizes rethrows the
            // failure.
            sizes(store, Policy.NO_CACHE, adults, 1);
            fail("server down");
        } catch (BralelioException expected) {
        }
    }
}
