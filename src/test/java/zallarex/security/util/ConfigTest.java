/*
 * Checks the order in which Config looks for security.properties: the url.security.properties URL,
 * then the local.security.properties file, then the class path. load nulls Config's static mProps
 * by reflection before each read, so earlier properties are not seen, and clear removes both
 * system properties after each test.
 */
package zallarex.security.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Where Config finds security.properties: URL, then file, then the class path. */
public class ConfigTest {

    private static String load() throws Exception {
        Field props = Config.class.getDeclaredField("mProps");
        props.setAccessible(true);
        props.set(null, null);
        return new Config().getString("security.sessionClass");
    }

    private static File file(String sessionClass) throws Exception {
        File f = File.createTempFile("security", ".properties");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        // Each file holds only the key that load reads, so the returned value shows which source
        // won.
        w.write("security.sessionClass=" + sessionClass + "\n");
        w.close();
        return f;
    }

    @After
    public void clear() {
        System.clearProperty("url.security.properties");
        System.clearProperty("local.security.properties");
    }

    @Test
    public void urlThenFileThenClassPath() throws Exception {
        // With neither property set, the class-path file is used, and it names the CitiSafe
        // session class.
        assertEquals("zallarex.security.citisafe.CSAFESession", load());

        System.setProperty("local.security.properties", file("FromFile").getPath());
        assertEquals("FromFile", load());

        System.setProperty("url.security.properties", file("FromUrl").toURI().toURL().toString());
        assertEquals("FromUrl", load());

        // an unreachable URL falls back to the file
        System.setProperty("url.security.properties", "file:/nonexistent/security.properties");
        assertEquals("FromFile", load());
    }
}
