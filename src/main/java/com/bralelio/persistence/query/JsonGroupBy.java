package com.bralelio.persistence.query;

import com.bralelio.util.JsonObjectWrapper;

/**
 * An aggregation: the average of field for each value of key, as {"key":k,"field":f}.
 */
public class JsonGroupBy extends JsonObjectWrapper {

    /**
     * A null key or field leaves that entry out, since JSONObject.put with null removes the key.
     */
    public JsonGroupBy(String key, String field) {
        put("key", key);
        put("field", field);
    }
}
