/*
 * Checks that both login windows report an expired password for an account set up as expired on
 * the configured security back end, and that each window then flags that a password change is
 * needed. It needs a display, and the security settings are chosen before the web service starts.
 */
package zallarex.desktop.client;

import static org.junit.Assert.*;
import static zallarex.desktop.client.SSOTestSupport.*;

import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** An expired password (the webDTI stand-in on the SiteMinder back end: carol) asks for a password change. */
public class ChangePasswordTest {
    @BeforeClass
    public static void siteMinder() throws Exception {
        assumeDisplay();
        // Points the security settings at the test resource before startWebDTI runs.
        System.setProperty("url.security.properties", ChangePasswordTest.class.getResource("/siteminder/security.properties").toString());
        startWebDTI();
    }

    @Test
    public void expiredPassword() throws Exception {
        SSOEnhancedLoginWindow.init("APP1", LoginWindowsTest.URL, "dev");
        assertTrue(expired(window(SSOEnhancedLoginWindow.class)).startsWith("Your password has expired\n"));
        waitFor(SSOEnhancedLoginWindow::isChangePasswordNeeded); // set once the dialog is closed
        DTILoginWindow.init("APP1", LoginWindowsTest.URL, "dev");
        assertTrue(expired(window(DTILoginWindow.class)).contains("Your password has expired"));
        waitFor(DTILoginWindow::isChangePasswordNeeded);
    }

    /**
     * Submits the expired account's name and password into the window's first text and password
     * fields via its Login button, and returns the message text the assertions check.
     */
    static String expired(JFrame w) throws Exception {
        return LoginWindowsTest.submit(button(w, "Login"), find(w, JTextField.class, 0), "carol", find(w, JPasswordField.class, 0), "carolpw");
    }
}
