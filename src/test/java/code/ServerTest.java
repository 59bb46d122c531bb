/*
 * Tests the running server end to end. One server is started on a free port for the whole class,
 * and an HttpClient trusts the same keystore. Each test sends real requests through the send
 * helpers and checks status, body and content type. All tests share the server's state, and JUnit
 * does not fix their order. The antifurto tests that depend on stato or allarme therefore begin
 * with GET /antifurto, which is expected to return fixed values and reset both flags.
 */
package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.time.Duration;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {
    private static HttpsServer server;
    private static SSLContext sslContext;
    private static HttpClient client;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the system pick a free port, so the tests never clash with a server already
        // running on 8443; send reads the real port back.
        server = Server.start(0);
        // trust the committed self-signed certificate
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = Server.class.getResourceAsStream("/keystore.p12")) {
            keyStore.load(is, Server.KEYSTORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        sslContext = SSLContext.getInstance("TLS");
        // There are no key managers because the client presents no certificate of its own.
        sslContext.init(null, tmf.getTrustManagers(), null);
        client = HttpClient.newBuilder().sslContext(sslContext).build();
    }

    @AfterAll
    static void stop() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Sends any HTTP verb to the live port. A null body becomes noBody for GET and DELETE, and any
     * other body is sent as a string. The 10-second timeout makes a stalled handler fail the test
     * instead of hanging the build.
     */
    private static <T> HttpResponse<T> send(String method, String path, String body, HttpResponse.BodyHandler<T> handler) throws Exception {
        URI uri = URI.create("https://localhost:" + server.getAddress().getPort() + path);
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body);
        return client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(10)).method(method, publisher).build(), handler);
    }

    /**
     * Covers the common case of a text response body.
     */
    private static HttpResponse<String> send(String method, String path, String body) throws Exception {
        return send(method, path, body, HttpResponse.BodyHandlers.ofString());
    }

    private static String contentType(HttpResponse<?> response) {
        // The lookup ignores header case; a missing header becomes an empty string, so
        // assertEquals reports a mismatch instead of throwing.
        return response.headers().firstValue("content-type").orElse("");
    }

    /**
     * The status is checked before the body, so a wrong status is reported even when the body also
     * differs.
     */
    private static void assertAnswer(int status, String body, HttpResponse<String> response) {
        assertEquals(status, response.statusCode());
        assertEquals(body, response.body());
    }

    @Test
    void keyCloakReadsTheShippedConfiguration() throws Exception {
        KeyCloak kcs = new KeyCloak("./../../webapp/public/keycloak.json", "./../../webapp/public/conf/urls.json");
        assertEquals("localhost:8180", kcs.authServer());
        assertEquals("/realms/casa/protocol/openid-connect/auth?client_id=home-server&response_type=code", kcs.codeRQ());
        assertEquals("/realms/casa/protocol/openid-connect/token", kcs.tokenRQ());
        assertEquals("grant_type=authorization_code&client_id=home-server", kcs.extraBody());
    }

    @Test
    void faviconIsMissingWhileAnotherConnectionIsIdle() throws Exception {
        // like a browser's preconnect: the handshake done, no request sent
        try (SSLSocket idle = (SSLSocket) sslContext.getSocketFactory().createSocket("localhost", server.getAddress().getPort())) {
            // startHandshake forces the handshake now rather than on the first write, so a server
            // thread is really left waiting to read a request.
            idle.startHandshake();
            assertAnswer(404, "{\"message\":\"Page not found!\"}", send("GET", "/favicon.ico", null));
        }
    }

    @Test
    void loginPagesAreFilledFromTheConfiguration() throws Exception {
        HttpResponse<String> login = send("GET", "/", null);
        assertEquals(200, login.statusCode());
        assertTrue(login.body().contains("https://localhost:8180/realms/casa/protocol/openid-connect/auth?client_id=home-server"));
        assertTrue(login.body().contains("redirect_uri=https://localhost:8443/secured\""));
        // No HTML comment may remain in the page that is served.
        assertFalse(login.body().contains("<!--"));
        HttpResponse<String> back = send("GET", "/secured", null);
        assertEquals(200, back.statusCode());
        // /secured has no longer context, so the handler on / answers it and names the realm and
        // auth server.
        assertTrue(back.body().contains("realm casa su localhost:8180"));
        assertAnswer(400, "Invalid URI", send("GET", "/secured?code=1", null));
        // The handler on / accepts only GET; other verbs get the JSON 405 message.
        assertAnswer(405, "{\"message\":\"Method not allowed!\"}", send("POST", "/", ""));
    }

    @Test
    void homePageDropsItsComments() throws Exception {
        HttpResponse<String> home = send("GET", "/secured/home", null);
        assertEquals("text/html", contentType(home));
        // The page must point at the module script served by the js context tested below.
        assertTrue(home.body().contains("<script type=\"module\" src=\"/secured/home/js/app.js\"></script>"));
        assertFalse(home.body().contains("<!--"));
    }

    @Test
    void resourcesComeWithTheirTypesAndWithoutComments() throws Exception {
        HttpResponse<String> js = send("GET", "/secured/home/js/app.js", null);
        // The content type depends on the context folder: js gives text/javascript, css gives
        // text/css and conf gives text/plain.
        assertEquals("text/javascript", contentType(js));
        assertTrue(js.body().startsWith("async function leggi(url) {\n"));
        HttpResponse<String> css = send("GET", "/secured/home/css/style.css", null);
        assertEquals("text/css", contentType(css));
        assertTrue(css.body().startsWith("body {\n"));
        assertTrue(css.body().contains("margin: 2em; /* spazio attorno alla pagina */\n}\n/* logo */ img {\nwidth: 64px;\n}\nh2 {"));
        HttpResponse<String> conf = send("GET", "/secured/home/conf/urls.json", null);
        assertEquals("text/plain", contentType(conf));
        assertTrue(conf.body().contains("\"redirect_uri\": \"https://localhost:8443/secured\""));
        assertAnswer(200, "class Manca{}\nexport default Manca", send("GET", "/secured/home/js/manca.js", null));
        assertAnswer(200, "class Pom{}\nexport default Pom", send("GET", "/secured/home/js/../../../pom.xml", null));
    }

    @Test
    void imagesArePngOrMissing() throws Exception {
        // A byte-array handler is used because PNG data is not text.
        HttpResponse<byte[]> logo = send("GET", "/secured/home/images/logo.png", null, HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("image/png", contentType(logo));
        // ImageIO.read returns null when no reader can decode the bytes, so this checks that the
        // body is a real image.
        assertNotNull(ImageIO.read(new ByteArrayInputStream(logo.body())));
        assertEquals(404, send("GET", "/secured/home/images/manca.png", null).statusCode());
    }

    @Test
    void antifurtoStoresItsStateAndTheOverviewResetsIt() throws Exception {
        // The overview reports stato true and allarme false together with the fixed levels and
        // sensors.
        assertAnswer(200, "{\"stato\":true,\"soglia\":43,\"attenzione\":21,\"allarme\":false,\"sensori\":[{\"in0\":8},{\"in2\":3}]}", send("GET", "/antifurto", null));
        // A string where a boolean is expected is rejected with 400.
        assertEquals(400, send("PUT", "/antifurto/stato", "{\"stato\":\"no\"}").statusCode());
        // The reply echoes the new value, and the following GET shows that it was stored.
        assertAnswer(200, "{\"antifurto\":\"ok\",\"stato\":false}", send("PUT", "/antifurto/stato", "{\"stato\":false}"));
        assertAnswer(200, "{\"stato\":false}", send("GET", "/antifurto/stato", null));
        send("GET", "/antifurto", null);
        // The GET /antifurto just before this has set stato back to true.
        assertAnswer(200, "{\"stato\":true}", send("GET", "/antifurto/stato", null));
    }

    @Test
    void alarmNeedsTheAntifurtoOn() throws Exception {
        send("GET", "/antifurto", null);
        // The alarm can be switched on only while stato is true, which the overview GET before
        // this guarantees.
        assertAnswer(200, "{\"allarme\":\"ok\",\"stato\":true}", send("PUT", "/antifurto/allarme", "{\"stato\":true}"));
        assertAnswer(200, "{\"stato\":true}", send("GET", "/antifurto/allarme", null));
        // stato cannot be switched off while the alarm is on: the request gets 400 and the next
        // GET still shows true.
        assertEquals(400, send("PUT", "/antifurto/stato", "{\"stato\":false}").statusCode());
        assertAnswer(200, "{\"stato\":true}", send("GET", "/antifurto/stato", null));
        send("GET", "/antifurto", null);
        // The overview also clears the alarm.
        assertAnswer(200, "{\"stato\":false}", send("GET", "/antifurto/allarme", null));
        send("PUT", "/antifurto/stato", "{\"stato\":false}");
        // With stato false, switching the alarm on is refused and allarme stays false.
        assertEquals(400, send("PUT", "/antifurto/allarme", "{\"stato\":true}").statusCode());
        assertAnswer(200, "{\"stato\":false}", send("GET", "/antifurto/allarme", null));
    }

    @Test
    void antifurtoLevelsAndErrors() throws Exception {
        // A space after the colon is accepted, and the reply is written back without it.
        assertAnswer(200, "{\"attenzione\":7}", send("PUT", "/antifurto/attenzione", "{\"attenzione\": 7}"));
        assertEquals(400, send("PUT", "/antifurto/attenzione", "{\"attenzione\":\"alta\"}").statusCode());
        // soglia answers with a confirmation message rather than echoing the value.
        assertAnswer(200, "{\"dati\":\"soglia aggiornata\"}", send("PUT", "/antifurto/soglia", "{\"soglia\":50}"));
        // A body that is not JSON gets the generic error message, while a JSON body with the wrong
        // key only needs to give 400.
        assertAnswer(400, "{\"message\":\"Errors in the request!\"}", send("PUT", "/antifurto/stato", "acceso"));
        assertEquals(400, send("PUT", "/antifurto/allarme", "{\"acceso\":true}").statusCode());
        assertAnswer(405, "{\"message\":\"Method not allowed!\"}", send("POST", "/antifurto", "{}"));
        // A subpath the handler does not know gives the JSON 404 message.
        assertAnswer(404, "{\"message\":\"Page not found!\"}", send("GET", "/antifurto/porta", null));
    }

    @Test
    void luci() throws Exception {
        // Each light carries its place, state and its in and out names.
        assertAnswer(200, "[{\"luogo\":\"ingresso\",\"stato\":true,\"in\":\"in2\",\"out\":\"out2\"},{\"luogo\":\"cucina\",\"stato\":false,\"in\":\"in3\",\"out\":\"out3\"}]", send("GET", "/luci", null));
        // POST echoes the luogo it received, and a body without luogo is refused.
        assertAnswer(200, "{\"luogo\":\"bagno\"}", send("POST", "/luci", "{\"luogo\": \"bagno\"}"));
        assertEquals(400, send("POST", "/luci", "{\"stato\":true}").statusCode());
        // Switching a light needs both luogo and stato; without luogo the request gets 400.
        assertAnswer(200, "{\"luce\":\"ok\",\"stato\":true}", send("PUT", "/luci/stato", "{\"luogo\":\"cucina\",\"stato\":true}"));
        assertEquals(400, send("PUT", "/luci/stato", "{\"stato\":true}").statusCode());
        // /luci does not accept DELETE.
        assertEquals(405, send("DELETE", "/luci", null).statusCode());
    }
}
