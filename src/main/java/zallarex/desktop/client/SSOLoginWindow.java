/*
 * Obtains a logged-in SSOAgent for the caller, trying automatic sign-on first and falling back to
 * a fixed-layout login window. init builds the agent and, if automatic login fails, shows the
 * window and loops on its own thread: it waits on lockObject until the OK handler on the event
 * thread stores the credentials, sets okPressed and notifies, then calls doLogin. doLogin reports
 * failures in dialogs and sets isLoggedIn only on success, so the loop resets the window and waits
 * for another press. Cancel or closing the window ends the process.
 */
package zallarex.desktop.client;

import zallarex.exception.GFISystemException;
import zallarex.security.exception.AuthenticationFailed;
import zallarex.security.exception.ExcessiveFailedLoginAttempts;
import zallarex.security.exception.ImmedPWChangeRequired;
import zallarex.security.exception.PermissionDenied;
import zallarex.security.exception.PwExpired;
import zallarex.security.exception.PwMustChange;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcWarning;
import zallarex.security.exception.UserDisabled;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import org.apache.log4j.Category;

public class SSOLoginWindow extends JFrame
{
	/**
	 * Shared static logger for the window, its panel and init.
	 */
	static Category cat = Category.getInstance(SSOLoginWindow.class.getName());
	static
	{
		// Configures basic console logging at WARN only when the root has no appenders, so a
		// configuration made elsewhere is left as it is.
		if (!Category.getRoot().getAllAppenders().hasMoreElements())
		{
			// If not configured, configure it here!
			org.apache.log4j.BasicConfigurator.configure();
			Category.getRoot().setPriority(org.apache.log4j.Priority.WARN);
		}
	}

	/**
	 * Classpath path of the background image; if it cannot be read, PasswordPanel logs a warning
	 * and the label shows no icon.
	 */
	private static final String LOGIN_IMAGE_FILE = "zallarex/desktop/client/citigroup.gif";
	/**
	 * Created by init and used by doLogin; init returns it to the caller.
	 */
	private static SSOAgent ssoAgent;
	/**
	 * Monitor for the hand-off between the OK handler and the waiting init loop.
	 */
	private static Object lockObject = new Object();

	PasswordPanel panel = null;
	static Point center = null;

	/**
	 * Serves as a status line through its painted string; the code only ever sets values 0 and 1
	 * within the 0 to 12 range.
	 */
	JProgressBar status = new JProgressBar(JProgressBar.HORIZONTAL,0,12);

	/**
	 * PasswordPanel reads this to reach the frame's root pane when it sets the default button.
	 */
	JFrame parent;
	/**
	 * Written by the OK handler on the event thread and read by init after its wait; both sides
	 * touch lockObject, which makes the values visible to init.
	 */
	String login = null;
	String password = null;

	/**
	 * Set by a successful automatic login in init or by doLogin; it is the exit condition of
	 * init's login loop.
	 */
	private static boolean isLoggedIn = false;
	// Set by the OK handler and cleared by init under lockObject, so a press that comes before
	// init reaches wait is not lost.
	private static boolean okPressed = false;

	public SSOLoginWindow()
	{
		parent = this;
		// Must come after parent is assigned, because the PasswordPanel constructor reads
		// window.parent.
		panel = new PasswordPanel(this);

        status.setForeground(Color.black);
		status.setStringPainted(true);		
		status.setString(" ");
		status.setValue(0);


		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		getContentPane().add(status, BorderLayout.SOUTH);

		setTitle("SSO : Login");
		// Closing the window ends the process as Cancel does, so init is never left waiting.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
	}

	public static void main( String [] argv )
	{
		// Fewer than two arguments ends the process with status 2; the agent returned by init is
		// not used here.
		if( argv.length < 2 )
		{
			cat.fatal("Usage: SSOLoginWindow <App Id> <URL>");
			System.exit(2);
		}
		SSOLoginWindow.init(argv[0], argv[1]);
	}

	static private void redirectToSiteminder( String url )
	{
		try {
			JEditorPane editorPane = new JEditorPane(url);
			editorPane.setVisible(true);
		}
		catch(Exception exc) {
			cat.error(exc);
		}
	}

	static private String getUrlMsg( String url )
	{
		StringBuffer buf = new StringBuffer();
		buf.append("\nYou will be redirected to \n")
			.append(url).append("\n")
			.append("If you encounter any problems");
		return buf.toString();
	}

	/**
	 * Reports its outcome only through isLoggedIn; each failure prints the stack trace, shows an
	 * error dialog and leaves isLoggedIn false so init waits for another OK.
	 */
	static private void doLogin(String uid, String pwd)
	{
		// Starts with a newline, so the support line always stands on its own; messages that also
		// append "\n" get a blank line before it.
		String support = "\nPlease Call Support if you have any questions";
    try
    {
			try
			{
				// A non-null warning is shown to the user but still counts as a successful login.
				SecSvcWarning warning = ssoAgent.login(uid, pwd);
				if( warning != null )
					JOptionPane.showMessageDialog(null, warning + "\n" + support,
																				"Warning", JOptionPane.WARNING_MESSAGE);
				isLoggedIn = true;
			}
			catch(AuthenticationFailed exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(ExcessiveFailedLoginAttempts exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(UserDisabled exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(ImmedPWChangeRequired exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(PwExpired exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(PwMustChange exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(PermissionDenied exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(SecSvcException exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(GFISystemException exc) {
				exc.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
				JOptionPane.showMessageDialog(null, t.getMessage() + "\n" + support,
																			"Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		finally
		{
		}
	}

	public static SSOAgent init( String appId, String url )
	{
		try {
			// Either construction failure ends the process with status 1.
			ssoAgent = new SSOAgent(appId, url);
		} catch( NamingException exc ) {
			cat.fatal( "SSOAgent.init() got NamingException.\n" + exc.toString() );
			System.exit(1);
		} catch( RemoteException exc ) {
			cat.fatal( "SSOAgent.init() got RemoteException.\n" + exc.toString() );
			System.exit(1);
		}

		// Try automatic signon first...
		try
		{
			// Login without credentials; any exception is printed and the window is shown instead.
			ssoAgent.login();
			isLoggedIn = true;
		}
		catch( Exception exc )
		{
			exc.printStackTrace();
		}

		if( !isLoggedIn )
		{
			SSOLoginWindow login = new SSOLoginWindow();
			login.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			java.awt.Dimension mySize = login.getSize();
			// Centers the packed frame; for example, a 1280 by 1024 screen and a 360 by 240 frame
			// give (460, 392).
			java.awt.Point p = new java.awt.Point((screenSize.width-mySize.width)/2,
																						(screenSize.height-mySize.height)/2);
			login.setLocation(p.x, p.y);
			login.show(true);
			// Each pass undoes what the OK handler changed: blank status, value 0, normal cursors
			// and OK enabled again.
			while( !isLoggedIn )
			{
				login.status.setString(" ");
				login.status.setValue(0);
				// Repaints at once rather than waiting for a queued repaint.
				login.status.paintImmediately(login.status.getVisibleRect());
				login.panel.okButton.setEnabled(true);
				login.panel.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
				login.panel.bkgLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				synchronized( lockObject )
				{
					// The loop rechecks okPressed after each wake-up, and a press made before this
					// wait has already set the flag, so the wait is skipped.
					try { while( !okPressed ) lockObject.wait(); } catch(InterruptedException exc) {}
					// Cleared so the next pass waits for a new press.
					okPressed = false;
				}
				doLogin(login.login, login.password);
			}
			// Reached only after a successful login.
			login.dispose();
		}
		return ssoAgent;
	}

	/**
	 * Lays out the login fields, buttons and background image at absolute positions on a 350 by
	 * 200 panel, and signals init when OK is pressed with usable input.
	 */
	static class PasswordPanel extends JPanel 
	{
		JLabel bkgLabel;
		JTextField loginTextField;
		JPasswordField passwordTextField;
		JButton okButton;
		JButton cancelButton;
		private final SSOLoginWindow window;

		public PasswordPanel(SSOLoginWindow window)
		{
			this.window = window;
			bkgLabel = new JLabel();
			loginTextField = new JTextField();
			passwordTextField = new JPasswordField();
			okButton = new JButton("OK");
			cancelButton = new JButton("CANCEL");

			bkgLabel.setBounds(new Rectangle(0, 0, 350, 200));
			InputStream is = null;
			try
			{
				// Read the background image from the classpath
				ClassLoader cl = SSOLoginWindow.class.getClassLoader();
				is = cl.getResourceAsStream( LOGIN_IMAGE_FILE );
				if( is == null )
					throw new Exception("Image resource: " + LOGIN_IMAGE_FILE + " not found!!!");
				// The whole resource is read into memory because the icon is built from a byte
				// array.
				byte[] buffer = new byte[8192]; 
				int n;

				ByteArrayOutputStream baos = new ByteArrayOutputStream(2048); 
				baos.reset(); 
				while ((n = is.read(buffer, 0, buffer.length)) != -1) 
						baos.write(buffer, 0, n);
								   
				bkgLabel.setIcon(new ImageIcon(baos.toByteArray()));
			}
			catch( Exception exc )
			{
				cat.warn(exc.toString());
			}
			finally
			{
				// closed whether or not the image was read
				try { if( is != null ) is.close(); } catch( Exception exc ) {}
			}
			loginTextField.setBounds(new Rectangle(200, 91, 100, 20));
			passwordTextField.setBounds(new Rectangle(200, 116, 100, 20));
			okButton.setBounds(new Rectangle(133, 167, 75, 20));
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					okButton_actionPerformed(e);
				}
			});
			cancelButton.setBounds(new Rectangle(220, 167, 75, 20));
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					cancelButton_actionPerformed(e);
				}
			});
			Font font = new Font("Arial",Font.PLAIN,10);
      okButton.setFont(font);
      cancelButton.setFont(font);
      loginTextField.setFont(font);
			// Prefills the login with the user.name system property; concatenating with "" turns a
			// missing property into the text "null".
			loginTextField.setText(System.getProperties().get("user.name") + "");
      passwordTextField.setFont(font);
			setMaximumSize(new Dimension(350, 200));
			setMinimumSize(new Dimension(350, 200));
			setPreferredSize(new Dimension(350, 200));
			setBounds(new Rectangle(0, 0, 350, 200));
			// With no layout manager, the bounds set above are final positions.
			setLayout(null);
			add(loginTextField, null);
			add(passwordTextField, null);
			add(okButton);
			add(cancelButton);
			// Added last so it sits below the other components in Swing's z-order and is painted
			// behind them.
			add(bkgLabel, null);

			
			// Mark okButton as a default capable button.
			okButton.setDefaultCapable(true);

			// Set okButton as the Default button in the rootPane.
			this.window.parent.getRootPane().setDefaultButton(okButton);

			// Override <enter> as a keyboard action on the loginTextField and passwordTextField.
			KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
			// With the fields' own Enter binding removed, Enter reaches the root pane and presses
			// the default OK button.
			loginTextField.getKeymap().removeKeyStrokeBinding(enter);
			passwordTextField.getKeymap().removeKeyStrokeBinding(enter);
		}

		// --------------------------------------------------------------------------------------
		// OK Button was pressed
		//
		void okButton_actionPerformed(ActionEvent e)
		{
			// The login is trimmed but the password is not.
			window.login = loginTextField.getText().trim();
			window.password = new String(passwordTextField.getPassword());
			// Rejected input returns before notifying, so init keeps waiting and the user can edit
			// and press OK again.
			if( window.login.equals("") )
			{
				JOptionPane.showMessageDialog(null, "Please Enter Your Login Name",
																			"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// An empty password or one holding a space, such as "ab c", is refused before any
			// login attempt.
			if( window.password.equals("") || (window.password.indexOf(' ') >= 0) )
			{
				JOptionPane.showMessageDialog(null, "Invalid Password",
																			"Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			window.status.setString("Logging in...");
			window.status.setValue(1);
			window.status.paintImmediately(window.status.getVisibleRect());
			setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			bkgLabel.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
			// Disabled so a second press cannot signal again while doLogin runs; init's loop
			// enables it on the next pass.
			okButton.setEnabled(false);
			synchronized( lockObject )
			{
				okPressed = true;
				// Wakes the init thread waiting on lockObject.
				lockObject.notify();
			}
		}

		// --------------------------------------------------------------------------------------
		// Cancel Button was pressed
		//
		void cancelButton_actionPerformed(ActionEvent e)
		{
			// Ends the whole process with status 0, so init never returns.
			System.exit(0);
		}

	}

}
