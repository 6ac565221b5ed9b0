/* Stand-in for com.sun.net.ssl.HttpsURLConnection (JSSE 1.0, gone from the JDK): the default
 * socket factory is handed on to javax.net.ssl.HttpsURLConnection, whose connections the JDK's
 * https handler makes. */
package com.sun.net.ssl;

import javax.net.ssl.SSLSocketFactory;

public abstract class HttpsURLConnection {
    private HttpsURLConnection() {
    }

    public static void setDefaultSSLSocketFactory(SSLSocketFactory factory) {
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(factory);
    }
}
