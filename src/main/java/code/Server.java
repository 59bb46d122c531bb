/*
 * Runs an HTTPS server for the home web app. main reads an optional port and calls start. start
 * loads a PKCS12 key from the classpath into a TLS context, builds a KeyCloak object from two JSON
 * files and registers a handler for each path prefix. It returns the server already running, so
 * callers such as the tests only need its port.
 */
package code;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    // password del keystore autofirmato src/main/resources/keystore.p12
    public static final String KEYSTORE_PASSWORD = "password";

    public static void main(String[] args) throws Exception {
        // A first argument must parse as an int, otherwise parseInt throws; with no argument the
        // port is 8443.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        HttpsServer server = start(port);
        // The port is read back from the server, so the printed URL is correct even when 0 asked
        // for a free port.
        System.out.println("Server avviato su https://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpsServer start(int port) throws Exception {
        KeyCloak kcs = new KeyCloak("./../../webapp/public/keycloak.json", "./../../webapp/public/conf/urls.json");
        kcs.print();

        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream is = Server.class.getResourceAsStream("/keystore.p12")) {
            keyStore.load(is, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are supplied, so the server presents the keystore's certificate; the
        // null trust managers and random source leave the JDK defaults in place.
        sslContext.init(kmf.getKeyManagers(), null, null);

        // A backlog of 0 lets the system choose the queue length.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        // a TLS connection that sends nothing yet (a browser's preconnect) blocks its thread while it is read
        server.setExecutor(Executors.newCachedThreadPool());
        // Contexts match by longest path prefix. So /secured/home/js goes to resources rather than
        // Home, and any path with no longer match, /secured included, falls to the handler on /.
        server.createContext("/", new ObtainToken(kcs));
        server.createContext("/secured/home", new Home());
        Resources resources = new Resources();
        server.createContext("/secured/home/js", resources);
        server.createContext("/secured/home/css", resources);
        server.createContext("/secured/home/conf", resources);
        server.createContext("/secured/home/images", new ImageRes());
        server.createContext("/antifurto", new Antifurto());
        server.createContext("/luci", new Luci());
        server.createContext("/favicon.ico", new MissingPage());
        server.start();
        return server;
    }
}
