package com.bralelio.persistence.query;

import java.util.Map;

/**
 * Filter criteria and modifiers of a collection request.
 */
public interface Query {

    /**
     * Adds the criterion "key operator value"; the operators are those of
     * {@link FilterOperator#translate(String)}.
     */
    void addCriteria(String key, String operator, Object value);

    /**
     * Removes the criteria.
     */
    void clear();

    /**
     * The request parameters: "query" and the modifiers that are set.
     */
    Map<String, String> getParams();

    /**
     * Sets the most entities returned; null removes it.
     */
    void setLimitQueryModifier(LimitQueryModifier limit);

    /**
     * Sets how many matching entities are skipped; null removes it.
     */
    void setSkipQueryModifier(SkipQueryModifier skip);

    /**
     * Sets the order of the entities returned; null removes it.
     */
    void setSortQueryModifier(SortQueryModifier sort);
}
