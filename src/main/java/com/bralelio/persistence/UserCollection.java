/*
 * Exposes the user entities as BralelioUser objects, built over an EntityCollection made for
 * "user" with a fresh SimpleQuery and RequestBuilderFactory. The blocking methods take the
 * EntityDict list from the inherited all or fetch and wrap each entry as a user. Each callback
 * method builds a NetworkTask whose perform calls its blocking twin, then executes it.
 */
package com.bralelio.persistence;

import com.bralelio.KCSClient;
import com.bralelio.BralelioUser;
import com.bralelio.exception.BralelioException;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.persistence.query.SimpleQuery;
import com.bralelio.util.ListCallback;
import com.bralelio.util.NetworkTask;

import java.util.ArrayList;
import java.util.List;

public class UserCollection extends EntityCollection {

	public UserCollection(KCSClient client) {
		super(client, "user", "", new SimpleQuery(), new RequestBuilderFactory());
	}

	public List<BralelioUser> allUsers() throws BralelioException {
		return convertToBralelioUsers(super.all());
	}

	public void allUsers(ListCallback<BralelioUser> callback) {
		// The callback goes to the NetworkTask, and perform simply reruns the blocking allUsers.
		NetworkTask<List<BralelioUser>> task = new NetworkTask<List<BralelioUser>>(callback) {
			@Override
			public List<BralelioUser> perform() throws BralelioException {
				return allUsers();
			}
		};
		task.execute();
	}

	/**
	 * Private subclass through which this class builds BralelioUserImpl users from an EntityDict.
	 */
	private static class SourcedBralelioUser extends BralelioUserImpl {

		protected SourcedBralelioUser(EntityDict source) throws BralelioException {
			super(source);
		}
	}

	/**
	 * Keeps source order, one user per dict; an empty source gives an empty list, and any failing
	 * conversion throws and discards the partial list.
	 */
	private List<BralelioUser> convertToBralelioUsers(List<EntityDict> source) throws BralelioException {
		List<BralelioUser> result = new ArrayList<BralelioUser>();
		for (EntityDict user : source) {
			SourcedBralelioUser u = new SourcedBralelioUser(user);
			result.add((BralelioUser)u);
		}
		return result;
	}

	public List<BralelioUser> fetchUsers() throws BralelioException {
		return convertToBralelioUsers(super.fetch());
	}

	public void fetchUsers(ListCallback<BralelioUser> callback) {
		NetworkTask<List<BralelioUser>> task = new NetworkTask<List<BralelioUser>>(callback) {
			@Override
			public List<BralelioUser> perform() throws BralelioException {
				return fetchUsers();
			}
		};
		task.execute();
	}
}
