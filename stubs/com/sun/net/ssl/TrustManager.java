/* Stand-in for com.sun.net.ssl.TrustManager (JSSE 1.0, gone from the JDK): the marker type the
 * code passes to SSLContext.init. */
package com.sun.net.ssl;

public interface TrustManager {
}
