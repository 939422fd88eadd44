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
import com.bralelio.util.JsonObjectWrapper;
import com.bralelio.util.BralelioCallback;
import com.bralelio.util.NetworkTask;
import com.bralelio.util.ScalarCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Bralelio user object, where a unique username and password is supplied. It extends the default Bralelio
 * entity and contains some additional methods to interact with Bralelio's user APIs.
 */

public class BralelioUserImpl extends EntityDict implements BralelioUser {
	
    private static final String LOG_TAG = "BralelioUser";
    private String diskCacheDirectory;
    private boolean isDiskCacheEnabled;
    private boolean isLoggedIn;
    /**
     * Shared by every instance, so at most one initializeCurrentUser runs its body at a time
     * across all users. A nested or concurrent call returns at once.
     */
    private static boolean isInitializing = false;
    
    /**
     * Instantiates a new Bralelio user.
     * 
     * @param username
     *            the username
     * @param password
     *            the password
     */
    protected BralelioUserImpl(String username, String password) {
        super();
        setUsername(username);
        setPassword(password);
    }

    protected BralelioUserImpl(EntityDict entity) throws BralelioException {
        super(entity);
    }

    /**
     * Instantiates a new Bralelio user.
     * 
     * @param client the {@link KCSClient} that the user belongs to.
     */
    protected BralelioUserImpl(KCSClient client) {
        this(client, new RequestBuilderFactory());
    }
    
    protected BralelioUserImpl(KCSClient client, RequestBuilderFactory rbfactory) {
        super(client, null, rbfactory);
    }

    /**
     * Initializes the current user from the disk cache file, if such a file exists. Errors
     * reported as {@link BralelioException} are logged; any other error while reading the cached
     * file results in an {@link IllegalStateException}.
     */
    private void initFromDisk() {
        // Same path as in cacheToDisk, deleteCacheFile and initializeCurrentUser.
        // diskCacheDirectory is null until enableDiskCache has run, so call that first.
        File cachedUserFile = new File(diskCacheDirectory + "/" + getFileName());
        if (cachedUserFile.exists()) {
            try {
                super.readEntityFromDisk(cachedUserFile);
            } catch (BralelioException e) {
            	Log.e(LOG_TAG, "could not read entity from disk", e);
            } catch (Exception e) {
            	// Only BralelioException is logged and swallowed. Any other error becomes an
            	// unchecked exception without the original cause.
            	throw new IllegalStateException("failed to init from disk");
            }
        }
    }

    /**
     * Saves the current user to the disk cache.
     */
    private void cacheToDisk() {
        File cacheFile = new File(diskCacheDirectory + "/" + getFileName());
        try {
            cacheFile.createNewFile();
            this.writeEntityToDisk(cacheFile);
            Log.d(LOG_TAG, "cacheToDisk: "+getUsername());
        } catch (FileNotFoundException e) {
        	Log.e(LOG_TAG, e.getMessage());
        } catch (IOException ioe) {
        	Log.e(LOG_TAG, ioe.getMessage());
        }
    }
    
    /**
     * Deletes the cache file for the current user, if one exists.
     */
    private void deleteCacheFile() {
        File cacheFile = new File(diskCacheDirectory + "/" + getFileName());
        if(cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    /**
     * Enables the disk cache operations of the current user object. This method is called
     * internally. It ensures that a valid directory exists in which the current user will be
     * cached.
     * 
     * @param context
     *            the {@link Context} to use for the cache operations.
     * @throws BralelioException
     */
    @SuppressWarnings("null")
	private boolean enableDiskCache(Context context) throws BralelioException {
    	// This must come first, because it sets diskCacheDirectory. For example, a files dir of
    	// /x/files gives /x/files/bralelio.
    	setRootDir(context.getFilesDir().getAbsolutePath());
        File cacheDir = new File(diskCacheDirectory);
        // mkdirs returns true only when it created the directory. An existing directory skips
        // creating the marker file.
        if(cacheDir.mkdirs()){
            // The media marker, a file apart from the one the user entity is cached in.
            File noMedia = new File(diskCacheDirectory, ".nomedia");
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                Log.e(LOG_TAG, "enableDiskCache: Failed creating .nomedia file", e);
            }
        }
        // Success means the directory exists, whether it was created now or earlier.
        isDiskCacheEnabled = cacheDir.exists();
        if (!isDiskCacheEnabled) {
            StringBuffer sb = standardUserErrorMessage(
                    "Failed creating disk cache directory ", diskCacheDirectory);
            throw new BralelioException(sb.toString());
        }
        Log.d(LOG_TAG, "enableDiskCache: filename=" + cacheDir.getAbsolutePath());
        return isDiskCacheEnabled;
    }
    
    @Override
    protected String getBaseurl() {
    	return String.format("%s/user/%s", client.httpsHostPortUrl(),
    			client.settings().getString(BralelioSettings.Option.APP_KEY));
    }
    
    private String getFileName(){
    	return "currentUser.json";
    }
    
    /**
     * Gets the password of the current user. Returns null, if no password is set.
     * 
     * @return the password or null.
     */
    @Override
    public String getPassword() {
    	if (getAttribute("password") != null) {
    		return (String)getAttribute("password");
    	} else {
    		return null;
    	}
    }

    /**
     * Gets the username for the current user.
     * 
     * @return the username
     */
    @Override
    public String getUsername() {
        return (String)getAttribute("username");
    }

    /**
     * Creates a Bralelio user with the given username and password. The user is persisted with Bralelio. This 
     * method will also save the user locally into a disk directory.
     * 
     * @param username
     *            the desired username.
     * @param password
     *            the desired password.
     * @param client
     *            the {@link KCSClient} that the user belongs to.
     * @param rbfactory
     *            the factory used to build the requests.
     * @return {@link BralelioUser} for the new user.
     * @throws BralelioException
     */
    @SuppressWarnings("static-access")
	protected static BralelioUser createBralelioUser(String username, String password, 
    		KCSClient client, RequestBuilderFactory rbfactory) throws BralelioException {

    	BralelioUserImpl user = prepNewUser(client, rbfactory);
    	
        user.setUsername(username);
        user.setPassword(password);

        user.initializeCurrentUser();

        return user;
    }

    protected static BralelioUser loginWithFacebook(String token, KCSClient client,
    		RequestBuilderFactory rbfactory) throws BralelioException {
    	
    	BralelioUserImpl user = prepNewUser(client, rbfactory);
    	 
    	FacebookIdentity fb = new FacebookIdentity(token);
    	user.setAttribute("_socialIdentity", fb);
    	
    	handle3rdPartyBralelioLogin(client, rbfactory, user);
        
    	return user;
    }
    
    protected static BralelioUser loginWithGoogle(String token, KCSClient client, RequestBuilderFactory rbfactory) throws BralelioException{
    	
    	BralelioUserImpl user = prepNewUser(client, rbfactory);
    	 
    	GoogleIdentity goog = new GoogleIdentity(token);
    	user.setAttribute("_socialIdentity", goog);
    	
    	handle3rdPartyBralelioLogin(client, rbfactory, user);
        
    	return user;
    }
    
    
    private static void handle3rdPartyBralelioLogin(KCSClient client, RequestBuilderFactory rbfactory, BralelioUserImpl user) throws BralelioException{
    	Response response = authenticateBralelioUser(client, rbfactory, user);
    	if (response == null) {
    		throw new BralelioException("Login call to the server returned null");
    	}
	
    	if(response.getStatusCode() == 401){
    		Log.e(LOG_TAG, "Access token is not valid");
			throw new BralelioException("Token is not valid; errorText: " + response.getErrorText()); 
    	} else if(response.getStatusCode() == 200){
    		// pull in the server-side user identifiers, keeping the local password across the refresh
    		String pw = user.getPassword();
    		// refresh replaces the local fields with the server's, so the password is saved before
    		// and put back after.
    		user.refresh(((ScalarResponse)response).getJsonObject());
    		user.setPassword(pw);
    	} else if (response.getStatusCode() == 404){
    		Log.i(LOG_TAG, "User not found, so one will be created.");
    		// On 404 a new user is posted, and anything other than 201 throws.
    		ScalarResponse response1 = (ScalarResponse)user.postNewBralelioUser();
    		user.refresh(response1.getJsonObject());
    	} else {
    		Log.e(LOG_TAG, "Authentication failed");
    		Log.e(LOG_TAG, "statusCode: " + response.getStatusCode() + " errorText: " + response.getErrorText());
    		throw new BralelioException("Authorization failed with status code " + response.getStatusCode());
    	}
    	
		// Set before initializeCurrentUser, so it caches this user instead of posting a new one.
		user.isLoggedIn = true;
		
		if (!user.isDiskCacheEnabled) {
            user.enableDiskCache(client.getApplicationContext());
        }
        // Removes any stale cache so initializeCurrentUser writes the fresh user rather than
        // reading the old file over it.
        user.deleteCacheFile();
        
        user.initializeCurrentUser();	 
    }
        
    private static Response authenticateBralelioUser(KCSClient client,
    		RequestBuilderFactory rbfactory, BralelioUserImpl user) throws BralelioException {
        Response response = null;
        BralelioSettings settings = client.settings();
        String appKey = settings.getString(BralelioSettings.Option.APP_KEY);
        String baseurl = String.format("%s/user/%s/login", settings.httpsHostPortUrl(), appKey);
        RequestBuilder builder = rbfactory.create(RequestBuilder.POST, client, baseurl);

        //this is just informative as the builder is overridden in the try/catch below
        builder.setRequestData(user.toString());

        try {
        	try {
        		builder.setRequestData(user.toJson());
        	} catch (JSONException e) {
        		//unlikely to occur
        		throw new IllegalStateException(e);
        	}
        	Log.i(LOG_TAG, "Authenticating to: " + baseurl);
            response = builder.makeRequest();

            // A non-200 or null response is still returned. The caller decides by status code.
            if (response == null || response.getStatusCode() != 200) {
            	Log.v(LOG_TAG, "Error during authentication");
            } else {
            	Log.v(LOG_TAG, "Successful authentication");
            }
        } catch (BralelioException e) {
            Log.e(LOG_TAG, "Error authenticating", e);
            // The original exception is only logged, not chained.
            throw new BralelioException("Failed to authenticate the user");
        } finally {
            Log.v(LOG_TAG, "Authenicate completing");
        }
		return response;
	}

	/**
	 * Shared setup for the create and social-login paths. The previous current user is logged out,
	 * and any cache file is deleted.
	 */
	private static BralelioUserImpl prepNewUser(KCSClient client, RequestBuilderFactory rbfactory) throws BralelioException{
		BralelioUserImpl user = new BralelioUserImpl(client, rbfactory);
    	//killing current session
        BralelioUser currentUser = client.getCurrentUser();
        if(currentUser != null && currentUser.getUsername().equals(user.getUsername())){
        	//nothing to do here
        } else if(currentUser != null){
            	currentUser.logout();
        }
        if (!user.isDiskCacheEnabled) {
            user.enableDiskCache(client.getApplicationContext());
        }
        // With the file gone, initializeCurrentUser will post or cache instead of re-reading it.
        user.deleteCacheFile();
    	return user;
	}
	
    /**
     * Initializes the current {@link KCSClient} state with this current user.
     * 
     * @throws BralelioException
     */
    protected void initializeCurrentUser() throws BralelioException {
    	
    	// Guards against re-entrant initialization, which would otherwise recurse
    	// (e.g. when push support saves the user while it is being initialized).
    	synchronized(BralelioUserImpl.class){
        	// A skipped call does not set the current user or link push.
        	if(isInitializing){
        		return;
        	} else {
        		isInitializing = true;
        	}
    	}
    	
    	try {
	    	if (!this.isDiskCacheEnabled) {
	            this.enableDiskCache(client.getApplicationContext());
	        }
	      
	        File userCacheFile = new File(diskCacheDirectory + "/" + getFileName());
	        // if a user cache file exists, read it into the cached user
	        if (userCacheFile.exists()) {
	            try {
	                this.readEntityFromDisk(userCacheFile);
	            } catch (java.io.IOException e) {
	                StringBuffer sb = standardUserErrorMessage("reading cached user file",e.getMessage());
	                throw new BralelioException(sb.toString());
	            }
	        } else if (!isLoggedIn) {
	            // No cache and not logged in means a brand-new user, as in createBralelioUser, so it
	            // is posted to the server.
	            refresh(((ScalarResponse)postNewBralelioUser()).getJsonObject());
	            this.cacheToDisk();
	        } else {
	            this.cacheToDisk();
	        }
    	} finally {
    		// Cleared in finally so a thrown exception does not block later initializations.
    		isInitializing = false;
    	}
    	
        // Reached only if initialization did not throw.
        client.setCurrentUser(this);
        
        if(client.isPushEnabled())KCSPush.linkPushIdToCurrentUser();
    }
    
    private Response postNewBralelioUser() throws BralelioException {
    	RequestBuilder builder = rbfactory.create(RequestBuilder.POST, client, getBaseurl());

    	try {
			builder.setRequestData(toJson());
		} catch (JSONException e) {
			//unlikely to occur
			throw new RuntimeException(e);
		}
        Response response = builder.makeRequest();
        // Only 201 Created counts as success.
        if(response.getStatusCode() != 201){
            StringBuffer sb=standardUserErrorMessage("Could not create new user with",response.getErrorText());
            throw new BralelioException(sb.toString());
        }
        return response;
    }
    
    /**
     * For example, task "Could not create new user with", username u1 and cause c give "Could not
     * create new user with username: u1 caused by: c".
     */
    private StringBuffer standardUserErrorMessage(String task, String causedBy){
    	StringBuffer sb=new StringBuffer(task);
        if (getUsername() != null){
        	sb.append(" username: "+getUsername());
        }
        if (getAttribute("_socialIdentity") != null){
        	sb.append(" _socialIdentity:" + getAttribute("_socialIdentity"));
        }
        sb.append(" caused by: "+causedBy);
        return sb;
    }

    @Override
    public boolean isCurrentUser() {
    	// True whenever the client has any current user, not only when it is this object.
    	return client.getCurrentUser() != null;
    }

    /**
     * {@inheritDoc}
     * <p>
     * For a Bralelio user, this method will only operate if the user is the current user. Otherwise, the
     * method will return null.
     * </p>
     */
    public BralelioUser saveUser() throws BralelioException {
        // check that the user has been logged in, otherwise no operation
        BralelioUser user = null;
        if (client.getCurrentUser() == this) {
            user= (BralelioUser) super.save();
            // Written after the synchronous save returns, so the cache holds the saved state.
            this.cacheToDisk();
        }
        return user;
    }

    /**
	 * {@inheritDoc}
	 * <p>
	 * For a Bralelio user, this method will only operate if the user is the
	 * current user. Otherwise, the method will return null.
	 * </p>
	 */
    @Override
    public void saveUser(final ScalarCallback<BralelioUser> callback) {
    	// check that the user has been logged in, otherwise no operation
        if (client.getCurrentUser() == this) {
            // The save runs asynchronously, and the cache below is written at once with the local
            // state.
            super.save(new BralelioUserCallback<BralelioUser>(callback));
            this.cacheToDisk();
        }
    }

    @Override
    public void save(final ScalarCallback<EntityDict> cb) {
        // Routed through saveUser, so when this is not the current user cb is never called.
        saveUser(new ScalarCallback<BralelioUser>() {

			@Override
			public void onSuccess(BralelioUser user) {
				cb.onSuccess((EntityDict) user);
			}

			@Override
			public void onFailure(Throwable e) {
				cb.onFailure(e);
			}
        });
    }

    private class BralelioUserCallback<KU> extends ScalarCallback<EntityDict> {
    	
    	private final ScalarCallback<KU> callback;
    	
    	private BralelioUserCallback(final ScalarCallback<KU> callback) {
    		this.callback = callback;
    	}
    	
		@Override
		public void onFailure(Throwable e) {
			this.callback.onFailure(e);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(EntityDict r) {
			// Unchecked cast. The callback's type parameter must match the saved entity type.
			this.callback.onSuccess((KU) r);
		}
    }
    

	/**
     * Sets the root directory for the disk cache.The cache directory is modified to be
     * rootDir/bralelio.
     * 
     * @param rootDir
     *            the new root directory for the cache
     */
    private void setRootDir(String rootDir) {
        this.diskCacheDirectory = rootDir + "/bralelio";
    }

    public void setPassword(String pw) {
        this.setAttribute("password", pw);
    }

    /**
     * Sets the username.
     * 
     * @param username
     *            the new username. If the username is null or empty, an
     *            {@link IllegalArgumentException} is thrown.
     */
    public void setUsername(String username) {
        // Empty strings are rejected as well as null.
        if (username == null || "".equals(username)) {
            throw new IllegalArgumentException("username must not be null");
        }
        this.setAttribute("username", username);
    }

    @Override
    public Object getAttribute(String key) {
    	return super.getProperty(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
    	super.putProperty(key, value);
    }

    /**
     * {@inheritDoc}
     * <p>
     * The user attributes of a Bralelio user are stored as the native fields of EntityDict object.
     * </p>
     */
    @Override
    public void loadUserAttributes(final ScalarCallback<Void> callback) {
        super.load(getId(), new ScalarCallback<EntityDict>() {

			@Override
			public void onFailure(Throwable e) {
				callback.onFailure(e);
			}

			@Override
			public void onSuccess(EntityDict r) {
				callback.onSuccess(null);
			}
        	
        });
    }

    @Override
    public void remove() throws BralelioException {
        // If the delete throws, logout does not run and the user stays current.
        this.delete(getId());
        logout();
    }
    
    @Override
    public void remove(final ScalarCallback<Void> callback) {
    	new NetworkTask<Void>(callback) {

			@Override
			public Void perform() throws BralelioException {
				BralelioUserImpl.this.remove();
				return null;
			}
    		
    	}.execute();
    }
    
    @Override
    public void logout() {
        // the user logout will clear out all the data about the user
        client.setCurrentUser(null);
        // Logging out removes the cache, so the next initialization cannot restore this user from
        // disk.
        deleteCacheFile();
        this.isLoggedIn = false;
    }
    
    /**
     * Logs in the current user instance with the given username and password. If login is unsuccessful, 
     * then this method returns null.
     * 
     * @return the current {@link BralelioUser} or null if not logged in.
     */
    public BralelioUser loginWithUsername(String username, String password) {
    	BralelioSettings settings = client.settings();
        String appKey = settings.getString(BralelioSettings.Option.APP_KEY);
        String baseurl = String.format("%s/user/%s/login", settings.httpsHostPortUrl(),
                appKey);
        BralelioUser currentUser = client.getCurrentUser();
        if (currentUser != null) {
        	currentUser.logout();
        }
        this.setUsername(username);
        this.setPassword(password);
        // Made current before the request. A non-200 reply calls logout below, which clears it
        // again.
        client.setCurrentUser(this);
        // A separate object carries only the credentials for the request body. Its password is
        // restored after refresh.
        BralelioUserImpl credentials = new BralelioUserImpl(username, password);
        RequestBuilder builder = rbfactory.create(RequestBuilder.POST, client, baseurl);
        builder.setRequestData(credentials.toString());
        Response response = null;
        try {
	        try {
	        	builder.setRequestData(credentials.toJson());
	        } catch (JSONException e) {
	        	Log.e(LOG_TAG, "Exception detected during login: " + e.getMessage());
	        	return null;
	        }
	        try {
	        	response = builder.makeRequest();
	        } catch (BralelioException e) {
	            Log.e(LOG_TAG, "Exception detected during login: " + e.getMessage());
	            // Every BralelioException thrown inside this try is caught below. There the method
	            // logs it, marks the user not logged in and returns null.
	            throw new BralelioException("");
	        }
	        
	        //response code must be 200. 201 is a create entities code
	        if(response == null){
	        	Log.e(LOG_TAG, "Login call to the server returned null");
	        	throw new BralelioException("");
	        	
	        } else if (response.getStatusCode() != 200) {
	        	//password failed
	        	Log.w(LOG_TAG, "loginWithUsername: Authentication failed for user " + getUsername());
	        	Log.w(LOG_TAG, "loginWithUsername: " + response.getStatusText());
	        	logout();
	        	throw new BralelioException("");
	        }
	        
	        // Must precede initializeCurrentUser so it caches rather than posting a new user.
	        this.isLoggedIn = true;
	        if (!isDiskCacheEnabled) {
	            enableDiskCache(client.getApplicationContext());
	        }
	        // Drops the old cache so the server's reply is what gets initialized and written.
	        deleteCacheFile();
	        
	        ScalarResponse response2 = (ScalarResponse)response;
	        this.refresh(response2.getJsonObject());
	        this.setPassword(credentials.getPassword());
	    
	        initializeCurrentUser();
	        
	        return this;
        } catch (BralelioException e) {
        	Log.e(LOG_TAG, e.getMessage());
        	logout();
        	return null;
        }
    }
    
    public void loginWithUsername(final String username, final String password,
    		final BralelioCallback<BralelioUser> callback) {
    	new NetworkTask<BralelioUser>(callback) {

			@Override
			public BralelioUser perform() throws BralelioException {
				BralelioUser user = loginWithUsername(username, password);
    			// Success is judged by isLoggedIn rather than by the returned value.
    			if (isLoggedIn) {
    				return user;
    			} else {
    				if (user == null) {
    					throw new NotAuthorizedException("user not authorized");
    				} else {
    					throw new NotAuthorizedException("user " + user.getUsername() + " not authorized, check password");
    				}
    			}	
			}
    		
    	}.execute();
    }
    
       
    @Override
	protected void refresh(JSONObject jsonObj) {
    	super.refresh(jsonObj);
	}
    
    private final static class FacebookIdentity extends SocialIdentity {
    	public FacebookIdentity(String token) {
    		super(SocialType.FB);
    		setAccessToken(token);
    	}
    }

    private final static class GoogleIdentity extends SocialIdentity {
    	public GoogleIdentity(String token) {
    		super(SocialType.GOOG);
    		setAccessToken(token);
    	}
    }

    
    private static class SocialIdentity extends JsonObjectWrapper {
    	
    	public enum SocialType {GOOG, FB};
    	
    	private SocialType socialType;
    	public SocialIdentity(SocialType type) {
    		this.socialType = type;
    	}
    	
    	/**
    	 * Sets the access token.
    	 */
    	public void setAccessToken(String token) {
    		JsonObjectWrapper jsonAccessToken = new JsonObjectWrapper();
    		jsonAccessToken.put("access_token", token);
    		// For example, the token t gives {"google":{"access_token":"t"}} or
    		// {"facebook":{"access_token":"t"}}.
    		switch (socialType) {
			case GOOG:
				put("google", jsonAccessToken);
				break;
			case FB:
				put("facebook", jsonAccessToken);
				break;
			default:
				throw new IllegalStateException();
			}
    	}
    }
}
