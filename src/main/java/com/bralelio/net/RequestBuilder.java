/*
 * Assembles and sends a single HTTP call to the backend through Apache HttpClient, then wraps the
 * reply in a Response. Callers fill in headers, query parameters and an optional body, then call
 * makeRequest. makeRequest builds a new client, turns the stored state into a request, stamps a
 * Date header, may create an anonymous current user, and executes the request. During execution
 * the security interceptor writes authentication and device entries into the shared headers map,
 * and the all-headers interceptor, registered after it, copies that map onto the outgoing request.
 * Transport failures come back as BralelioException.
 */
package com.bralelio.net;

import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.analytics.DeviceInfo;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.BralelioUserImpl;
import com.bralelio.util.JsonObjectWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONObject;

public class RequestBuilder {
	private static String LOG_TAG = "BralelioRequest";

	/**
	 * The private constructor means the five constants below are the only instances, so the equals
	 * checks in createRequest compare by identity. toString yields the HTTP verb.
	 */
	public static final class Method {
		private final String name;

		private Method(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static final Method DELETE = new Method("DELETE");
	public static final Method GET = new Method("GET");
	public static final Method HEAD = new Method("HEAD");
	public static final Method POST = new Method("POST");
	public static final Method PUT = new Method("PUT");

	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";
	static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON = "application/json; charset=UTF-8";

	private static int maxConnections = DEFAULT_MAX_CONNECTIONS;
	private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

	static {
		// Wire and header logging of the HTTP library is switched on only when this Android tag is
		// loggable at DEBUG, checked once when the class loads.
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
			Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

			System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
			System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
			System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
			System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");
		}
	}

	/**
	 * Overrides initializeCurrentUser only so that this protected method, declared in another
	 * package, becomes callable from this class.
	 */
	private static class AnonymousUser extends BralelioUserImpl {
		protected AnonymousUser(KCSClient kcsClient) {
			super(kcsClient);

		}

		@Override
		protected void initializeCurrentUser() throws BralelioException {
			super.initializeCurrentUser();
		}
	}

	/**
	 * Synchronized on the class so two concurrent requests cannot both find no current user and
	 * both initialize one. An existing current user is left as is.
	 */
	private static synchronized void initCurrentUser() throws BralelioException{
		AnonymousUser user = new AnonymousUser(kcsClient);
		if (!user.isCurrentUser()){
			user.initializeCurrentUser();
		}
	}

	/**
	 * Runs after BralelioSecurityInterceptor, so it also copies the Authorization, device and
	 * version entries that interceptor has just placed in the map. A caller-supplied
	 * Accept-Encoding is kept; otherwise gzip is requested.
	 */
	private final class AllHeadersInterceptor implements
	HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context) {

			if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
				request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
			}

			for (String headerName : headers.keySet()) {
				String headerValue = headers.get(headerName);
				request.addHeader(headerName, headerValue);
			}
		}

	}

	private class BralelioSecurityInterceptor implements HttpRequestInterceptor {
		private static final String BRALELIO_AUTH_PREFIX = "Bralelio ";
		private static final String AUTH_HEADER_NAME = "Authorization";
		private static final String X_BRALELIO_DEVICE_INFORMATION = "X-Bralelio-Device-Information";
		private static final String X_BRALELIO_API_VERSION = "x-bralelio-api-version";

		@Override
		public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {

			String https = kcsClient.settings().httpsHostPortUrl();
			String host = https.split("://")[1];

			BralelioUser user = kcsClient.getCurrentUser();
			String target = request.getFirstHeader("Host").getValue();

			// For the same host, Authorization is generated only when none is in the map, so a
			// caller's header or one stored by an earlier call on this builder is reused. With no
			// current user it uses basic credentials from the app key and secret; otherwise it
			// uses the session token.
			if (host.equals(target)) {
				if (!headers.containsKey(AUTH_HEADER_NAME)) {
					if (user == null) {
						addHeader(AUTH_HEADER_NAME, this.generateBasicSchemeToken());
					} else {
						addHeader(AUTH_HEADER_NAME, this.generateSessionAuthToken());
					}
				}
				addHeader(X_BRALELIO_DEVICE_INFORMATION, DeviceInfo.getBralelioDeviceInfoHeader(kcsClient.getApplicationContext()));
				addHeader(X_BRALELIO_API_VERSION, "1");
			} else {
				if (headers.containsKey(AUTH_HEADER_NAME)) {
					headers.remove(AUTH_HEADER_NAME);
					headers.remove(X_BRALELIO_DEVICE_INFORMATION);
				}
			}

		}

		private String generateSessionAuthToken() {
			BralelioUser u = kcsClient.getCurrentUser();
			String s = "<unknown>";
			// Without "_kmd" the header becomes "Bralelio <unknown>".
			if (u.getAttribute("_kmd") != null) {
				// A user refreshed from the server or the disk cache holds "_kmd" as a Map.
				Object kmd = u.getAttribute("_kmd");
				// A value that is neither a Map nor a JSONObject fails the cast with
				// ClassCastException.
				JsonObjectWrapper wrapper = new JsonObjectWrapper(kmd instanceof Map ? new JSONObject((Map) kmd) : (JSONObject) kmd);
				s = wrapper.getString("authtoken");
			}
			return BRALELIO_AUTH_PREFIX + s;
		}

		/**
		 * process calls this only when there is no current user, so from there it always takes the
		 * app key and secret branch.
		 */
		private String generateBasicSchemeToken() {
			BralelioUser user = kcsClient.getCurrentUser();
			String id = null;
			String pass = null;
			if (user == null) {
				id = kcsClient.settings().getString(BralelioSettings.Option.APP_KEY);
				pass = kcsClient.settings().getString(BralelioSettings.Option.APP_SECRET);
			} else {
				id = user.getUsername();
				pass = user.getPassword();
			}

			// Builds a non-proxy Basic header from the Base64 of "id:pass" encoded as UTF-8. Only
			// the header value, starting "Basic ", is returned.
			Header h = BasicScheme.authenticate(new UsernamePasswordCredentials(id, pass), "UTF-8", false);
			return h.getValue();
		}
	}

	/**
	 * Swaps in a decompressing entity when any Content-Encoding element is gzip, compared
	 * case-insensitively. A missing entity or encoding header leaves the response unchanged.
	 */
	private static final class GzipResponseInterceptor implements
	HttpResponseInterceptor {
		@Override
		public void process(HttpResponse response, HttpContext context) {
			final HttpEntity entity = response.getEntity();
			if (entity == null) {
				return;
			}
			final Header encoding = entity.getContentEncoding();
			if (encoding == null) {
				return;
			}
			for (HeaderElement element : encoding.getElements()) {
				if (element.getName().equalsIgnoreCase(ENCODING_GZIP)) {
					response.setEntity(new InflatingEntity(response.getEntity()));
					break;
				}
			}
		}
	}

	/**
	 * Reports the content length as unknown (-1) because the inflated size differs from the
	 * compressed length the server sent. Each getContent call wraps the underlying stream in a
	 * fresh GZIPInputStream.
	 */
	private static class InflatingEntity extends HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
			return -1;
		}
	}

	/**
	 * With no Content-Type the reply is scalar. Otherwise the text after the first slash decides.
	 * "application/json; charset=UTF-8" gives "json; charset=UTF-8", which starts with "json", so
	 * the result is a ScalarResponse. "image/png" gives "png", so the result is a DefaultResponse.
	 * The value "text" matches only when it is the whole header.
	 */
	private static Response createResponse(HttpResponse response) {
		Response result = new ScalarResponse(response);

		if (response.containsHeader(HEADER_CONTENT_TYPE)) {
			String contentType = response.getFirstHeader(HEADER_CONTENT_TYPE).getValue();
			String type = "";
			int idx = contentType.indexOf('/');
			if (idx != -1) {
				type = contentType.substring(idx + 1);
			}
			if (contentType.equals("text") || type.startsWith("json")) {
				result = new ScalarResponse(response);
			} else {
				result = new DefaultResponse(response);
			}
		}

		return result;
	}

	public final static String VERSION = "1.3.9";

	/**
	 * The message reads like "io exception: java.net.SocketTimeoutException: <message>". Only the
	 * text of the cause is kept, not the exception itself.
	 */
	public static BralelioException requestFailed(String type, Exception cause) {
		return new BralelioException(type + ": " + cause.getClass().getName() + ": " + cause.getMessage());
	}

	/**
	 * Sent on every execution and also written by BralelioSecurityInterceptor and makeRequest, so
	 * entries persist across calls on the same builder.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	private final Method method;
	/**
	 * A HashMap, so query parameters appear in hash order, not insertion order.
	 */
	private final Map<String, String> params = new HashMap<String, String>();
	/**
	 * Needed for POST and PUT, where createRequest reads its entity and content type.
	 */
	private Content data;
	private final String url;
	private final DateFormat dateFormat;

	/**
	 * Static and reassigned by every constructor, so all builders and initCurrentUser use the most
	 * recently supplied client.
	 */
	private static KCSClient kcsClient;

	protected RequestBuilder(Method method, KCSClient kcsClient, String url) {
		Validator.throwIfNull("method", method);
		Validator.throwIfEmptyOrNull("url", url);

		this.method = method;
		this.url = url;
		RequestBuilder.kcsClient = kcsClient;
		// Locale.US and a fixed GMT zone give English day and month abbreviations and a +0000
		// offset, whatever the device locale or zone.
		this.dateFormat =  new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
		dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

	}

	/**
	 * A later call with the same name replaces the earlier value, since the map holds one value
	 * per name.
	 */
	public void addHeader(String name, String value) {
		Validator.throwIfNull("header name", name);
		Validator.throwIfNull("header value", value);

		headers.put(name, value);
	}


	public void addParam(String name, String value) {
		Validator.throwIfNull("param name", name);
		Validator.throwIfNull("param value", value);

		params.put(name, value);
	}

	/**
	 * Merges into the existing parameters, replacing any keys already present.
	 */
	public void addParams(Map<String, String> params) {
		this.params.putAll(params);
	}

	/**
	 * Builds a new client and connection manager for each makeRequest call. Connection-manager
	 * waits and socket reads time out after socketTimeout, 60 s by default. At most 10 connections
	 * are allowed per route and 10 in total.
	 */
	private HttpClient createClient() {
		HttpParams httpParams = new BasicHttpParams();

		ConnManagerParams.setTimeout(httpParams, socketTimeout);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(maxConnections));
		ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setUserAgent(httpParams, String.format("android-bralelio-http/%s", VERSION));

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ThreadSafeClientConnManager clientManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
		DefaultHttpClient client = new DefaultHttpClient(clientManager, httpParams);
		// Registered before AllHeadersInterceptor because that interceptor copies what this one
		// writes into headers.
		client.addRequestInterceptor(new BralelioSecurityInterceptor());
		client.addRequestInterceptor(new AllHeadersInterceptor());
		client.addResponseInterceptor(new GzipResponseInterceptor());

		return client;
	}

	private HttpUriRequest createRequest(String url) {
		String requestString = "";
		requestString = url;

		// For example, {a:"1", b:"x y"} first becomes url?a=1&b=x+y&. The one-argument URLEncoder
		// uses the platform default charset and encodes spaces as "+".
		if (params.size() > 0) {
			requestString += "?";
		}

		for (String key : params.keySet()) {
			requestString += String.format("%s=%s&",
					URLEncoder.encode(key),
					URLEncoder.encode(params.get(key).toString()));
		}

		// Drops the single trailing & left by the loop. With no parameters there is none, and the
		// URL is unchanged.
		if (requestString.matches(".*&$")) {
			requestString = requestString.substring(0, requestString.length() - 1);
		}

		HttpUriRequest request = null;

		if (method.equals(GET)) {
			request = new HttpGet(requestString);
		}

		if (method.equals(POST)) {
			HttpPost postReq = new HttpPost(requestString);
			try {
				// Encoding and I/O failures while reading the body surface as an unchecked
				// RuntimeException carrying only the message.
				postReq.setEntity(data.getEntityData());
				postReq.setHeader(HEADER_CONTENT_TYPE, data.getContentType());

			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}

			request = postReq;
		}

		if (method.equals(PUT)) {
			HttpPut putReq = new HttpPut(requestString);
			try {
				putReq.setEntity(data.getEntityData());
				putReq.setHeader(HEADER_CONTENT_TYPE, data.getContentType());

			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}

			request = putReq;
		}

		if (method.equals(HEAD)) {
			request = new HttpHead(requestString);
		}

		if (method.equals(DELETE)) {
			request = new HttpDelete(requestString);
		}

		return request;
	}

	public Content getRequestData() {
		return data;

	}

	public Response makeRequest() throws BralelioException {
		return makeRequest(createClient());
	}

	public Response makeRequest(boolean shouldRedirect) throws BralelioException {
		HttpClient client = createClient();
		// The redirect setting applies to this client only, since each call builds its own.
		HttpClientParams.setRedirecting(client.getParams(), shouldRedirect);
		return makeRequest(client);
	}

	private Response makeRequest(HttpClient client) throws BralelioException {
		HttpUriRequest request = createRequest(url);
		SyncBasicHttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		// Refreshed on each execution, replacing the previous Date value in headers.
		headers.put("Date", dateFormat.format(new Date()));
		// With no current user, an anonymous one is initialized before execution, so the security
		// interceptor can then choose the session token. URIs containing "/user/" or ending in
		// "/appdata/" skip this step. For the configured host, without a preset Authorization,
		// they get app key basic authentication.
		if (kcsClient.getCurrentUser() == null && 
				!request.getRequestLine().getUri().contains("/user/") &&
				!request.getRequestLine().getUri().endsWith("/appdata/")){
			initCurrentUser();
		}
		try {
			// Response interceptors have already run, so a gzip body is inflated before
			// createResponse wraps it.
			return createResponse(client.execute(request, httpContext));
		} catch (ClientProtocolException protocol) {
			throw requestFailed("protocol exception", protocol);
		} catch (IOException io) {
			throw requestFailed("io exception", io);
		}
	}

	public void setRequestData(Content data) {
		this.data = data;

	}

	/**
	 * The JSON is serialized now, so later changes to the object are not sent.
	 */
	public void setRequestData(JSONObject jsonData) {
		this.data = new HttpString(jsonData.toString());
	}

	public void setRequestData(String data) {
		this.data = new HttpString(data);

	}

}
