package com.bralelio.persistence;

import android.content.Context;
import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.exception.BralelioException;
import com.bralelio.exception.NotAuthorizedException;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.bralelio.push.KCSPush;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BralelioUserImpl extends EntityDict implements BralelioUser {

	private static final String LOG_TAG = "BralelioUser";
	
	private String diskCacheDirectory;
	private boolean isDiskCacheEnabled;
	private boolean isLoggedIn;
	private static boolean isInitializing = false;

	protected BralelioUserImpl(KCSClient knvy) {
		this(knvy, new RequestBuilderFactory());
	}

	protected BralelioUserImpl(KCSClient knvy, RequestBuilderFactory rbFactory) {
		super(knvy, null, rbFactory);
	}	
	
	protected BralelioUserImpl(String username, String password) {
		setUsername(username);
		setPassword(password);
	}
	
	protected BralelioUserImpl(EntityDict user) throws BralelioException {
		super(user);
	}
	
	private void cacheToDisk() {
		File file = new File(diskCacheDirectory + "/" + getFileName());
        try {
			file.createNewFile();
            writeEntityToDisk(file);
            Log.d(LOG_TAG, "cacheToDisk: " + getUsername());
        } catch (FileNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
		}

	}

	private void deleteCacheFile () {
		File file = new File(diskCacheDirectory + "/" + getFileName());
		if (file.exists()) {
			file.delete();
		}
	}


	private boolean enableDiskCache (Context ctx) throws BralelioException {
		BralelioException result = null;
		this.setRootDir(ctx.getFilesDir().getAbsolutePath());
		File cacheDir = new File(diskCacheDirectory);
		if (cacheDir.mkdirs()) {
			File noMedia = new File(diskCacheDirectory, ".nomedia");
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				Log.e(LOG_TAG, "enableDiskCache: Failed creating .nomedia file", e);
			}
		}
		
		isDiskCacheEnabled = cacheDir.exists();
		if (!isDiskCacheEnabled) {
			result = new BralelioException("Failed creating disk cache directory " + diskCacheDirectory);
		} else {
			Log.d(LOG_TAG, "enableDiskCache: filename=" + cacheDir.getAbsolutePath());
		}

		
		return isDiskCacheEnabled;
	}

	@Override
	protected String getBaseurl() {
		return String.format("%s/user/%s", knvy.httpsHostPortUrl(), knvy.settings().getString(BralelioSettings.Option.APP_KEY));
	}

	private String getFileName() {
		return "KINVEYUSER";
	}

	@Override
	public String getPassword() {
		return (String) getAttribute("password");
	}

	@Override
	public String getUsername() {
		return (String) getAttribute("username");
	}
	
	protected static BralelioUser createBralelioUser(KCSClient knvy, RequestBuilderFactory rbFactory, String username, String password) throws BralelioException {
		BralelioUserImpl kud = new BralelioUserImpl(knvy, rbFactory);
		if (knvy.getCurrentUser() != null) {
			knvy.getCurrentUser().logout();
		}
		if (!kud.isDiskCacheEnabled) {
			kud.enableDiskCache(knvy.getApplicationContext());
		}
		
		kud.deleteCacheFile();
		
		kud.setUsername(username);
		kud.setPassword(password);
		kud.initializeCurrentUser();
		return kud;
	}


	
	protected void initializeCurrentUser() throws BralelioException {
    	synchronized (BralelioUserImpl.class) {
    		if (isInitializing) return;
    		isInitializing = true;
		}

		if (!isDiskCacheEnabled) {
			enableDiskCache(knvy.getApplicationContext());
		}
		File file = new File(diskCacheDirectory + "/" + getFileName());
		
		if (file.exists()) {
			
			try {
				super.readEntityFromDisk(file);
			} catch (IOException e) {
				throw new BralelioException("initialize current user: "+e.getClass()+" "+e.getMessage());
			}
		} else {

	        if ( !isLoggedIn ) {
				RequestBuilder req = rbfactory.create(RequestBuilder.POST, knvy, getBaseurl());
				
	    		try {
					req.setRequestData(toJson());
				} catch (JSONException e) {
					new RuntimeException(e);
				}
	    		Response response = req.makeRequest();
				if (response.getStatusCode() != HttpURLConnection.HTTP_CREATED) {
					throw new BralelioException("Could not new user "+getUsername()+" "+response.getErrorText());
				}
				refresh(((ScalarResponse)response).getJsonObject());
	        }
			cacheToDisk();
		}
		isInitializing = false;

		knvy.setCurrentUser(this);
		
		if(knvy.isPushEnabled()) {
			KCSPush.linkPushIdToCurrentUser();
		}
		
	}
	
	@Override
	public boolean isCurrentUser() {
		return knvy.getCurrentUser() != null;
	}
	
	public BralelioUser saveUser() throws BralelioException {
		BralelioUser result = null;
		if(isCurrentUser()) {
			result = (BralelioUser) super.save();
			cacheToDisk();
		}

		return result;
	}


	@Override
	public void saveUser(ScalarCallback<BralelioUser> callback) {
		if(isCurrentUser()) {
			super.save(new BralelioUserCallback<BralelioUser>(callback));
			cacheToDisk();
		}
	}

	// Saving a user always goes through saveUser so the disk cache stays in sync
	@Override
	public void save(final ScalarCallback<EntityDict> callback) {
		saveUser(new ScalarCallback<BralelioUser>() {
			@Override
			public void onSuccess(BralelioUser user) {
				callback.onSuccess((EntityDict) user);
			}

			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}
		});
	}

	
	private void setRootDir (String rootLocation) {
		diskCacheDirectory = rootLocation+"/bralelio";
	}
	
	
	public void setPassword(String password) {
		if (password == null || "".equals(password)) {
			throw new IllegalArgumentException("secret must not be null");
		}
		setAttribute("password", password);
	}

	public void setUsername(String username) {
		if (username == null || "".equals(username)) {
			throw new IllegalArgumentException("username must not be null");
		}
		setAttribute("username", username);
	}

	@Override
	public Object getAttribute(String key) {
		return super.getProperty(key);
	}

	@Override
	public void setAttribute(String key, Object value) {
		super.putProperty(key, value);
	}
	@Override
	public void loadUserAttributes(final ScalarCallback<Void> callback) {
		super.load(this.getId(), new ScalarCallback<EntityDict>() {
			@Override
			public void onFailure(Throwable t) {
				callback.onFailure(t);
			}

			@Override
			public void onSuccess(EntityDict v) {
				callback.onSuccess(null);
			}
		});
	}
	
	@Override
	public void remove() throws BralelioException {
		this.delete(this.getId());
		this.logout();
	}

	@Override
	public void remove(final ScalarCallback<Void> callback) {
		NetworkTask<Void> task = new NetworkTask<Void>(callback) {
			@Override
			public Void perform() throws BralelioException {
				remove();
				return null;
			}
		};
		task.execute();

	}

	@Override
	public void logout() {
		knvy.setCurrentUser(null);
		deleteCacheFile();
		isLoggedIn = false;
	}
	
	public BralelioUser loginWithUsername(String username, String password) {
		
		BralelioSettings settings = knvy.settings();
		String appKey = settings.getString(BralelioSettings.Option.APP_KEY);
		
		String loginUrl = String.format("%s/user/%s/_me", settings.httpsHostPortUrl(), appKey);
		Response response = null;
		
		if (knvy.getCurrentUser() != null) {
			knvy.getCurrentUser().logout();
		}

		setUsername(username);
		setPassword(password);
		knvy.setCurrentUser(this);
		
		BralelioUserImpl ku = new BralelioUserImpl(username, password);
		RequestBuilder req = rbfactory.create(RequestBuilder.GET, knvy, loginUrl);
		
		try {
    		try {
				req.setRequestData(ku.toJson());
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
            response = req.makeRequest();
        } catch (BralelioException e) {
		    Log.e(LOG_TAG, "Exception detected during login: " + e.getMessage());
        }
		
		if (response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK) {
			isLoggedIn = true;
			
			try {
				if (!ku.isDiskCacheEnabled) {
					ku.enableDiskCache(knvy.getApplicationContext());
				}
				ku.deleteCacheFile();
				JSONObject respJson = ((ScalarResponse)response).getJsonObject();
        		String orgPw = this.getPassword() != null ? this.getPassword() : null;

				this.refresh(respJson);

            		setPassword(orgPw);

				initializeCurrentUser();
			} catch (BralelioException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		} else {
			Log.i(LOG_TAG, "loginWithUsername: Authentication failed for user " + this.getUsername());
			if (response != null) {
				Log.i(LOG_TAG, "loginWithUsername: " + response.getStatusText());
			}
			this.logout();
		}
		return (BralelioUser)this;
	}

	@Override
	public void loginWithUsername(final String username, final String password, BralelioCallback<BralelioUser> callback) {
		NetworkTask<BralelioUser> task = new NetworkTask<BralelioUser>(callback) {
			@Override
			public BralelioUser perform() throws BralelioException {
				BralelioUser retVal = loginWithUsername(username, password);
				if (isLoggedIn) {
					return retVal;
				}
				throw new NotAuthorizedException("user "+retVal.getUsername()+" not authorized, check password");
			}
		};
		task.execute();
	}
	 
	@Override
	protected void refresh(JSONObject result) {
		super.refresh(result);
 
	}
	

	private class BralelioUserCallback<BralelioUser> extends ScalarCallback<EntityDict> {
		private final ScalarCallback<BralelioUser> callback;
		
		private BralelioUserCallback(ScalarCallback<BralelioUser> callback) {
			this.callback = callback;
		}

		@Override
		public void onFailure(Throwable t) {
			callback.onFailure(t);
		}

		@Override
		public void onSuccess(EntityDict v) {
			callback.onSuccess((BralelioUser) v);
		}
	}
}
