/*
 * Checks how ProfileFetcher.fetch groups user logins by profile group under different settings.
 * Each case writes a security.properties that names the profile XML and adds extra settings, then
 * sets PROFILES_FETCH_PRIMARY_GROUP_ONLY. It loads ProfileFetcher and its dependencies in a fresh
 * URLClassLoader, so static settings read once do not carry over between cases. fetch runs the
 * fetch a given number of times, asserts that each repeat matches the first, renders the map
 * sorted, and can append the group counts of a login's cached profiles.
 */
package zallarex.security.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ProfileFetcher keeps its settings in static fields read once, so each case loads it, with
 * Config and the profile wrapper, in a class loader of its own.
 */
public class ProfileFetcherTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void primaryGroupOnly() throws Exception {
        // Primary groups only: jsmith does not appear under FXO, which comes from his second
        // profile.
        assertEquals("{FX=[alee, js2, jsmith], FXO=[mjones], RATES=[js2, jsmith]}", fetch("", "True", 1));
    }

    @Test
    public void allProfilesGroupsMerged() throws Exception {
        // jsmith is in profiles 1 and 2
        assertEquals("{FX=[alee, js2, jsmith], FXO=[jsmith, mjones], RATES=[js2, jsmith]}", fetch("", "false", 2));
    }

    @Test
    public void mergingLeavesTheCachedProfilesAlone() throws Exception {
        // jsmith's profiles 1 and 2 keep their two groups and one
        assertEquals("{FX=[alee, js2, jsmith], FXO=[jsmith, mjones], RATES=[js2, jsmith]} 2 1",
                     fetch("", "false", 1, "jsmith"));
    }

    @Test
    public void aresModeOnlyListedGroups() throws Exception {
        // FX is no listed group though "FXO,RATES" contains it
        assertEquals("{FXO=[jsmith, mjones], RATES=[js2]}",
                     fetch("isAresServer=true\nprofileGroups=FXO,RATES\n", "True", 1));
    }

    private String fetch(String settings, String primaryOnly, int times) throws Exception {
        return fetch(settings, primaryOnly, times, null);
    }

    /** Fetches, then (with a login) adds the group counts of that login's cached profiles. */
    private String fetch(String settings, String primaryOnly, int times, String login) throws Exception {
        // newFile fails if the file already exists, so fetch can run only once per test;
        // TemporaryFolder gives each test its own folder.
        File props = tmp.newFile("security.properties");
        URL data = getClass().getResource("/zallarex/services/profiles.xml");
        // PROFILE.source is the resource's URL string, followed by the case's own settings lines.
        Files.write(props.toPath(), ("PROFILE.source=" + data + "\n" + settings).getBytes("UTF-8"));
        System.setProperty("local.security.properties", props.getPath());
        System.setProperty("PROFILES_FETCH_PRIMARY_GROUP_ONLY", primaryOnly);
        // Only the code sources of ProfileFetcher, log4j and the XML pull parser are on this path,
        // and the parent is the platform loader, so these classes load afresh rather than from the
        // test's class loader.
        URL[] cp = {
            location(ProfileFetcher.class), location(org.apache.log4j.Category.class),
            location(org.xmlpull.v1.XmlPullParser.class) };
        try (URLClassLoader loader = new URLClassLoader(cp, ClassLoader.getPlatformClassLoader())) {
            Class<?> fetcher = loader.loadClass(ProfileFetcher.class.getName());
            String first = null;
            for (int i = 0; i < times; i++) {
                // fetch is static and is called by reflection because the class belongs to the
                // other loader; the result is sorted so the comparison does not depend on map or
                // list order.
                String got = sorted((Map<?, ?>) fetcher.getMethod("fetch").invoke(null));
                // With times 2, the second fetch must give the same grouping as the first.
                if (first != null) assertEquals(first, got);
                first = got;
            }
            if (login != null) {
                // The wrapper is loaded from the same loader, so it holds the profiles that this
                // loader's fetch cached.
                Class<?> wrapper = loader.loadClass("zallarex.services.GFIProfileEntityWrapper");
                Object[] profiles = (Object[]) wrapper.getMethod("getAresProfileByLogin", String.class)
                        .invoke(wrapper.getMethod("getProfileWrapper").invoke(null), login);
                // Appends each profile's group count, giving for example " 2 1" for jsmith.
                for (Object profile : profiles)
                    first += " " + ((Collection<?>) profile.getClass().getMethod("getUserGroupList").invoke(profile)).size();
            }
            return first;
        } finally {
            // Cleared in finally, so later tests do not read this file or flag.
            System.clearProperty("local.security.properties");
            System.clearProperty("PROFILES_FETCH_PRIMARY_GROUP_ONLY");
        }
    }

    private static URL location(Class<?> c) {
        // The jar or class directory that each class was loaded from.
        return c.getProtectionDomain().getCodeSource().getLocation();
    }

    private static String sorted(Map<?, ?> groups) {
        // TreeMap and TreeSet sort keys and members, giving a stable string such as {FX=[alee,
        // js2, jsmith], ...}.
        TreeMap<Object, Object> m = new TreeMap<>();
        for (Map.Entry<?, ?> e : groups.entrySet())
            m.put(e.getKey(), new TreeSet<Object>((Collection<?>) e.getValue()));
        return m.toString();
    }
}
