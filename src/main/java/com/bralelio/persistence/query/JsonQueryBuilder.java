/*
 * Accumulates a filter object in one JsonObjectWrapper that all Criterion objects write into.
 * put(key) returns a Criterion bound to that field. Its is() method stores the plain value,
 * replacing whatever the field held. Each comparison method instead merges its operator into the
 * field's operator object, so pages > 100 followed by pages < 300 gives
 * {"pages":{"$gt":100,"$lt":300}}. get returns the live object, and clear swaps in a new empty
 * one.
 */
package com.bralelio.persistence.query;

import com.bralelio.util.JsonObjectWrapper;

import org.json.JSONObject;

/**
 * Builds the filter JSON: {"f":v} for equality, {"f":{"$gt":v}} for the other comparisons, and
 * several comparisons on one field in one object.
 */
public class JsonQueryBuilder {

    /**
     * Replaced rather than emptied by clear, so an object obtained from get before the clear keeps
     * its old criteria.
     */
    private JsonObjectWrapper query = new JsonObjectWrapper();

    /**
     * Starts a criterion on the field key.
     */
    public Criterion put(String key) {
        return new Criterion(key);
    }

    public void clear() {
        query = new JsonObjectWrapper();
    }

    /**
     * Returns the builder's own object, so criteria added later also show up in a reference taken
     * now.
     */
    public JSONObject get() {
        return query;
    }

    /**
     * An inner class, so a Criterion always writes to the builder's current query, including one
     * made new by clear after the Criterion was created.
     */
    public final class Criterion {
        private final String key;

        private Criterion(String key) {
            this.key = key;
        }

        /**
         * Overwrites any operator object the field had, so greaterThan(1) followed by is(5) leaves
         * {"f":5}.
         */
        public void is(Object value) {
            query.put(key, JSONObject.wrap(value));
        }

        public void greaterThan(Object value) {
            compare("$gt", value);
        }

        public void greaterThanEquals(Object value) {
            compare("$gte", value);
        }

        public void lessThan(Object value) {
            compare("$lt", value);
        }

        public void lessThanEquals(Object value) {
            compare("$lte", value);
        }

        public void notEquals(Object value) {
            compare("$ne", value);
        }

        public void in(Object value) {
            compare("$in", value);
        }

        public void notIn(Object value) {
            compare("$nin", value);
        }

        public void all(Object value) {
            compare("$all", value);
        }

        public void size(Object value) {
            compare("$size", value);
        }

        private void compare(String operator, Object value) {
            // An operator object is reused only when it is a JsonObjectWrapper; a plain value left
            // by is() is replaced by a new object.
            Object earlier = query.opt(key);
            JsonObjectWrapper comparisons = earlier instanceof JsonObjectWrapper ? (JsonObjectWrapper) earlier : new JsonObjectWrapper();
            // Repeating an operator overwrites it: greaterThan(1) then greaterThan(5) keeps only
            // "$gt":5.
            comparisons.put(operator, JSONObject.wrap(value));
            // Needed for a new operator object; for a reused one it puts back the same reference.
            query.put(key, comparisons);
        }
    }
}
