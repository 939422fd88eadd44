/*
 * Exercises the client's request layer against two local echo servers on free ports: configured,
 * whose port the client's BASE_URL names, and other, which it does not. The handler picks its
 * answer by the path's last segment: a canned reply, a 302 for "moved", or else a JSON echo of the
 * method, raw query, selected headers and body. It gzips every reply. Tests read the echo back and
 * check headers, parameters, body encodings, redirects, per-host auth headers and the response
 * class chosen.
 */
package com.bralelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bralelio.analytics.DeviceInfo;
import com.bralelio.exception.BralelioException;
import com.bralelio.net.ByteArrayContent;
import com.bralelio.net.DefaultResponse;
import com.bralelio.net.FileContent;
import com.bralelio.net.Multipart;
import com.bralelio.net.RequestBuilder;
import com.bralelio.net.RequestBuilderFactory;
import com.bralelio.net.Response;
import com.bralelio.net.ScalarResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RequestTest extends BackendTestCase {

    /** Gzipped replies by the path's last part; any other part gets an echo of the request. "moved" redirects. */
    private static final Map<String, String> REPLIES = Map.of("text", "plain\nwords", "bad", "{not json", "number", "42", "list", "[1,2]",
            "pretty", "{\n  \"a\": 1\n}");
    /**
     * Its port becomes BASE_URL in echoClient, so requests here count as going to the client's own
     * back end.
     */
    private final HttpServer configured = echoServer();
    private final HttpServer other = echoServer();

    /**
     * JUnit makes a new instance, and so a new pair of started servers, for each test; stopping
     * both after every test keeps them from piling up.
     */
    @After
    public void stopEchoServers() {
        configured.stop(0);
        other.stop(0);
    }

    /**
     * Port 0 lets the system pick a free port; the IOException is rethrown unchecked because this
     * runs from field initialisers.
     */
    private static HttpServer echoServer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", RequestTest::echo);
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void echo(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // For "/user/kid1/echo" this gives "echo"; a path ending in "/" gives "", which is not in
        // REPLIES and so gets an echo.
        String name = path.substring(path.lastIndexOf('/') + 1);
        // The relative Location leads back to this server's echo path, so a client that follows it
        // ends with an echo of a GET.
        if (name.equals("moved")) {
            exchange.getResponseHeaders().set("Location", "/user/kid1/echo");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String reply = REPLIES.get(name);
        try {
            // An absent header gives null, and org.json's put with null drops the key, so tests
            // see it as a missing field. ISO-8859-1 maps each body byte to one char, so binary
            // uploads can be recovered exactly.
            reply = reply != null ? reply : new JSONObject().put("method", exchange.getRequestMethod())
                    .put("query", exchange.getRequestURI().getRawQuery())
                    .put("type", exchange.getRequestHeaders().getFirst("Content-Type"))
                    .put("auth", exchange.getRequestHeaders().getFirst("Authorization"))
                    .put("device", exchange.getRequestHeaders().getFirst("X-Bralelio-Device-Information"))
                    .put("version", exchange.getRequestHeaders().getFirst("x-bralelio-api-version"))
                    .put("custom", exchange.getRequestHeaders().getFirst("X-Custom"))
                    .put("date", exchange.getRequestHeaders().getFirst("Date"))
                    .put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1))
                    .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Gzipped regardless of the request's Accept-Encoding, so every test also exercises the
        // client's inflation.
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(reply.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.getResponseHeaders().set("Content-Type", name.equals("text") ? "text/plain" : "application/json");
        // HEAD gets headers only, with length -1; other methods announce the compressed size.
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : zipped.size());
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                zipped.writeTo(out);
            }
        }
        exchange.close();
    }

    private KCSClient echoClient() {
        Properties props = new Properties();
        props.setProperty("APP_KEY", "kid1");
        props.setProperty("APP_SECRET", "secret1");
        props.setProperty("BASE_URL", "http://127.0.0.1:" + configured.getAddress().getPort());
        return new KCSClient(RuntimeEnvironment.getApplication(), new BralelioSettings(props));
    }

    /**
     * Each call makes a new client, so no client state carries over between requests.
     */
    private RequestBuilder request(RequestBuilder.Method method, HttpServer server, String path) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/user/kid1/" + path;
        return new RequestBuilderFactory().create(method, echoClient(), url);
    }

    /**
     * Only for JSON-labelled replies; a text/plain reply comes back as a DefaultResponse and the
     * cast would fail.
     */
    private JSONObject echoed(RequestBuilder request) throws Throwable {
        return ((ScalarResponse) request.makeRequest()).getJsonObject();
    }

    @Test
    public void requestsCarryHeadersParamsAndEachKindOfBody() throws Throwable {
        // The French default holds only while the builder is created and is restored at once, so
        // it cannot leak into the rest of this test or into others.
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE); // the Date header stays an English HTTP date
        RequestBuilder post = request(RequestBuilder.POST, configured, "echo");
        Locale.setDefault(deviceLocale);
        post.addHeader("X-Custom", "yes");
        // Form encoding is expected: the space becomes "+" and "&" becomes "%26", giving
        // a+b=1%262; the checks use contains, leaving the order of pairs open.
        post.addParam("a b", "1&2");
        post.addParams(Collections.singletonMap("c", "3"));
        post.setRequestData("{\"n\":1}");
        JSONObject echo = echoed(post);
        assertEquals("POST", echo.getString("method"));
        assertEquals("yes", echo.getString("custom"));
        assertTrue(echo.getString("query"), echo.getString("query").contains("a+b=1%262"));
        assertTrue(echo.getString("query"), echo.getString("query").contains("c=3"));
        assertEquals("{\"n\":1}", echo.getString("body"));
        assertEquals(RequestBuilder.APPLICATION_JSON, echo.getString("type"));
        // Throws ParseException, failing the test, unless the Date header uses English day and
        // month names in this form.
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).parse(echo.getString("date"));

        RequestBuilder put = request(RequestBuilder.PUT, configured, "echo");
        put.setRequestData(new JSONObject().put("k", "v"));
        assertEquals("{\"k\":\"v\"}", echoed(put).getString("body"));

        RequestBuilder bytes = request(RequestBuilder.POST, configured, "echo");
        // Decoding the echo back through ISO-8859-1 recovers the exact three bytes.
        bytes.setRequestData(new ByteArrayContent(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 3));
        echo = echoed(bytes);
        assertArrayEquals(new byte[] { 1, 2, 3 }, echo.getString("body").getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("application/octet-stream", echo.getString("type"));

        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));
        RequestBuilder upload = request(RequestBuilder.PUT, configured, "echo");
        // The header must hold the bare MIME type, without the ISO-8859-1 charset that
        // ContentType.TEXT_PLAIN also carries.
        upload.setRequestData(new FileContent(new FileBody(file, ContentType.TEXT_PLAIN)));
        echo = echoed(upload);
        assertEquals("file text", echo.getString("body"));
        assertEquals("text/plain", echo.getString("type"));

        RequestBuilder multipart = request(RequestBuilder.POST, configured, "echo");
        multipart.setRequestData(new Multipart(new StringBody("part text", ContentType.TEXT_PLAIN)));
        echo = echoed(multipart);
        String body = echo.getString("body");
        assertTrue(body, body.contains("name=\"data\"") && body.contains("part text"));
        String type = echo.getString("type");
        assertTrue(type, type.startsWith("multipart/form-data; boundary="));
        // The boundary is what follows the first '=' of the content type: for
        // "multipart/form-data; boundary=XYZ" the body must open with "--XYZ" and CRLF.
        assertTrue(body.startsWith("--" + type.substring(type.indexOf('=') + 1) + "\r\n"));

        assertEquals("GET", echoed(request(RequestBuilder.GET, configured, "echo")).getString("method"));
        assertEquals("DELETE", echoed(request(RequestBuilder.DELETE, configured, "echo")).getString("method"));
        assertEquals(200, request(RequestBuilder.HEAD, configured, "echo").makeRequest().getStatusCode());
    }

    @Test
    public void redirectsAreFollowedUnlessTurnedOff() throws Throwable {
        // With following turned off the 302 itself comes back; the default call follows it to the
        // echo, which reports a GET.
        assertEquals(302, request(RequestBuilder.GET, configured, "moved").makeRequest(false).getStatusCode());
        assertEquals("GET", echoed(request(RequestBuilder.GET, configured, "moved")).getString("method"));
    }

    /**
     * Credentials, device information and API version go only to the BASE_URL host. Elsewhere they
     * are dropped, even an Authorization header added by hand, while a custom header passes.
     */
    @Test
    public void authAndDeviceHeadersGoOnlyToTheConfiguredHost() throws Throwable {
        JSONObject echo = echoed(request(RequestBuilder.GET, configured, "echo")); // a gzipped reply, inflated
        assertEquals("Basic a2lkMTpzZWNyZXQx", echo.getString("auth")); // kid1:secret1
        assertEquals(DeviceInfo.getBralelioDeviceInfoHeader(RuntimeEnvironment.getApplication()), echo.getString("device"));
        assertEquals("1", echo.getString("version"));

        RequestBuilder away = request(RequestBuilder.GET, other, "echo");
        away.addHeader("Authorization", "Basic a2lkMTpzZWNyZXQx");
        away.addHeader("X-Custom", "kept");
        echo = echoed(away);
        assertFalse(echo.has("auth"));
        assertFalse(echo.has("device"));
        assertFalse(echo.has("version"));
        assertEquals("kept", echo.getString("custom"));
    }

    @Test
    public void jsonRepliesAreScalarOthersDefault() throws Throwable {
        // A text/plain reply becomes a DefaultResponse whose error text is the inflated body
        // unchanged, newline included.
        Response text = request(RequestBuilder.GET, configured, "text").makeRequest();
        assertTrue(text instanceof DefaultResponse);
        assertEquals("plain\nwords", text.getErrorText());

        // JSON-labelled replies come back as ScalarResponse, readable as a number, an array, raw
        // text or a pretty-printed object.
        ScalarResponse number = (ScalarResponse) request(RequestBuilder.GET, configured, "number").makeRequest();
        assertEquals(Integer.valueOf(42), number.getInteger());
        assertEquals(2, ((ScalarResponse) request(RequestBuilder.GET, configured, "list").makeRequest()).getJsonArray().length());
        assertEquals("[1,2]", ((ScalarResponse) request(RequestBuilder.GET, configured, "list").makeRequest()).getText());
        assertEquals(1, ((ScalarResponse) request(RequestBuilder.GET, configured, "pretty").makeRequest()).getJsonObject().getInt("a"));
        // The "bad" reply is labelled JSON but malformed, and must end in a BralelioException with
        // this message prefix.
        try {
            ((ScalarResponse) request(RequestBuilder.GET, configured, "bad").makeRequest()).getJsonObject();
            fail("bad json");
        } catch (BralelioException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("bad json response"));
        }
    }

    @Test
    public void deviceInfo() {
        String header = DeviceInfo.getBralelioDeviceInfoHeader(RuntimeEnvironment.getApplication());
        String udid = DeviceInfo.getDeviceUDID(RuntimeEnvironment.getApplication());
        assertTrue(header, header.matches("\\S+/\\S+ Android \\S+ \\S+") && header.endsWith(" " + udid));
        String[] properties = DeviceInfo.getDeviceProperties(RuntimeEnvironment.getApplication());
        // The first property is the package name's last dotted part, "app" for "com.example.app",
        // the eighth is "Android" and the last is the UDID.
        assertEquals(10, properties.length);
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(packageName.substring(packageName.lastIndexOf('.') + 1), properties[0]);
        assertEquals("Android", properties[7]);
        assertEquals(udid, properties[9]);
    }
}
