package com.bralelio.net;

import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.analytics.DeviceInfo;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.BralelioUserImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.logging.Level;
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
import org.apache.http.conn.ClientConnectionManager;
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

/**
 * Specifies an REST API url and an HTTP method to make data requests.
 */
public class RequestBuilder {

    public final static class Method {

        private final String name;

        private Method(final String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

    }
    
    private static String LOG_TAG = "BralelioRequest";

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
    private final Map<String,String> headers     = new HashMap<String,String>();

    private static final String VERSION = "1.3.0";

    private final Method method;
    private final String url;
    private final Map<String,String> params = new HashMap<String,String>();

    private Content data;
    private static KCSClient knvy;
    /**
     * Creates a response for the specified response values.
     *
     * @param httpResponse The HTTP response.
     * @return Response The HTTP response.
     */
    private static Response createResponse(final HttpResponse httpResponse) {
        Response response = new ScalarResponse(httpResponse);
        //Text and JSON content is read as a scalar response
        if (httpResponse.containsHeader(HEADER_CONTENT_TYPE)){
            String ct = httpResponse.getFirstHeader(HEADER_CONTENT_TYPE).getValue();
            int pos = ct.indexOf('/');
            String type = "";
            if (pos != -1){
                type = ct.substring(pos+1);
            }
            if (ct.equals("text") || type.startsWith("json")){
                response = new ScalarResponse(httpResponse);
            } else {
                response = new DefaultResponse(httpResponse);
            }
        }
        return response;
    }

    /**
     * Factors the appropriate exception for a failed request.
     */
    public static BralelioException requestFailed(final String message, final Exception ke) {
        return new BralelioException(message + ": " + ke.getClass().getName() + ": " + ke.getMessage());
    }

    /**
     * Configures a request for the specified method and url.
     *
     * @param method  The HTTP method.
     * @param url     The HTTP url.
     */
    protected RequestBuilder(final Method method, KCSClient bralelioInstance, final String url) {
        Validator.throwIfNull("method", method);
        Validator.throwIfEmptyOrNull("url", url);

        this.method = method;
        this.url = url;

        knvy = bralelioInstance;
    }

    /**
     * Adds an HTTP header to the request.
     *
     * @param name  The header name.
     * @param value The header value.
     */
    public void addHeader(final String name, final String value) {
        Validator.throwIfNull("header name", name);
        Validator.throwIfNull("header value", value);

        this.headers.put(name, value);
    }

    /**
     * Adds a URL parameter to the request.
     *
     * @param name  The parameter name.
     * @param value The parameter value.
     */
    public void addParam(final String name, final String value) {
        Validator.throwIfNull("param name", name);
        Validator.throwIfNull("param value", value);

        this.params.put(name, value);
    }

    /**
     * Adds parameters to a request.
     *
     * @param params Parameters to add.
     */
    public void addParams(final Map<String, String> params) {
        this.params.putAll(params);
    }

    private HttpClient createClient() {

        final HttpParams httpParams = new BasicHttpParams();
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

        final ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        final DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

        //add interceptors
        final HttpRequestInterceptor securityInterceptor = new BralelioSecurityInterceptor();
        final HttpRequestInterceptor accessInterceptor = new AllHeadersInterceptor();
        final HttpResponseInterceptor gzipInterceptor = new GzipResponseInterceptor();

        httpClient.addRequestInterceptor(securityInterceptor);
        httpClient.addRequestInterceptor(accessInterceptor);
        httpClient.addResponseInterceptor(gzipInterceptor);

        return httpClient;
    }

    private HttpUriRequest createRequest(String url) {

        if (this.params.size() > 0) {
            url += "?";
        }
        for (String name : this.params.keySet()) {
            url += String.format("%s=%s&", URLEncoder.encode(name), URLEncoder.encode(this.params.get(name).toString()));
        }

        HttpUriRequest request = null;
        if (this.method.equals(GET)) {
            request = new HttpGet(url);
        }

        if (this.method.equals(POST)) {
            HttpPost post = new HttpPost(url);
            try{
                post.setEntity(this.data.getEntityData());
                post.setHeader(HEADER_CONTENT_TYPE, this.data.getContentType());
                request = post;
            } catch(UnsupportedEncodingException uee){
                throw new RuntimeException(uee.getMessage());
            } catch(IOException ioe){
                throw new RuntimeException(ioe.getMessage());
            }
        }

        if (this.method.equals(PUT)) {
            HttpPut put = new HttpPut(url);
            try{
                put.setEntity(this.data.getEntityData());
                put.setHeader(HEADER_CONTENT_TYPE, this.data.getContentType());
                request = put;
            } catch(UnsupportedEncodingException uee){
                throw new RuntimeException(uee.getMessage());
            } catch(IOException ioe){
                throw new RuntimeException(ioe.getMessage());
            }
        }

        if (this.method.equals(HEAD)) {
            request = new HttpHead(url);
        }

        if (this.method.equals(DELETE)) {
            request = new HttpDelete(url);
        }

        return request;
    }

    public Content getRequestData() {
        return data;
    }

    public Response makeRequest() throws BralelioException {
        return makeRequest(createClient());
    }

    public Response makeRequest(boolean redirect) throws BralelioException {
        final HttpClient httpClient = createClient();
        final HttpParams params = httpClient.getParams();
        HttpClientParams.setRedirecting(params, redirect);
        return makeRequest(httpClient);
    }

    private Response makeRequest(final HttpClient httpClient) throws BralelioException {
        HttpUriRequest request = this.createRequest(this.url);
        final HttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());

        headers.put("Date", dateFormat.format(new Date()));

        if ( (knvy.getCurrentUser() == null) && !(request.getRequestLine().getUri().contains("/user/"))
                && !request.getRequestLine().getUri().endsWith("/appdata/") ){
            initCurrentUser();
        }

        try {
            return createResponse(httpClient.execute(request, httpContext));
        } catch (ClientProtocolException ce) {
            throw requestFailed("protocol exception", ce);
        } catch (IOException ioe) {
            throw requestFailed("io exception", ioe);
        }
    }

    public void setRequestData(Content data) {
        this.data = data;
    }

    public void setRequestData(JSONObject json) {
        this.data = new HttpString(json.toString());
    }

    public void setRequestData(String str) {
        this.data = new HttpString(str);
    }

    /**
     * Adds the gzip encoding and all stored headers to each request.
     */
    private final class AllHeadersInterceptor implements HttpRequestInterceptor {

        public void process(final HttpRequest httpRequest, final HttpContext httpContext) {

            if (!httpRequest.containsHeader(HEADER_ACCEPT_ENCODING)) {
                httpRequest.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            }

            //add all headers for each request
            for(final String name : headers.keySet()){
                httpRequest.addHeader(name, headers.get(name));
            }


        }

    }

    private final class BralelioSecurityInterceptor implements HttpRequestInterceptor {

        public void process(final HttpRequest request, final HttpContext context) throws HttpException,
                IOException {

            String host = knvy.settings().httpsHostPortUrl().split("://")[1];
            BralelioUser user = knvy.getCurrentUser();
            String userName = (user == null ? knvy.settings().getString(BralelioSettings.Option.APP_KEY) : user.getUsername());
            String pass = (user == null ? knvy.settings().getString(BralelioSettings.Option.APP_SECRET) : user.getPassword());

            if (host.equals(request.getFirstHeader("Host").getValue())) {
                UsernamePasswordCredentials credentials =
                        new UsernamePasswordCredentials(userName, pass);
                Header basicAuth = BasicScheme.authenticate(credentials, "UTF-8", false);

                if (!headers.containsKey(basicAuth.getName())) {
                    addHeader(basicAuth.getName(), basicAuth.getValue());
                }

                addHeader("X-Bralelio-Device-Information",
                        DeviceInfo.getBralelioDeviceInfoHeader(knvy.getApplicationContext()));
                addHeader("x-bralelio-api-version", "1");
            } else {
                // lets take these headers off if they are there
                if (headers.containsKey("Authorization")) {
                    headers.remove("Authorization");
                    headers.remove("X-Bralelio-Device-Information");
                }
            }
        }


    }

    private static final class GzipResponseInterceptor implements HttpResponseInterceptor  {

        public void process(final HttpResponse response, final HttpContext context) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                final Header ceheader = entity.getContentEncoding();
                if (ceheader != null) {
                    final HeaderElement[] codecs = ceheader.getElements();
                    for (final HeaderElement codec : codecs) {
                        if (codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                            response.setEntity(new InflatingEntity(response.getEntity()));
                            return;
                        }
                    }
                }
            }
        }

    }

    private static class InflatingEntity extends HttpEntityWrapper {

        public InflatingEntity(final HttpEntity wrapped) {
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

    private static class AnonymousUser extends BralelioUserImpl {

        protected AnonymousUser(KCSClient client) {
            super(client);
        }

        @Override
        protected void initializeCurrentUser() throws BralelioException {
            super.initializeCurrentUser();
        }

    }

    private static synchronized void initCurrentUser() throws BralelioException {
        AnonymousUser au = new AnonymousUser(knvy);
        if (!au.isCurrentUser()){
            au.initializeCurrentUser();
        }
    }

    static {
        //set http logging properties based on enabled log level
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
            java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
            System.setProperty("org.apache.commons.logging.Log",
                    "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http", "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");
        }
        
    }

    private static final DateFormat dateFormat;

    static {
        dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z");
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }


}
