package com.bralelio;

import com.bralelio.util.JsonObjectWrapper;

import java.util.Map;

import org.json.JSONObject;

/**
 * An entity's metadata: the entries of its "_kmd" ("lmt", "ect"...) and its "_acl" under "_acl".
 */
public class BralelioMetadata extends JsonObjectWrapper {

    public BralelioMetadata(KCSClient client, Map<String, Object> entity) {
        // entity must not be null. A missing "_kmd", or one of another type, yields empty metadata
        // rather than a failure.
        super(asJson(entity.get("_kmd")));
        put("_acl", wrap(entity.get("_acl")));
    }

    /** "_kmd" as a refreshed entity holds it (a Map) or a deserialized one (a JSONObject). */
    @SuppressWarnings("rawtypes")
    private static JSONObject asJson(Object kmd) {
        if (kmd instanceof Map) {
            return new JSONObject((Map) kmd);
        }
        return kmd instanceof JSONObject ? (JSONObject) kmd : new JSONObject();
    }
}
