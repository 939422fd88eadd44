/*
 * Builds a query as a JSON document of field criteria and pairs it with optional limit, skip and
 * sort modifiers. addCriteria turns an operator string into a FilterOperator and forwards the key
 * and value to the shared JsonQueryBuilder, and get renders that builder as a JSONObject.
 * getParams and toString each serialise the JSON plus whichever modifiers are non-null, one as a
 * map of request parameters and the other as a single query-string style text.
 */
package com.bralelio.persistence.query;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A structure for constructing a Bralelio Query.
 */
public final class SimpleQuery implements Query {

    /**
     * Holds every criterion added so far; each addCriteria call adds to it and clear empties it.
     */
    private final JsonQueryBuilder builder;

    /**
     * Each modifier stays null until its setter is called, and null modifiers are left out of
     * getParams and toString.
     */
    private LimitQueryModifier limit;
    private SkipQueryModifier skip;
    private SortQueryModifier sort;

    /**
     * Constructs a {@link SimpleQuery}.
     */
    public SimpleQuery() {
        builder = new JsonQueryBuilder();
    }

    public void addCriteria( String key, String operator, Object value ) {
        // Only an operator matching one of the branches below is accepted; any other result ends
        // in the RuntimeException.
        FilterOperator filterOperator = FilterOperator.translate( operator );

        // EQUAL and IS both call is(value), so the two operators add the same criterion.
        if (FilterOperator.EQUAL.equals( filterOperator )) {
            builder.put( key ).is( value );
        } else if (FilterOperator.GREATER_THAN.equals( filterOperator )) {
            builder.put( key ).greaterThan( value );
        } else if (FilterOperator.GREATER_THAN_OR_EQUAL.equals( filterOperator )) {
            builder.put( key ).greaterThanEquals( value );
        } else if (FilterOperator.LESS_THAN.equals( filterOperator )) {
            builder.put( key ).lessThan( value );
        } else if (FilterOperator.LESS_THAN_OR_EQUAL.equals( filterOperator )) {
            builder.put( key ).lessThanEquals( value );
        } else if (FilterOperator.NOT_EQUAL.equals( filterOperator )) {
            builder.put( key ).notEquals( value );
        } else if (FilterOperator.IS.equals( filterOperator )) {
            builder.put( key ).is( value );
        } else if (FilterOperator.IN.equals( filterOperator )) {
            builder.put( key ).in( value );
        } else if (FilterOperator.NOT_IN.equals( filterOperator )) {
            builder.put( key ).notIn( value );
        } else if (FilterOperator.ALL.equals( filterOperator )) {
            builder.put( key ).all( value );
        } else if (FilterOperator.SIZE.equals( filterOperator )) {
            builder.put( key ).size( value );
        } else {
            throw new RuntimeException( "operator not supported" );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setLimitQueryModifier( LimitQueryModifier limit ) {
        this.limit = limit;
    }

    /**
     * {@inheritDoc}
     */
    public void setSkipQueryModifier( SkipQueryModifier skip ) {
        this.skip = skip;
    }

    /**
     * {@inheritDoc}
     */
    public void setSortQueryModifier( SortQueryModifier sort ) {
        this.sort = sort;
    }

    /**
     * Clears this query.
     */
    @Override
    public void clear() {
        // Only the criteria are reset; limit, skip and sort keep their values.
        builder.clear();
    }

    /**
     * Constructs the query.
     *
     * @return a {@link JSONObject} describing the query.
     */
    public JSONObject get() {
        return builder.get();
    }

    @Override
    public Map<String, String> getParams() {
        Map< String, String > params = new HashMap< String, String >();
        // The "query" entry is always present, even when no criteria were added.
        params.put( "query", get().toString() );

        if (limit != null) {
            params.put( "limit", limit.toString() );
        }

        if (skip != null) {
            params.put( "skip", skip.toString() );
        }

        if (sort != null) {
            params.put( "sort", sort.toString() );
        }

        return params;
    }

    @Override
    public String toString() {
        // If limit's toString gives "10" and skip and sort are null, the result is the JSON text
        // followed directly by "&limit=10", with no "query=" key in front.
        StringBuffer queryString = new StringBuffer( get().toString() );
        if (limit != null) {
            queryString.append( "&limit=" + limit.toString() );
        }

        if (skip != null) {
            queryString.append( "&skip=" + skip.toString() );
        }

        if (sort != null) {
            queryString.append( "&sort=" + sort.toString() );
        }

        return queryString.toString();
    }
}
