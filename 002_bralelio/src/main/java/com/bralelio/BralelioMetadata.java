package com.bralelio;

import com.bralelio.util.JsonObjectWrapper;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * An entity's metadata: the entries of its "_kmd" ("lmt", "ect"...) and its "_acl" under "_acl".
 */
public class BralelioMetadata extends JsonObjectWrapper {

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public BralelioMetadata(KCSClient client, Map<String, Object> entity) {
        Object kmd = entity.get("_kmd");
        if (kmd instanceof Map) {
            kmd = new JSONObject((Map) kmd);
        }
        if (kmd instanceof JSONObject) {
            for (Iterator<String> keys = ((JSONObject) kmd).keys(); keys.hasNext();) {
                String key = keys.next();
                put(key, ((JSONObject) kmd).opt(key));
            }
        }
        put("_acl", wrap(entity.get("_acl")));
    }
}
