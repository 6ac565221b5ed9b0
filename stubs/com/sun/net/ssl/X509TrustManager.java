/* Stand-in for com.sun.net.ssl.X509TrustManager (JSSE 1.0, gone from the JDK): the boolean form
 * of javax.net.ssl.X509TrustManager. */
package com.sun.net.ssl;

import java.security.cert.X509Certificate;

public interface X509TrustManager extends TrustManager {
    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    X509Certificate[] getAcceptedIssuers();
}
