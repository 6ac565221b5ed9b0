/* Stand-in for com.sun.net.ssl.internal.www.protocol.https.Handler (the JSSE 1.0 https handler,
 * gone from the JDK). Connections are made by the JDK's own https handler, so they are
 * javax.net.ssl.HttpsURLConnection objects. java.net.URL also finds this class through
 * java.protocol.handler.pkgs=com.sun.net.ssl.internal.www.protocol; there it declines (URL then
 * takes the JDK's handler), so only URLs built with an explicit Handler pass through it. */
package com.sun.net.ssl.internal.www.protocol.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    public Handler() {
        boolean byUrlLookup = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
            .walk(s -> s.anyMatch(f -> f.getDeclaringClass() == URL.class));
        if (byUrlLookup) {
            throw new UnsupportedOperationException("the JDK's https handler serves looked-up URLs");
        }
    }

    protected URLConnection openConnection(URL u) throws IOException {
        return new URL(u.toExternalForm()).openConnection();
    }

    protected URLConnection openConnection(URL u, Proxy p) throws IOException {
        return new URL(u.toExternalForm()).openConnection(p);
    }

    protected int getDefaultPort() {
        return 443;
    }
}
