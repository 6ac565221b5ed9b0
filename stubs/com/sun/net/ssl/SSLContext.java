/* Stand-in for com.sun.net.ssl.SSLContext (JSSE 1.0, gone from the JDK): hands on to
 * javax.net.ssl.SSLContext, turning the old boolean trust managers into javax.net.ssl ones. */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
    private final javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        javax.net.ssl.TrustManager[] tms = null;
        if (trustManagers != null) {
            tms = new javax.net.ssl.TrustManager[trustManagers.length];
            for (int i = 0; i < trustManagers.length; i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    tms[i] = new New((X509TrustManager) trustManagers[i]);
                } else {
                    tms[i] = new javax.net.ssl.TrustManager() { };
                }
            }
        }
        context.init(keyManagers, tms, random);
    }

    public SSLSocketFactory getSocketFactory() {
        return context.getSocketFactory();
    }

    /** An old boolean trust manager seen through javax.net.ssl.X509TrustManager. */
    static class New implements javax.net.ssl.X509TrustManager {
        private final X509TrustManager tm;

        New(X509TrustManager tm) {
            this.tm = tm;
        }

        /**
         * The authType argument is ignored, so the wrapped boolean trust manager judges the chain
         * alone, even though a javax.net.ssl.X509TrustManager is handed the key-exchange auth type
         * for its checks.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (!tm.isClientTrusted(chain)) {
                throw new CertificateException("Untrusted client certificate chain");
            }
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (!tm.isServerTrusted(chain)) {
                throw new CertificateException("Untrusted server certificate chain");
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return tm.getAcceptedIssuers();
        }
    }
}
