package com.bralelio.persistence.query;

import com.bralelio.util.JsonObjectWrapper;

/**
 * The order of the entities a request returns: {"field":1} ascending, {"field":-1} descending.
 */
public class SortQueryModifier {

    private final String field;
    private final boolean ascending;

    public SortQueryModifier(String field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    @Override
    public String toString() {
        // ("pages", false) gives {"pages":-1}. Only one field fits, so a query sorts on a single
        // key.
        return new JsonObjectWrapper().put(field, ascending ? 1 : -1).toString();
    }
}
