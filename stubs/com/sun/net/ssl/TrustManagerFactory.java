/* Stand-in for com.sun.net.ssl.TrustManagerFactory (JSSE 1.0, gone from the JDK): hands on to
 * javax.net.ssl.TrustManagerFactory and offers its X509 trust managers in the old form. */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class TrustManagerFactory {
    private final javax.net.ssl.TrustManagerFactory factory;

    private TrustManagerFactory(javax.net.ssl.TrustManagerFactory factory) {
        this.factory = factory;
    }

    public static String getDefaultAlgorithm() {
        return javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm();
    }

    public static TrustManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new TrustManagerFactory(javax.net.ssl.TrustManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore keyStore) throws KeyStoreException {
        factory.init(keyStore);
    }

    public TrustManager[] getTrustManagers() {
        javax.net.ssl.TrustManager[] managers = factory.getTrustManagers();
        TrustManager[] result = new TrustManager[managers.length];
        for (int i = 0; i < managers.length; i++) {
            if (managers[i] instanceof javax.net.ssl.X509TrustManager) {
                result[i] = new Old((javax.net.ssl.X509TrustManager) managers[i]);
            } else {
                result[i] = new TrustManager() { };
            }
        }
        return result;
    }

    /** A javax.net.ssl.X509TrustManager seen through the old boolean interface. */
    static class Old implements X509TrustManager {
        private final javax.net.ssl.X509TrustManager tm;

        Old(javax.net.ssl.X509TrustManager tm) {
            this.tm = tm;
        }

        public boolean isClientTrusted(X509Certificate[] chain) {
            try {
                // The boolean form carries no auth type, so each check passes the fixed string
                // "UNKNOWN", and any CertificateException from the wrapped manager comes back only
                // as false, without its message.
                tm.checkClientTrusted(chain, "UNKNOWN");
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        public boolean isServerTrusted(X509Certificate[] chain) {
            try {
                tm.checkServerTrusted(chain, "UNKNOWN");
                return true;
            } catch (CertificateException e) {
                return false;
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return tm.getAcceptedIssuers();
        }
    }
}
