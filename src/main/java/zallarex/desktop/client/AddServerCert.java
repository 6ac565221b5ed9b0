package zallarex.desktop.client;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * This class will connect to the provided host and port via SSL and place the
 * digital certificates from the server into the keyStore and return the
 * temporary keyStore file.
 */
public class AddServerCert {
    static Category cat = Category.getInstance(AddServerCert.class.getName());
    static {
        if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            Category.getRoot().setPriority(Priority.DEBUG);
        }
    }


    /**
     * Creates a temporary keyStore file, downloads the digital certificates using
     * the parmas and inserts them into the keyStore file.
     *
     * @param keyStorePasswd the clear text password used to retrieve the keyStore file
     * @param keyStoreAlias the keyStore alias used to add these digital certs into the keyStore
     * @param hostname the name of the host we are using to get the digital certificate from
     * @param port the port number
     *
     * @return the absolute path to the temporary key store.  Return null if there was any problems
     */
    public static String addServerCertToTempKeyStore(String keyStorePasswd, String keyStoreAlias, String hostname, int port) {
        cat.debug("addServerCertToTempKeyStore(): Start");
        String keyStoreFilePath = null;
        boolean successful = false;

        try {
            keyStoreFilePath = File.createTempFile("keyStore", null).getAbsolutePath();
            cat.debug("addServerCertToTempKeyStore(): keyStoreFilePath="+keyStoreFilePath);
            successful = addServerCertToKeyStore(keyStoreFilePath, keyStorePasswd, keyStoreAlias, hostname, port);
        } catch(IOException e) {
            cat.error("addServerCertToTempKeyStore() : Error in Creating the Temporary File", e.fillInStackTrace());
        }

        if(!successful) {
            keyStoreFilePath = null;
        }

        cat.debug("addServerCertToTempKeyStore(): End");
        return keyStoreFilePath;
    }


    /**
     * Retrieves the digital certificates using the provided information and stores them
     * into the keyStore file provided.
     *
     * @param keyStoreFilePath the absolute path to the keyStore file
     * @param keyStorePasswd the password for keyStore used to retrieve this information
     * @param keyStoreAlias the alias of the first digital certificate; the next ones go under
     *        keyStoreAlias1, keyStoreAlias2, ...
     * @param hostname the hostname from where the digital cert. is being retrieved
     * @param port the portname from where the digital cert. is being retrieved
     *
     * @return <code>true</code> if it was successful
     */
    public static boolean addServerCertToKeyStore(String keyStoreFilePath, String keyStorePasswd,
                                                  String keyStoreAlias, String hostname, int port) {
        cat.debug("addServerCertToKeyStore(): Start");

        boolean successful = true;
        cat.debug("addServerCertToKeyStore(): keyStore="+keyStoreFilePath+"|keyStorePasswd=****"+
                  "|keyStoreAlias="+keyStoreAlias+"|hostname="+hostname+"port="+port);

        cat.debug("Before getServerCert");
        X509Certificate[] xc = getServerCert(hostname, port);
        cat.debug("After getServerCert");
        cat.debug("xc="+xc);

        if(xc != null) {
            for(int i=0; i<xc.length; i++) {
                boolean individualSuccessful = addToKeyStore(keyStoreFilePath, keyStorePasswd.toCharArray(), i == 0 ? keyStoreAlias : keyStoreAlias + i, xc[i]);
                cat.debug("xc["+i+"]="+xc[i]+" -> successful added="+individualSuccessful);
                if(!individualSuccessful) {
                    successful = false;
                }
            }
        } else {
            successful = false;
        }

        cat.debug("addServerCertToKeyStore(): successful="+successful);
        cat.debug("addServerCertToKeyStore(): End");
        return successful;
    }


    /**
     * Retrieves the digital certificates from the server located at <code>hostname</code> and
     * using the <code>port</code> number.
     *
     * @param hostname the hostname from where the digital cert. is being retrieved
     * @param port the portname from where the digital cert. is being retrieved
     *
     * @return the digital certs of that server
     */
    public static X509Certificate[] getServerCert(String hostname, int port) {
        X509Certificate[] serverCerts = null;
        SSLSocket socket = null;

        try {
            Security.addProvider(new Provider());
            System.getProperties().put("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");

            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = new GFIX509TrustManager();
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory factory = sc.getSocketFactory();
            socket = (SSLSocket)factory.createSocket(hostname, port);
            cat.debug("Created client socket"+socket);
            // The server's certificate must be issued for hostname, as an https connection checks it
            SSLParameters params = socket.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            socket.setSSLParameters(params);
            socket.startHandshake();
            cat.debug("Created handshake");

            Certificate[] peerCerts = socket.getSession().getPeerCertificates();
            serverCerts = Arrays.copyOf(peerCerts, peerCerts.length, X509Certificate[].class);
            cat.debug("Created getPeerCertificateChain");
            socket.close();

        } catch(Exception e) {
            cat.error("getServerCert(): Exception: "+e.getMessage(), e.fillInStackTrace());
            if(socket != null) {
                try { socket.close(); } catch(IOException ce) {}
            }
        }

        return serverCerts;
    }


    /**
     * Adds the digital certificate to the keyStore.
     *
     * @param keystoreFile keystoreFile Keystore File
     * @param keystorePassword Password to access keystore
     * @param alias Alias to assign to the certificate once added
     * @param cert Certificate object containing certificate return from
     * SSL server
     *
     * @return <code>true</code> on successful write, <code>false</code> otherwise
     */
    public static boolean addToKeyStore(String keystoreFile, char[] keystorePassword, String alias, Certificate cert) {
        try {
            KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            File file = new File(keystoreFile);
            if (file.length() > 0) {
                FileInputStream in = new FileInputStream(file);
                keystore.load(in, keystorePassword);
                in.close();
            } else {
                keystore.load(null, keystorePassword);
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(cert.getEncoded());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            java.security.cert.Certificate certP = null;

            while (bais.available() > 0) {
                certP = cf.generateCertificate(bais);
            }

            keystore.setCertificateEntry(alias, certP);
            FileOutputStream out = new FileOutputStream(keystoreFile);
            keystore.store(out, keystorePassword);
            out.close();
        } catch (Exception e) {
            System.out.println("addToKeyStore(): Exception: "+e.toString()+'\n'+e.getMessage());
            return false;
        }

        return true;
    }


    /**
     * Used to test if the server cert was retrieved correctly
     * @param args -- commandLine arguments
     */
    public static void main(String[] args) {
        System.out.println(AddServerCert.addServerCertToTempKeyStore("changeIt", "keyStoreAlias", "certhost.example", 443));
    }
}
