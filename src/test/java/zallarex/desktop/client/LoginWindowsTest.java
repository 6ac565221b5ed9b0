package zallarex.desktop.client;

import static org.junit.Assert.*;
import static zallarex.desktop.client.SSOTestSupport.*;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.desktop.ejb.WebLogicServerTest;

/** The three login windows against the webDTI stand-in (CitiSafe store), under a display (Xvfb in CI). */
public class LoginWindowsTest {
    static final String URL = "t3://127.0.0.1:7001"; // normal users never reach it

    @BeforeClass
    public static void servers() throws Exception {
        assumeDisplay();
        startWebDTI();
    }

    @Test
    public void ssoLoginWindow() throws Exception {
        File credentials = newHome();
        SSOAgent[] agent = new SSOAgent[1];
        Thread init = new Thread(() -> agent[0] = SSOLoginWindow.init("APP1", URL));
        init.start();
        SSOLoginWindow.PasswordPanel w = window(SSOLoginWindow.class).panel;
        assertEquals("Please Enter Your Login Name", submit(w.okButton, w.loginTextField, " ", w.passwordTextField, "x"));
        assertEquals("Invalid Password", submit(w.okButton, w.loginTextField, "alice", w.passwordTextField, ""));
        assertTrue(submit(w.okButton, w.loginTextField, "alice", w.passwordTextField, "wrong").startsWith("Authentication failed"));
        onEdt(() -> w.passwordTextField.setText("alicepw01"));
        press(w.okButton);
        init.join(20000);
        assertEquals("alice", agent[0].getUserId());
        assertTrue(credentials.exists());
        // started again: silently from the credential file
        assertEquals("alice", SSOLoginWindow.init("APP1", URL).getUserId());
    }

    /** Closing the window ends the program as Cancel does (before: the frame was only hidden and init waited on). */
    @Test
    public void closingSsoLoginWindowEndsTheProgram() throws Exception {
        ProcessBuilder pb = WebLogicServerTest.java(LoginWindowsTest.class.getName());
        pb.command().set(3, pb.command().get(3) + File.pathSeparator + new File("test-classes").getAbsolutePath());
        Process p = pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            assertTrue("the program ended", p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }

    /** The program of closingSsoLoginWindowEndsTheProgram: no credential file, so the window opens; then it is closed. */
    public static void main(String[] args) throws Exception {
        new Thread(() -> SSOLoginWindow.init("APP1", URL)).start();
        SSOLoginWindow w = window(SSOLoginWindow.class);
        onEdt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    @Test
    public void ssoEnhancedLoginWindow() throws Exception {
        List<SSOEnhancedLoginWindowCompleteEvent> heard = new CopyOnWriteArrayList<>();
        SSOEnhancedLoginWindow.addSSOEnhancedLoginWindowCompleteEventListener(heard::add);
        windowJob(SSOEnhancedLoginWindow.class, () -> SSOEnhancedLoginWindow.init("APP1", URL, "dev"), heard);
        assertTrue(SSOEnhancedLoginWindow.isLoggedIn());
    }

    @Test
    public void dtiLoginWindow() throws Exception {
        List<SSOEnhancedLoginWindowCompleteEvent> heard = new CopyOnWriteArrayList<>();
        DTILoginWindow.addDTILoginWindowCompleteEventListener(heard::add);
        windowJob(DTILoginWindow.class, () -> DTILoginWindow.init("APP1", "dev"), heard);
        assertTrue(DTILoginWindow.isLoggedIn());
    }

    /** No credential: the window opens, refuses empty fields and a wrong password, signs on; then silently. */
    static void windowJob(Class<? extends JFrame> type, Runnable init, List<SSOEnhancedLoginWindowCompleteEvent> heard) throws Exception {
        File credentials = newHome();
        init.run();
        JFrame w = window(type);
        JTextField name = find(w, JTextField.class, 0);
        JPasswordField password = find(w, JPasswordField.class, 0);
        AbstractButton login = button(w, "Login");
        assertFalse(login.isEnabled());
        assertEquals("Please Enter Your Login Name", submit(login, name, "", password, "x"));
        assertEquals("Invalid Password", submit(login, name, "alice", password, ""));
        assertTrue(submit(login, name, "alice", password, "wrong").contains("Authentication failed"));
        assertTrue(heard.isEmpty());
        onEdt(() -> password.setText("alicepw01"));
        press(login);
        waitFor(() -> !heard.isEmpty());
        assertEquals("APP1", heard.get(0).getAppId());
        assertEquals("alice", heard.get(0).getSSOAgent().getUserId());
        assertTrue(credentials.exists());
        waitFor(() -> !w.isDisplayable());
        init.run(); // silently from the credential file
        assertEquals(2, heard.size());
        assertEquals("alice", heard.get(1).getSSOAgent().getUserId());
    }

    /** Types a name and password (as the key handlers see them), presses the button, returns the dialog's text. */
    static String submit(AbstractButton ok, JTextField name, String user, JPasswordField password, String pw) throws Exception {
        onEdt(() -> {
            name.setText("x");
            password.setText("x");
            for (KeyListener k : password.getKeyListeners()) // enables Login where it starts disabled
                k.keyReleased(new KeyEvent(password, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_X, 'x'));
            name.setText(user);
            password.setText(pw);
        });
        press(ok);
        return dialog();
    }
}
