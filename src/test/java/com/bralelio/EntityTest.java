/*
 * Exercises EntityDict and EntityCollection against the stub: blocking and callback save, load and
 * delete; findBy for each value type; every filter operator; sort, skip and limit; counts; and
 * per-group averages. Every book is made by book(), whose fields are derived from pages, so the
 * expected matches follow from the page counts. Blocking calls return their result directly, while
 * callback calls are awaited through Capture.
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
import com.bralelio.persistence.EntityCollection;
import com.bralelio.persistence.EntityDict;
import com.bralelio.persistence.query.JsonGroupBy;
import com.bralelio.persistence.query.LimitQueryModifier;
import com.bralelio.persistence.query.SimpleQuery;
import com.bralelio.persistence.query.SkipQueryModifier;
import com.bralelio.persistence.query.SortQueryModifier;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class EntityTest extends BackendTestCase {

    /**
     * Derives every field from pages. Rating uses integer division plus 0.5, so 100 pages give
     * 1.5, 200 give 2.5 and 250 also give 2.5. read is true above 150 pages. published is pages
     * times a million milliseconds, computed in long arithmetic.
     */
    private EntityDict book(String title, int pages, char grade, String... tags) throws Throwable {
        EntityDict book = new EntityDict(client, "books");
        book.putProperty("title", title);
        book.putProperty("pages", pages);
        book.putProperty("rating", pages / 100 + 0.5);
        book.putProperty("read", pages > 150);
        book.putProperty("published", new Date(pages * 1000000L));
        book.putProperty("grade", grade);
        book.putProperty("tags", Arrays.asList((Object[]) tags));
        // save returns the entity, which by then carries the id the back end gave it.
        return book.save();
    }

    private String titleOf(EntityDict found) {
        return (String) found.getProperty("title");
    }

    /**
     * Passes only when load throws BralelioException; the test uses it for deleted ids and unknown
     * ids.
     */
    private void assertLoadFails(String id) {
        try {
            new EntityDict(client, "books").load(id);
            fail("loaded " + id);
        } catch (BralelioException expected) {
        }
    }

    @Test
    public void saveLoadAndDelete() throws Throwable {
        EntityDict saved = book("Dune", 100, 'A');
        String id = saved.getId();
        assertNotNull(id);
        saved.putProperty("pages", 412);
        // A non-ASCII title has to survive the round trip unchanged.
        saved.putProperty("title", "Dune 砂丘");
        // Saving an entity that already has an id keeps that id, and the size of 1 below shows it
        // updated the entity rather than adding one.
        assertEquals(id, saved.save().getId());
        EntityDict loaded = new EntityDict(client, "books").load(id);
        // The loaded number must equal the Integer 412, not a Long or a Double.
        assertEquals(412, loaded.getProperty("pages"));
        assertEquals("Dune 砂丘", titleOf(loaded));
        assertEquals(1, client.collection("books").all().size());

        new EntityDict(client, "books").delete(id);
        assertLoadFails(id);
        assertLoadFails("no-such-id");
        try {
            // Deleting an id that is already gone must throw, just as loading it does.
            new EntityDict(client, "books").delete(id);
            fail("deleted twice");
        } catch (BralelioException expected) {
        }
    }

    @Test
    public void saveLoadAndDeleteByCallback() throws Throwable {
        EntityDict book = new EntityDict(client, "books");
        book.putProperty("title", "Emma");
        Capture<EntityDict> saved = new Capture<EntityDict>();
        book.save(saved);
        String id = saved.await().getId();

        Capture<EntityDict> loaded = new Capture<EntityDict>();
        new EntityDict(client, "books").load(id, loaded);
        assertEquals("Emma", titleOf(loaded.await()));

        Capture<Void> deleted = new Capture<Void>();
        new EntityDict(client, "books").delete(id, deleted);
        deleted.await();
        // A delete callback receives a null Void, which still counts as one value and ends await,
        // so success shows as failure staying null.
        assertNull(deleted.failure);
        assertLoadFails(id);
    }

    @Test
    public void deleteAll() throws Throwable {
        book("Dune", 100, 'A');
        book("Emma", 200, 'B');
        new EntityDict(client, "books").deleteAll();
        assertEquals(0, client.collection("books").all().size());
    }

    /**
     * Casts the boxed value to pick the matching findBy overload; any type not tested earlier is
     * cast to Character, which throws ClassCastException for anything else.
     */
    private String findBy(String field, Object value) throws Throwable {
        EntityDict finder = new EntityDict(client, "books");
        Capture<EntityDict> found = new Capture<EntityDict>();
        if (value instanceof String) {
            finder.findBy(field, (String) value, found);
        } else if (value instanceof Integer) {
            finder.findBy(field, (int) (Integer) value, found);
        } else if (value instanceof Double) {
            finder.findBy(field, (double) (Double) value, found);
        } else if (value instanceof Boolean) {
            finder.findBy(field, (boolean) (Boolean) value, found);
        } else if (value instanceof Date) {
            finder.findBy(field, (Date) value, found);
        } else {
            finder.findBy(field, (char) (Character) value, found);
        }
        EntityDict match = found.await();
        return match == null ? null : titleOf(match);
    }

    @Test
    public void findByEachValueTypeGivesTheMatch() throws Throwable {
        book("Dune", 100, 'A');
        book("Emma", 200, 'B');
        assertEquals("Emma", findBy("title", "Emma"));
        assertEquals("Emma", findBy("pages", 200));
        // 1.5 is Dune's rating: 100 / 100 + 0.5.
        assertEquals("Dune", findBy("rating", 1.5));
        // Only Emma has read set to true, because 200 > 150 while 100 is not.
        assertEquals("Emma", findBy("read", true));
        // The same 100 * 1000000 milliseconds that book() gave Dune.
        assertEquals("Dune", findBy("published", new Date(100 * 1000000L)));
        assertEquals("Emma", findBy("grade", 'B'));

        EntityDict query = new EntityDict(client, "books");
        query.putProperty("title", "Dune");
        Capture<EntityDict> found = new Capture<EntityDict>();
        // The unsaved entity serves as an example whose title selects the match; Dune's 100 pages
        // confirm the right entity came back.
        new EntityDict(client, "books").fetchOne(query, found);
        assertEquals(100, found.await().getProperty("pages"));
    }

    @Test
    public void findByWithNoMatchFails() throws Throwable {
        book("Dune", 100, 'A');
        Capture<EntityDict> found = new Capture<EntityDict>();
        new EntityDict(client, "books").findBy("title", "Ulysses", found);
        found.await();
        // No match is reported through onFailure, not as a null success.
        assertTrue(found.failure instanceof BralelioException);
    }

    private int count(EntityCollection books, String field, String operator, Object value) throws Throwable {
        // Clears first, so each count measures one criterion only.
        books.clearFilterCriteria();
        if (value instanceof String) {
            books.addFilterCriteria(field, operator, (String) value);
        } else {
            books.addFilterCriteria(field, operator, (int) (Integer) value);
        }
        return books.fetch().size();
    }

    @Test
    public void fetchFiltersWithEachOperator() throws Throwable {
        book("Dune", 100, 'A', "sf", "classic");
        book("Emma", 200, 'B', "classic");
        book("Ubik", 300, 'C', "sf");
        EntityCollection books = client.collection("books");
        // With books of 100, 200 and 300 pages: == 200 matches Emma only, > 200 matches Ubik, and
        // >= 200 and <= 200 each match two books.
        assertEquals(1, count(books, "pages", "==", 200));
        assertEquals(1, count(books, "title", "is", "Ubik"));
        assertEquals(1, count(books, "pages", ">", 200));
        assertEquals(2, count(books, "pages", ">=", 200));
        assertEquals(1, count(books, "pages", "<", 200));
        assertEquals(2, count(books, "pages", "<=", 200));
        assertEquals(2, count(books, "title", "!=", "Emma"));
        assertEquals(1, count(books, "title", "in", "Emma"));
        assertEquals(2, count(books, "title", "notIn", "Emma"));
        // Dune and Ubik both carry the tag sf; Emma and Ubik each have exactly one tag, which
        // gives the size count of 2.
        assertEquals(2, count(books, "tags", "all", "sf"));
        assertEquals(2, count(books, "tags", "size", 1));

        books.clearFilterCriteria();
        books.addFilterCriteria("pages", ">", 100);
        // Two criteria on the same field combine, so 100 < pages < 300 leaves only Emma.
        books.addFilterCriteria("pages", "<", 300);
        assertEquals("Emma", titleOf(books.fetch().get(0)));
        assertEquals(1, books.fetch().size());
        try {
            // "~" is not an operator text, so the call throws a RuntimeException before anything
            // is sent.
            books.addFilterCriteria("pages", "~", 1);
            fail("unknown operator");
        } catch (RuntimeException e) {
            assertEquals("operator not supported", e.getMessage());
        }
        books.clearFilterCriteria();
        assertEquals(3, books.fetch().size());
    }

    @Test
    public void fetchWithQueryModifiers() throws Throwable {
        book("Dune", 100, 'A');
        book("Emma", 200, 'B');
        book("Ubik", 300, 'C');
        // Descending order gives Ubik, Emma, Dune; skipping 1 and limiting to 1 leaves Emma.
        SimpleQuery query = new SimpleQuery();
        query.addCriteria("pages", ">=", 100);
        query.setSortQueryModifier(new SortQueryModifier("pages", false));
        query.setSkipQueryModifier(new SkipQueryModifier(1));
        query.setLimitQueryModifier(new LimitQueryModifier(1));
        EntityCollection books = client.collection("books");
        books.setQuery(query);
        assertEquals("Emma", titleOf(books.fetch().get(0)));
        query.setSortQueryModifier(new SortQueryModifier("pages", true));
        // Null removes the skip; ascending order limited to 2 gives Dune then Emma.
        query.setSkipQueryModifier(null);
        query.setLimitQueryModifier(new LimitQueryModifier(2));
        List<EntityDict> firstTwo = books.fetch();
        assertEquals(2, firstTwo.size());
        assertEquals("Dune", titleOf(firstTwo.get(0)));
    }

    @Test
    public void allFetchAndCountByCallback() throws Throwable {
        book("Dune", 100, 'A');
        book("Emma", 200, 'B');
        EntityCollection books = client.collection("books");
        assertEquals(Integer.valueOf(2), books.count());

        Capture<List<EntityDict>> all = new Capture<List<EntityDict>>();
        // The throwaway Capture only builds the ListCallback; the list arrives in all.
        books.all(new Capture<EntityDict>().list(all));
        assertEquals(2, all.await().size());
        books.addFilterCriteria("title", "==", "Emma");
        Capture<List<EntityDict>> fetched = new Capture<List<EntityDict>>();
        books.fetch(new Capture<EntityDict>().list(fetched));
        assertEquals("Emma", titleOf(fetched.await().get(0)));
        Capture<Integer> counted = new Capture<Integer>();
        books.count(counted);
        // The test expects count to give the whole collection's 2 even while the title filter is
        // set.
        assertEquals(Integer.valueOf(2), counted.await());
    }

    @Test
    public void avgGivesEachGroupsAverage() throws Throwable {
        for (String[] person : new String[][] { { "Oslo", "30" }, { "Oslo", "40" }, { "Rome", "50" } }) {
            EntityDict entity = new EntityDict(client, "people");
            entity.putProperty("city", person[0]);
            entity.putProperty("age", Integer.parseInt(person[1]));
            entity.save();
        }
        Capture<JSONObject> averages = new Capture<JSONObject>();
        client.collection("people").avg(new JsonGroupBy("city", "age"), averages);
        // Waits while nothing is queued on the main looper yet, up to 4000 rounds of 5 ms.
        for (int wait = 0; shadowOf(Looper.getMainLooper()).isIdle() && wait < 4000; wait++) {
            Thread.sleep(5);
        }
        System.gc(); // between the request and the delivery on the main looper
        JSONObject result = averages.await();
        // Averages are keyed by city: Oslo is (30 + 40) / 2 = 35 and Rome is 50.
        assertEquals(35.0, result.getDouble("Oslo"), 0.001);
        assertEquals(50.0, result.getDouble("Rome"), 0.001);
    }
}
