package com.bralelio;

import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.List;

/**
 * A store of mapped entities: saves them and answers queries, blocking or by callback.
 */
public interface AppdataStore {

    <T> T save(MappedEntity me) throws BralelioException;

    <T> void save(MappedEntity me, ScalarCallback<T> cb);

    <T> List<T> query(Query q) throws BralelioException;

    <T> void query(Query q, ListCallback<? extends MappedEntity> callback);
}
