/*
 * Implements the older com.sun.net.ssl X509TrustManager by handing every trust decision to the
 * platform's default X509 trust manager, which each instance loads once when it is created.
 */
package zallarex.desktop.client;

import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactory;
import com.sun.net.ssl.X509TrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class GFIX509TrustManager implements X509TrustManager
{
    /**
     * Loaded during construction, so a failure to find a default manager surfaces as an
     * IllegalStateException from the constructor.
     */
    private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

    private static X509TrustManager loadDefaultTrustManager()
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            TrustManager[] managers = tmf.getTrustManagers();
            // Returns the first X509 manager in the array; the others are ignored.
            for (int i = 0; i < managers.length; i++)
            {
                if (managers[i] instanceof X509TrustManager)
                {
                    return (X509TrustManager) managers[i];
                }
            }
        }
        catch (GeneralSecurityException e)
        {
            // Only the exception's text is kept in the unchecked exception, not the exception
            // itself.
            throw new IllegalStateException(e.toString());
        }
        throw new IllegalStateException("No default X509TrustManager available");
    }

    public boolean isClientTrusted(X509Certificate[] cert)
    {
        // Both trust checks return exactly what the default manager decides for the given chain.
        return defaultTrustManager.isClientTrusted(cert);
    }

    public boolean isServerTrusted(X509Certificate[] cert)
    {
        return defaultTrustManager.isServerTrusted(cert);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return defaultTrustManager.getAcceptedIssuers();
    }

}
