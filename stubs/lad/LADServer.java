/* Stand-in for the LAD directory server that zallarex.lamlclnt.LAMLClient asks over HTTP: answers CON, XPS, CKU,
 * LUG, CUG, GUB and SFU from a plain user file (see src/main/resources/lad/users.txt) in the XML the client reads. */
package lad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LADServer {

    /** One directory entry: SOE id, RITS id, mail, status, password, groups. */
    static final class Entry {
        String uid, ritsid, mail, status, pwd;
        List<String> groups;
    }

    private final List<Entry> users = new ArrayList<>();
    /** session token -> {uid, app} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public LADServer(InputStream data) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f.length < 5) {
                throw new IOException("bad user line: " + line);
            }
            Entry e = new Entry();
            e.uid = f[0];
            e.ritsid = f[1];
            e.mail = f[2];
            e.status = f[3];
            e.pwd = f[4];
            e.groups = f.length > 5 ? Arrays.asList(f[5].split(",")) : new ArrayList<>();
            users.add(e);
        }
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port). */
    public HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String cmd = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        StringBuilder body = new StringBuilder();
        String fault = answer(cmd, q, body);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><laml>"
            + (fault == null ? el("status", "OK") + body : el("status", "FAILED") + el("reason", fault)) + "</laml>";
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Does one command; appends the data elements to body and returns null, or returns the reason it failed. */
    String answer(String cmd, Map<String, String> q, StringBuilder body) {
        String app = q.get("app");
        if (app == null) {
            return "Missing parameter app";
        }
        switch (cmd) {
            case "CON": {
                String fault = checkLogin(q);
                if (fault != null) {
                    return fault;
                }
                byte[] b = new byte[16];
                random.nextBytes(b);
                StringBuilder token = new StringBuilder();
                for (byte x : b) {
                    token.append(String.format("%02x", x));
                }
                sessions.put(token.toString(), new String[] {q.get("uid"), app});
                body.append(el("session", token.toString()));
                return null;
            }
            case "XPS": {
                String fault = checkLogin(q);
                if (fault != null) {
                    return fault;
                }
                boolean ended = sessions.values().removeIf(s -> s[0].equals(q.get("uid")) && s[1].equals(app));
                return ended ? null : "No open session for " + q.get("uid") + " in " + app;
            }
            case "CKU": {
                String fault = checkLogin(q);
                if (fault != null) {
                    return fault;
                }
                String[] s = sessions.get(app);
                return s != null && s[0].equals(q.get("uid")) ? null : "Session unknown or ended";
            }
            default:
                break;
        }
        if (!sessions.containsKey(app)) {
            return "Session unknown or ended";
        }
        switch (cmd) {
            case "LUG":
            case "CUG": {
                String grp = q.get("grp");
                List<String> members = new ArrayList<>();
                for (Entry e : users) {
                    if (e.groups.contains(grp)) {
                        members.add(e.uid);
                    }
                }
                if (members.isEmpty()) {
                    return "No such group: " + grp;
                }
                if (cmd.equals("CUG")) {
                    body.append(el("count", String.valueOf(members.size())));
                } else {
                    for (String m : members) {
                        body.append(el("uid", m));
                    }
                }
                return null;
            }
            case "GUB":
            case "SFU": {
                Entry e = q.containsKey("uid") ? find(q.get("uid"), false) : find(q.get("ritsid"), true);
                if (e == null) {
                    return "No such user";
                }
                if (cmd.equals("GUB")) {
                    for (String g : e.groups) {
                        body.append(el("group", g));
                    }
                } else {
                    body.append(el("uid", e.uid)).append(el("ritsid", e.ritsid))
                        .append(el("mail", e.mail)).append(el("userstatus", e.status));
                }
                return null;
            }
            default:
                return "Unknown command " + cmd;
        }
    }

    private String checkLogin(Map<String, String> q) {
        Entry e = find(q.get("uid"), false);
        if (e == null) {
            return "Unknown user " + q.get("uid");
        }
        return e.pwd.equals(q.get("pwd")) ? null : "Invalid password for " + e.uid;
    }

    private Entry find(String id, boolean byRits) {
        for (Entry e : users) {
            if ((byRits ? e.ritsid : e.uid).equals(id)) {
                return e;
            }
        }
        return null;
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    /** lad.LADServer [port [user file]]: the user file defaults to lad/users.txt on the class path. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7070;
        HttpServer http;
        try (InputStream data = args.length > 1 ? Files.newInputStream(Paths.get(args[1]))
                : LADServer.class.getResourceAsStream("/lad/users.txt")) {
            http = new LADServer(data).start(port);
        }
        System.out.println("LAD stand-in at http://127.0.0.1:" + http.getAddress().getPort());
    }
}
