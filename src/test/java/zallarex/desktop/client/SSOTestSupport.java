package zallarex.desktop.client;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;

import webdti.WebDTIServer;

/** Starts the two stand-ins for the SSO tests and drives the login windows. */
class SSOTestSupport {
    static final File ROOT = new File(System.getProperty("user.dir")).getParentFile(); // surefire runs in target/

    /** The webDTI stand-in in this JVM; the agent finds it through the system-property provider. */
    static void startWebDTI() throws Exception {
        File ks = new File(ROOT, "target/webdti");
        assertTrue(new ProcessBuilder("sh", "stubs/webdti/make-keystores.sh", ks.getPath())
                .directory(ROOT).inheritIO().start().waitFor() == 0);
        int port = WebDTIServer.start(0, new File(ks, "webdti-server.p12").getPath(), "changeit".toCharArray())
                .getAddress().getPort();
        System.setProperty("primary.authentication.host", "127.0.0.1");
        System.setProperty("primary.authentication.port", String.valueOf(port));
        System.setProperty("javax.net.ssl.trustStore", new File(ks, "webdti-trust.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("gfidti.environment", "dev"); // the credential file is security_dev.txt
        newHome();
    }

    /** A fresh, empty credential folder (gfidti.home); the credential file in it. */
    static File newHome() throws Exception {
        File home = Files.createTempDirectory("gfidti").toFile();
        System.setProperty("gfidti.home", home.getPath());
        return new File(home, "security_dev.txt");
    }

    static void assumeDisplay() {
        Assume.assumeTrue("no display", "true".equals(System.getenv("CI")) || !GraphicsEnvironment.isHeadless());
    }

    static <T> T waitFor(Callable<T> what) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            T t = what.call();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
        }
        throw new AssertionError("timed out");
    }

    /** The showing window of the given class. */
    static <W extends Window> W window(Class<W> type) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) return type.cast(w);
            return null;
        });
    }

    static AbstractButton button(Container c, String text) {
        for (int i = 0; ; i++) {
            AbstractButton b = find(c, AbstractButton.class, i);
            if (b == null || text.equals(b.getText())) return b;
        }
    }

    /** The components of a type inside a window, in layout order. */
    static <C extends Component> C find(Container c, Class<C> type, int index) {
        int[] n = {index};
        return type.cast(find(c, type, n));
    }

    private static Component find(Container c, Class<?> type, int[] n) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && n[0]-- == 0) return k;
            if (k instanceof Container) {
                Component f = find((Container) k, type, n);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Clicks a button without waiting for its handler (which may open a modal dialog). */
    static void click(AbstractButton b) {
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Clicks a button once it is enabled. */
    static void press(AbstractButton b) throws Exception {
        waitFor(b::isEnabled);
        click(b);
    }

    /** Waits for a message dialog, closes it and returns its message. */
    static String dialog() throws Exception {
        JDialog d = window(JDialog.class);
        JOptionPane pane = find(d, JOptionPane.class, 0);
        onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !d.isShowing());
        return String.valueOf(pane.getMessage());
    }
}
