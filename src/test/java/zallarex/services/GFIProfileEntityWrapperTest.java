/*
 * Checks GFIProfileEntityWrapper lookups against a copy of the profiles.xml test resource: by
 * login, by mnemonic, ProfileNotFoundException for unknown keys, and reloading. The copy in a
 * temporary folder is edited during the test. After that, a lookup with false still returns the
 * earlier trader number, while a lookup with true returns the new one.
 */
package zallarex.services;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zallarex.cache.GFICacheManager;
import zallarex.entities.GFIAresUserProfileEntity;
import zallarex.entities.GFITraderIdsEntity;
import zallarex.orbixweb.profileservice.RequestProfilePackage.ProfileNotFoundException;

public class GFIProfileEntityWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void lookUpsCacheAndRefresh() throws Exception {
        File data = tmp.newFile("profiles.xml");
        try (InputStream in = getClass().getResourceAsStream("profiles.xml")) {
            // REPLACE_EXISTING is needed because newFile has already created the empty target, and
            // Files.copy would otherwise fail.
            Files.copy(in, data.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Properties p = new Properties();
        p.setProperty("PROFILE.source", data.getPath());
        GFIProfileEntityWrapper w = GFIProfileEntityWrapper.getProfileWrapper();
        // initialize gets PROFILE.source as a plain path and runs on the shared instance returned
        // by getProfileWrapper.
        w.initialize(p, new GFICacheManager());

        assertEquals("T300", traderNum(w.getAresProfileByLogin("alee", false)));
        // Two profiles share the FX mnemonic.
        assertEquals(2, w.getAresProfileByMnemonic("FX", false).length);
        for (String[] unknown : new String[][] {{"login", "nobody"}, {"mnemonic", "NOPE"}}) {
            try {
                // The unknown login goes through the one-argument lookup.
                if (unknown[0].equals("login")) w.getAresProfileByLogin(unknown[1]);
                else w.getAresProfileByMnemonic(unknown[1], false);
                fail("no ProfileNotFoundException for " + unknown[1]);
            } catch (ProfileNotFoundException expected) {
            }
        }

        String xml = new String(Files.readAllBytes(data.toPath()), "UTF-8");
        // Only the file changes: T300 becomes T301.
        Files.write(data.toPath(), xml.replace("T300", "T301").getBytes("UTF-8"));
        // false keeps the cached profile, and true reads the file again.
        assertEquals("T300", traderNum(w.getAresProfileByLogin("alee", false)));
        assertEquals("T301", traderNum(w.getAresProfileByLogin("alee", true)));
    }

    private static String traderNum(GFIAresUserProfileEntity[] profiles) {
        assertEquals(1, profiles.length);
        // The trader number of the single profile's first trader id.
        return ((GFITraderIdsEntity) profiles[0].getTraderIdsList().get(0)).getTraderNum();
    }
}
