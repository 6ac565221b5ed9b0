package zallarex.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client of the configuration server. The configuration XML names the server's location
 * (&lt;location&gt;, resolved against the XML's own URL) and a cache folder (&lt;cache-dir&gt;). The
 * properties of an alias are read from &lt;location&gt;/&lt;alias&gt;.properties; each answer is copied
 * into the cache folder, and the copy answers when the location cannot be read.
 */
public class GFIConfiguration {
    private final URL location;
    private final File cacheDir;

    private GFIConfiguration(URL location, File cacheDir) {
        this.location = location;
        this.cacheDir = cacheDir;
    }

    /**
     * Reads the configuration XML at <code>url</code>.
     */
    public static GFIConfiguration getInstance(URL url) throws Exception {
        InputStream in = url.openStream();
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            String location = text(doc, "location");
            String cacheDir = text(doc, "cache-dir");
            if (location == null || cacheDir == null)
                throw new IOException(url + " names no <location> or no <cache-dir>");
            if (!location.endsWith("/"))
                location += "/";
            return new GFIConfiguration(new URL(url, location), new File(cacheDir));
        } finally {
            in.close();
        }
    }

    private static String text(Document doc, String element) {
        NodeList nodes = doc.getElementsByTagName(element);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /**
     * Returns the properties of <code>alias</code>, or null when neither the configuration server
     * nor the cache has them.
     */
    public Properties getProperties(String alias) throws IOException {
        String name = alias + ".properties";
        File cached = new File(cacheDir, name);
        Properties props = new Properties();
        InputStream in;
        boolean fromServer = true;
        try {
            in = new URL(location, name).openStream();
        } catch (IOException e) {
            if (!cached.isFile())
                return null;
            in = new FileInputStream(cached);
            fromServer = false;
        }
        try {
            props.load(in);
        } finally {
            in.close();
        }
        if (fromServer) {
            cacheDir.mkdirs();
            OutputStream out = new FileOutputStream(cached);
            try {
                props.store(out, alias);
            } finally {
                out.close();
            }
        }
        return props;
    }
}
