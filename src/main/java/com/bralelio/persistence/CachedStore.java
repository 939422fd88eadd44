/*
 * Wraps a MappedAppdata backend with an in-memory map from each Query to its last result list, and
 * lets a Policy choose per call whether a query reads the server, the cache, or both. Both query
 * forms first set the query on the backend and then fetch the mapped class, so that ordering holds
 * the backend state they share. Results are keyed by the Query object itself, so a hit depends on
 * how Query compares for equality. Saves go straight to the backend and never touch the cache, and
 * setPolicy changes only queries made after it.
 */
package com.bralelio.persistence;

import com.bralelio.AppdataStore;
import com.bralelio.MappedAppdata;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.mapping.MappedEntity;
import com.bralelio.persistence.query.Query;
import com.bralelio.util.ListCallback;
import com.bralelio.util.ScalarCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CachedStore implements AppdataStore {

	/**
	 * The blocking query treats CACHE_FIRST and BOTH alike; only the callback form tells them
	 * apart, where BOTH can report a cached list and then a fresh one.
	 */
	public static enum Policy {
		/*
		 * not cached, always goes over the wire
		 */
		NO_CACHE, CACHE_ONLY, // queries against cache only
		CACHE_FIRST, // queries against cache, and loads cache with server reads when networkable
		NETWORK_FIRST, // queries against server, cache loaded, falls back to cache if unavailable
		BOTH
		// returns from cache, and loads cache with server reads when networkable
	}

	private MappedAppdata mBackedBy;
	/**
	 * Each successful fetch replaces the whole entry for its query; nothing ever removes an entry.
	 */
	private HashMap<Query, List<?>> mCache;
	private Class<? extends MappedEntity> mMappedClazz;
	private Policy mPolicy;

	public CachedStore(MappedAppdata appdata,
			Class<? extends MappedEntity> clazz) {
		this(appdata, clazz, Policy.CACHE_FIRST);
	}

	public CachedStore(MappedAppdata appdata,
			Class<? extends MappedEntity> clazz, Policy policy) {
		this.mBackedBy = appdata;
		this.mMappedClazz = clazz;
		this.mPolicy = policy;
		this.mCache = new HashMap<Query, List<?>>();
	}

	public void setPolicy(Policy policy) {
		this.mPolicy = policy;
	}

	@Override
	public <T> T save(MappedEntity me) throws BralelioException {
		// Saving does not update cached lists, so a query served from cache may not show this
		// entity until a later fetch refreshes that entry.
		return this.mBackedBy.save(me);
	}
	
	@Override
	public <T> void save(MappedEntity me, ScalarCallback<T> cb) {
		this.mBackedBy.save(me, cb);
	}

	@Override
	public <T> List<T> query(final Query q) throws BralelioException {
		List<T> collection = new ArrayList<T>();
		// fetch takes only the class, so the query must be set on the backend before any fetch
		// below.
		this.mBackedBy.setQuery(q);
		switch (mPolicy) {
		case NO_CACHE:
			collection = this.mBackedBy.fetch(mMappedClazz);
			break;
		case NETWORK_FIRST:
			collection = this.mBackedBy.fetch(mMappedClazz);
			// A null result is taken to mean the server gave nothing, and the cached list is used
			// instead; that is also null if this query was never cached.
			if(collection == null) {
				collection = (List<T>) this.mCache.get(q);
			} else {
				this.mCache.put(q, collection);
			}
			break;
		case CACHE_ONLY:
			// An uncached query yields null here, not an empty list.
			collection = (List<T>) this.mCache.get(q);
			break;
		case CACHE_FIRST:
		case BOTH:
			// On a hit the cached list returns at once while a background fetch replaces the entry
			// for the next call; on a miss the call blocks on the server and caches whatever comes
			// back, even null.
			if(this.mCache.containsKey(q)) {
				collection = (List<T>) this.mCache.get(q);
				this.mBackedBy.fetch(mMappedClazz, new ListCallback() {
					@Override
					public void onSuccess(Object result) {
						mCache.put(q, (List<?>) result);
					}
				});
			} else {
				collection = this.mBackedBy.fetch(mMappedClazz);
				this.mCache.put(q, collection);
			}
			break;
		}
		return collection;
	}

	@Override
	public <T> void query(final Query q, final ListCallback<? extends MappedEntity> callback) {
		this.mBackedBy.setQuery(q);
		switch (mPolicy) {
		case NO_CACHE:
			this.mBackedBy.fetch(mMappedClazz, callback);
			break;
		case NETWORK_FIRST:
			this.mBackedBy.fetch(mMappedClazz, new ListCallback() {
				@Override
				public void onSuccess(Object result) {
					mCache.put(q, (List<?>) result);
					callback.onSuccess((List) result);
				}
				
				@Override
				public void onFailure(Throwable t) {
					// A failed fetch is reported as success with the cached list when one exists,
					// and only surfaces as a failure otherwise.
					if(mCache.containsKey(q)) {
						callback.onSuccess((List) mCache.get(q));
					} else {
						callback.onFailure(t);
					}
				}
			});
			break;
		case CACHE_ONLY:
			// onSuccess receives null when this query has never been cached.
			callback.onSuccess((List) this.mCache.get(q));
			break;
		case CACHE_FIRST:
			// A hit is delivered straight away, but the fetch below still runs so the entry is
			// refreshed.
			if(this.mCache.containsKey(q)) {
				callback.onSuccess((List) this.mCache.get(q));
			}
			this.mBackedBy.fetch(mMappedClazz, new ListCallback() {
				@Override
				public void onSuccess(Object result) {
					// The callback is told only when nothing was delivered from cache above; on a
					// hit the fresh list is stored silently, so the caller is not told twice.
					if(!mCache.containsKey(q)) {
						mCache.put(q, (List<?>) result);
						callback.onSuccess((List) result);
					} else {
						mCache.put(q, (List<?>) result);
					}
				}
				@Override
				public void onFailure(Throwable t) {
					if(!mCache.containsKey(q)) {
						callback.onFailure(t);
					}
				}
			});
			break;
		case BOTH:
			// Unlike CACHE_FIRST, a hit here is followed by a second onSuccess when the fetch
			// succeeds, so callers must accept two results.
			if(this.mCache.containsKey(q)) {
				callback.onSuccess((List) this.mCache.get(q));
			}
			this.mBackedBy.fetch(mMappedClazz, new ListCallback() {
				@Override
				public void onSuccess(Object result) {
					mCache.put(q, (List<?>) result);
					callback.onSuccess((List) result);
				}
				@Override
				public void onFailure(Throwable t) {
					// A failure is swallowed when cached data exists, since the caller already
					// received that list.
					if(!mCache.containsKey(q)) {
						callback.onFailure(t);
					}
				}
			});
			break;
		}
	}

}
