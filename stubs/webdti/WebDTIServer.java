/* Stand-in for the web authentication server: the webDTI JSPs /webDTI/index.jsp and
 * /webDTI/index_enhanced.jsp over HTTPS, which AuthValidator calls. A JDK com.sun.net.httpserver
 * HTTPS server on 127.0.0.1; each POST is answered through the product's SecurityService with the
 * back end that security.properties configures, in the XML that AuthValidator parses.
 * Run: bin/run webdti.WebDTIServer <port> <key store (PKCS12)> <key store password> */
package webdti;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.SecSvcWarning;
import zallarex.security.secsvc.SecPermission;
import zallarex.security.secsvc.SecurityService;
import zallarex.security.secsvc.SecurityServiceFactory;

public class WebDTIServer {
    static final String INDEX = "/webDTI/index.jsp";
    static final String ENHANCED = "/webDTI/index_enhanced.jsp";
    /** The identity the server signs on to the security service with, as the WebLogic realm does. */
    static final String IDENTITY = System.getProperty("ofx.security.realm.identity", "OpenFXRealm");
    /** The action checked when a request names a resource but no actionId. */
    static final String LAUNCH = "launch";

    public static HttpsServer start(int port, String keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "webDTI");
            t.setDaemon(true);
            return t;
        }));
        server.createContext(INDEX, WebDTIServer::handle);
        server.createContext(ENHANCED, WebDTIServer::handle);
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] reply = new byte[0];
        if ("POST".equals(ex.getRequestMethod())) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(path.equals(ENHANCED), body).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        }
        ex.sendResponseHeaders(path.equals(INDEX) || path.equals(ENHANCED) ? 200 : 404, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The XML reply to one form post. */
    static String answer(boolean enhanced, String form) {
        String user = null, password = null, token = null, action = null;
        boolean keepAlive = false, authorizeOnly = false;
        List<String> resources = new ArrayList<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            switch (name) {
                case "username": user = value; break;
                case "password": password = value; break;
                case "token": token = value; break;
                case "resource": resources.add(value); break;
                case "actionId": action = value; break;
                case "keepsessionalive": keepAlive = "true".equalsIgnoreCase(value); break;
                case "authorizeonly": authorizeOnly = "true".equalsIgnoreCase(value); break;
                default:
            }
        }
        StringBuilder xml = new StringBuilder("<dti>");
        try {
            SecurityService svc = SecurityServiceFactory.getSecurityService();
            svc.login(IDENTITY, null);
            SecSvcWarning warning;
            String credential;
            SecurityServiceFactory.initAuthenticationResults();
            try {
                try {
                    credential = String.valueOf(svc.authenticate(user, password != null ? password : token));
                } catch (Exception e) {
                    SecurityServiceFactory.checkAuthenticationResults();
                    throw new AuthenticationFailed(e.getMessage());
                }
                warning = SecurityServiceFactory.checkAuthenticationResults();
            } finally {
                SecurityServiceFactory.clearAuthenticationResults();
            }
            element(xml, "username", user);
            element(xml, "authenticated", "true");
            if (warning != null)
                element(xml, "warning", warning.getMessage());
            boolean authorized = false;
            SecPermission permission = new SecPermission(action != null ? action : LAUNCH);
            for (String resource : resources) {
                boolean granted = svc.checkPermission(user, resource, permission);
                if (granted || !enhanced)
                    element(xml, "resource", resource);
                authorized |= granted;
            }
            element(xml, "authorized", String.valueOf(authorized));
            element(xml, "token", credential);
            if (enhanced)
                element(xml, resources.isEmpty() ? "authentication_token" : "authorization_token", credential);
            if (keepAlive)
                element(xml, "keepsessionalive", "true");
            if (authorizeOnly)
                element(xml, "authorizeonly", "true");
        } catch (Exception e) {
            xml.setLength("<dti>".length());
            element(xml, "exception", e.getClass().getName());
            element(xml, "exceptionmessage", e.getMessage() == null ? "" : e.getMessage());
        }
        return xml.append("</dti>").toString();
    }

    static void element(StringBuilder xml, String name, String text) {
        xml.append('<').append(name).append('>')
           .append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
           .append("</").append(name).append('>');
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: webdti.WebDTIServer <port> <key store> <key store password>");
            System.exit(2);
        }
        HttpsServer server = start(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
        System.out.println("webDTI stand-in on https://127.0.0.1:" + server.getAddress().getPort());
    }
}
