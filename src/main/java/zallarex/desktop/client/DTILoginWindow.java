/*
 * Runs a Swing login frame for single sign-on and tells registered listeners when the login step
 * has ended. An init overload creates the shared SSOAgent and first tries a login without
 * credentials. If that login succeeds, listeners are notified at once. If it fails, the form is
 * shown: its Login button checks both fields, calls doLogin, and on success notifies listeners and
 * closes the window, while Cancel or closing the frame notifies listeners and exits the process.
 * The agent, the login and password flags, the application settings and the listener list are all
 * static, so every window and every init call shares them.
 */
package zallarex.desktop.client;

import zallarex.exception.GFISystemException;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcWarning;
import zallarex.security.exception.SecurityServerException;
import zallarex.util.GFIStringUtils;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

/**
 * Only the Swing components belong to each window; everything else below is static, so each new
 * window or init call reads and overwrites the same state.
 */
public class DTILoginWindow extends javax.swing.JFrame {
  /**
   * Each component field stays null until its getter creates it. getRootContentPane wires
   * listeners straight onto these fields, so it depends on having already called the getters while
   * adding the components.
   */
  private JPanel rootContentPane = null;
  private JLabel headerLabel = null;
  private JLabel usernameLbl = null;
  private JTextField usernameTxt = null;
  private JLabel passwordLbl = null;
  private JPasswordField passwordTxt = null;
  private JLabel ssoIconLabel = null;
  private JButton loginBtn = null;
  private JButton cancelBtn = null;

    /** Creates new form LoginWindow */
    public DTILoginWindow(String applicationID, String applicationURL, String applicationENV)  {
        // The components are built before the fields are set. These fields are static, so the
        // assignments overwrite the values that every other window and init overload sees.
        initComponents();
        this.applicationID = applicationID;
        this.applicationURL = applicationURL;
        this.applicationEnvironment = applicationENV;

        // An empty environment falls back to the gfidti.environment system property, then to a
        // default. The two fallbacks differ in case: with the property unset the value becomes
        // PROD, a property of ppar becomes prod, and any other property value is kept as given.
        if( GFIStringUtils.isEmpty( applicationEnvironment ) ) {
          applicationEnvironment = (String)System.getProperties().get("gfidti.environment");
          if( GFIStringUtils.isEmpty( applicationEnvironment ) ) {
            applicationEnvironment = "prod".toUpperCase();
          } else
          //patch to map ppar --> prod;
          if( applicationEnvironment.equals( "ppar") ) {
            applicationEnvironment = "prod";
          }
        }

    }

    /** Creates new form LoginWindow */
    public DTILoginWindow(String applicationID, String applicationENV)  {
        // Uses the same environment defaulting as the three-argument constructor, but
        // applicationURL is not assigned, so it keeps whatever an earlier call stored.
        initComponents();
        this.applicationID = applicationID;
        this.applicationEnvironment = applicationENV;

        if( GFIStringUtils.isEmpty( applicationEnvironment ) ) {
          applicationEnvironment = (String)System.getProperties().get("gfidti.environment");
          if( GFIStringUtils.isEmpty( applicationEnvironment ) ) {
            applicationEnvironment = "prod".toUpperCase();
          } else
          //patch to map ppar --> prod;
          if( applicationEnvironment.equals( "ppar") ) {
            applicationEnvironment = "prod";
          }
        }
    }

    public DTILoginWindow(String applicationID) {
      // Neither the environment nor the URL is assigned, so both keep any value stored by an
      // earlier init or constructor.
      initComponents();
      this.applicationID = applicationID;
    }

    /**
     * Creates the agent, tries a login without credentials, and shows the form when that fails.
     * The returned agent may not be logged in yet, because setVisible on a frame returns at once.
     * Callers learn the outcome through the completion event and isLoggedIn().
     */
    public static SSOAgent init(String appId, String url, String env) {
      applicationID = appId;
      applicationURL = url;
      applicationEnvironment = env;

      try {
        // If the agent cannot be created, the process logs a fatal entry and ends with status 1;
        // nothing else is tried.
        ssoAgent = new SSOAgent(appId, url);
      } catch (NamingException exc) {
        cat.fatal("SSOAgent.init() got NamingException.\n"+exc.toString());
        System.exit(1);
      } catch (RemoteException exc) {
        cat.fatal("SSOAgent.init() got RemoteException.\n"+exc.toString());
        System.exit(1);
      }

      // This window is built before the silent login so it can be shown briefly on success. If the
      // login throws, this window is never shown and a fresh one is built below.
      DTILoginWindow loginWindow = new DTILoginWindow(appId, url, env);

      try {
        // If this call throws, loggedIn is not set and the form below is shown. An exception after
        // setLoggedIn(true), such as one from a listener, is only printed, and the form stays
        // hidden.
        ssoAgent.login();
        setLoggedIn(true);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = loginWindow.getSize();
        // Centres the frame using integer division. For example, on a 1920x1080 screen with the
        // 300x170 size from initComponents, the corner lands at (810, 455).
        Point p = new Point((screenSize.width - mySize.width) / 2,
                            (screenSize.height - mySize.height) / 2);
        loginWindow.setLocation(p.x, p.y);
        // On the silent path the window is shown and disposed at once, and then listeners get the
        // completion event.
        loginWindow.setVisible(true);
        loginWindow.dispose();
        loginWindow.broadcastDTILoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(appId, ssoAgent));

      } catch (Exception exc) {
        exc.printStackTrace();
      }

      // Reached when the silent login failed. The form then handles the credentials and fires the
      // completion event itself from loginBtnActionPerformed.
      if (!isLoggedIn()) {
        DTILoginWindow login = new DTILoginWindow(appId, url, env);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = login.getSize();
        Point p = new Point((screenSize.width - mySize.width) / 2,
                            (screenSize.height - mySize.height) / 2);
        login.setLocation(p.x, p.y);
        login.setVisible(true);
      }

      // Returned right after the form is shown, without waiting for the user to act.
      return(ssoAgent);
    }


    /**
     * Follows the same flow as the three-argument overload, but the agent is built without a URL,
     * and applicationURL keeps its previous value.
     */
    public static SSOAgent init(String appId, String env) {
      applicationID = appId;
      applicationEnvironment = env;

      try {
        ssoAgent = new SSOAgent(appId);
      } catch (NamingException exc) {
        cat.fatal("SSOAgent.init() got NamingException.\n"+exc.toString());
        System.exit(1);
      } catch (RemoteException exc) {
        cat.fatal("SSOAgent.init() got RemoteException.\n"+exc.toString());
        System.exit(1);
      }

      DTILoginWindow loginWindow = new DTILoginWindow(appId, env);

      try {
        ssoAgent.login();
        setLoggedIn(true);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = loginWindow.getSize();
        Point p = new Point((screenSize.width - mySize.width) / 2,
                            (screenSize.height - mySize.height) / 2);
        loginWindow.setLocation(p.x, p.y);
        loginWindow.setVisible(true);
        loginWindow.dispose();
        loginWindow.broadcastDTILoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(appId, ssoAgent));

      } catch (Exception exc) {
         exc.printStackTrace();
      }

      if (!isLoggedIn()) {
        DTILoginWindow login = new DTILoginWindow(appId, env);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = login.getSize();
        Point p = new Point((screenSize.width - mySize.width) / 2,
                            (screenSize.height - mySize.height) / 2);
        login.setLocation(p.x, p.y);
        login.setVisible(true);
      }

      return(ssoAgent);
    }

    /**
     * Follows the same flow again with only the application id, so the environment and URL fields
     * keep any earlier values.
     */
    public static SSOAgent init(String appId) {
      applicationID = appId;

      try {
        ssoAgent = new SSOAgent(appId);
      } catch (NamingException exc) {
        cat.fatal("SSOAgent.init() got NamingException.\n"+exc.toString());
        System.exit(1);
      } catch (RemoteException exc) {
        cat.fatal("SSOAgent.init() got RemoteException.\n"+exc.toString());
        System.exit(1);
      }

      DTILoginWindow loginWindow = new DTILoginWindow(appId);

      try {
        ssoAgent.login();
        setLoggedIn(true);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = loginWindow.getSize();
        Point p = new Point((screenSize.width - mySize.width) / 2,
                            (screenSize.height - mySize.height) / 2);
        loginWindow.setLocation(p.x, p.y);
        loginWindow.setVisible(true);
        loginWindow.dispose();
        loginWindow.broadcastDTILoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(appId, ssoAgent));

      } catch (Exception exc) {
        exc.printStackTrace();
      }

      if (!isLoggedIn()) {
        DTILoginWindow login = new DTILoginWindow(appId);
        cat.debug("DTILoginWindow 3");

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = login.getSize();
        Point p = new Point((screenSize.width - mySize.width) / 2,
                            (screenSize.height - mySize.height) / 2);
        login.setLocation(p.x, p.y);
        login.setVisible(true);
      }

      return(ssoAgent);
    }

    /**
     * Every failure leaves loggedIn unchanged. Only the three password-state exceptions set
     * changePasswordNeeded, and a successful login clears it. A non-null warning is shown but
     * still counts as a successful login.
     * Exception messages are placed inside HTML, so markup in them is rendered by the dialog.
     * Throwable is caught last, so no failure leaves this method.
     */
    public static void doLogin(String uid, String pwd) {
      String support = "\nPlease Call Support if you have any questions";
      try {
        // ssoAgent must already be set by an init overload. If it is null, the resulting
        // NullPointerException reaches the Throwable branch and is shown in the error dialog.
        SecSvcWarning swarn = ssoAgent.login(uid, pwd);
        if(swarn!= null) {
          JOptionPane.showMessageDialog(null, "<html><body><b>"+swarn+"</b></body></html>", "Warning", JOptionPane.WARNING_MESSAGE);
        }
        setLoggedIn(true);
        setChangePasswordNeeded(false);
      } catch (zallarex.security.exception.AuthenticationFailed exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
      } catch (zallarex.security.exception.ExcessiveFailedLoginAttempts exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } catch (zallarex.security.exception.UserDisabled exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } catch (zallarex.security.exception.ImmedPWChangeRequired exc) {
        exc.printStackTrace(System.err);
        // These three password-state branches show fixed text instead of the exception's own
        // message.
        JOptionPane.showMessageDialog(null, "<html><body><b> Immediate Password Change is required.</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
        setChangePasswordNeeded(true);
     } catch (zallarex.security.exception.PwExpired exc) {
         exc.printStackTrace(System.err);
         JOptionPane.showMessageDialog(null, "<html><body><b> Your password has expired </b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
         setChangePasswordNeeded(true);
     } catch (zallarex.security.exception.PwMustChange exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b> Your password must be changed</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
        setChangePasswordNeeded(true);
     } catch (zallarex.security.exception.PermissionDenied exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } catch (SecurityServerException exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } catch (SecSvcException exc) {
        exc.printStackTrace(System.err);
        System.out.println("SecSvcException happened! ERROR:"+exc);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } catch (GFISystemException exc) {
        exc.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+exc.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } catch (Throwable t) {
        t.printStackTrace(System.err);
        JOptionPane.showMessageDialog(null, "<html><body><b>"+t.getMessage()+"</b></body></html>", "Error", JOptionPane.ERROR_MESSAGE);
     } finally {
     }
    }


    /**
     * Called with false before the blocking login and with true after it, so the user cannot edit
     * or resubmit while a login is running. Cancel stays enabled, but a click on it is only
     * handled once the event thread is free again.
     */
    private void enableIt(boolean enable, String statusText) {
      if (enable) {
         setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      } else {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      }
      loginBtn.setEnabled(enable);
      usernameTxt.setEnabled(enable);
      passwordTxt.setEnabled(enable);
    }

    private void usernameTxtPropertyChange(java.beans.PropertyChangeEvent evt) {
    }

    private void usernameTxtInputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
    }

    /**
     * Listeners receive the same event type as after a successful login, so they must check
     * isLoggedIn() to tell a cancel from a login. The process then exits with status 0.
     */
    private void cancelBtnActionPerformed(java.awt.event.ActionEvent evt) {
       broadcastDTILoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(applicationID, ssoAgent));
       System.exit(0);
    }

  /**
   * Bound to keyPressed on the password field. doClick goes through the button model, so while
   * Login is disabled, pressing Enter does nothing.
   */
  final void enterPressed(KeyEvent evt) {
            if(evt.getKeyCode()==evt.VK_ENTER){
                loginBtn.doClick();
            }
  }

    private void loginBtnActionPerformed(java.awt.event.ActionEvent evt) {
      String username = usernameTxt.getText();
      String password = new String(passwordTxt.getPassword());
      boolean usernameEmpty = false;
      boolean passwordEmpty = false;

      if( GFIStringUtils.isEmpty( username )) {
        usernameEmpty = true;
      }
      if( GFIStringUtils.isEmpty( password )) {
        passwordEmpty = true;
      }

      // Checked first so that a wholly blank form gets one combined message. An empty password on
      // its own is reported as invalid.
      if (usernameEmpty && passwordEmpty) {
        JOptionPane.showMessageDialog(null, "Please Enter Your Login and Password", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (usernameEmpty) {
        JOptionPane.showMessageDialog(null, "Please Enter Your Login Name", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }

      if (passwordEmpty) {
        JOptionPane.showMessageDialog(null, "Invalid Password", "Error", JOptionPane.ERROR_MESSAGE);
        return;
      }

      // The controls are disabled before the repaint, so the greyed fields and wait cursor are
      // what gets drawn during the blocking call.
      enableIt(false, "Logging in");
      // Painted now, since the blocking doLogin holds the event thread until it returns.
      getRootPane().paintImmediately(getRootPane().getVisibleRect());
      doLogin(username, password);

      cat.debug("Enabling login window");
      // The controls are re-enabled whether or not the login worked, so a failed attempt leaves
      // the form ready for another try with the typed values still in place.
      enableIt(true, " ");

      // Only a success notifies listeners and closes this window. doLogin's modal error dialog has
      // already been dismissed by the time a failure reaches this point, and the frame stays open.
      if (isLoggedIn()) {
        broadcastDTILoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(applicationID, ssoAgent) );
        dispose();
      }
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    
  /**
   * Enables Login only when both fields hold text. When the username is empty, the button keeps
   * its current state. For example, typing a name and a password enables it; clearing the name
   * afterwards leaves it enabled, and loginBtnActionPerformed then reports the blank name.
   */
  final void passwordTxtKeyReleased(KeyEvent evt) {
      if( !GFIStringUtils.isEmpty( usernameTxt.getText())) {
        if( !GFIStringUtils.isEmpty( new String(passwordTxt.getPassword())) ) {
          loginBtn.setEnabled( true );
        } else {
          loginBtn.setEnabled( false );
        }
      }
  }

    /**
     * Applies the same rule as passwordTxtKeyReleased, but runs from the username field, so typing
     * in either field can complete the pair.
     */
    final void usernameTxtKeyReleased(KeyEvent evt) {
      if( !GFIStringUtils.isEmpty( usernameTxt.getText())) {
        if( !GFIStringUtils.isEmpty( new String(passwordTxt.getPassword())) ) {
          loginBtn.setEnabled( true );
        } else {
          loginBtn.setEnabled( false );
        }
      }
    }

    /**
     * Runs from windowClosing. Like Cancel, it notifies listeners with the current agent and exits
     * with status 0, so closing the frame ends the process even though the close operation is
     * DISPOSE_ON_CLOSE.
     */
    final void exitForm(WindowEvent evt) {
      broadcastDTILoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(applicationID, ssoAgent));
      System.exit(0);
    }

   /**
    * The argument count picks the init overload: an id alone, an id with an environment, or an id,
    * URL and environment. Any other count starts nothing. main returns right after init, while a
    * shown frame keeps the event thread, and so the process, running.
    */
   public static void main(String args[]) {
      if (args.length == 1) {
        init(args[0]);
      }

      if (args.length == 2) {
        init(args[0], args[1]);
      }

      if (args.length == 3) {
        init(args[0], args[1], args[2]);
      }

      cat.debug("Before");

      System.out.println("Exiting Main");
   }

   /**
    * Static, so it reports the outcome for the whole process. Every shown call to setLoggedIn
    * passes true, so once set this flag stays true.
    */
   public static boolean isLoggedIn() {
      return loggedIn;
   }

   private static void setLoggedIn(boolean newLoggedIn) {
      loggedIn = newLoggedIn;
   }

   /**
    * The silent login in init never changes this flag, so it reflects only the most recent doLogin
    * outcome.
    */
   public static boolean isChangePasswordNeeded() {
      return changePasswordNeeded;
   }

   private static void setChangePasswordNeeded(boolean newChangePasswordNeeded) {
      changePasswordNeeded = newChangePasswordNeeded;
   }

   /**
    * A null listener throws NullPointerException in the debug message before it is added. A
    * listener added twice is stored twice and notified twice.
    */
   public static void addDTILoginWindowCompleteEventListener(SSOEnhancedLoginWindowCompleteEventListener listener) {
      cat.debug("addDTILoginWindowCompleteEventListener(): Start, Listener:"+listener.toString());
      listeners.addElement(listener);
   }

   public static void removeDTILoginWindowCompleteEventListener(SSOEnhancedLoginWindowCompleteEventListener listener) {
      // removeElement drops only the first matching entry, so a listener added twice needs two
      // removals.
      listeners.removeElement(listener);
   }

   /**
    * Calls the listeners in insertion order on the caller's thread. A listener that throws stops
    * the loop, so later listeners are not notified.
    */
   public void broadcastDTILoginWindowCompleteEvent(SSOEnhancedLoginWindowCompleteEvent ev) {
      cat.debug("broadcastDTILoginWindowCompleteEvent(): Start");
      Enumeration e = listeners.elements();
      while (e.hasMoreElements()) {
         SSOEnhancedLoginWindowCompleteEventListener theListener = (SSOEnhancedLoginWindowCompleteEventListener) e.nextElement();
         cat.debug("broadcastDTILoginWindowCompleteEvent(): Listener:"+theListener.toString());
         theListener.loginCompleted(ev);
      }
   }

   public static SSOEnhancedLoginWindowCompleteEventListener[] getSSOEnhancedLoginWindowCompleteEventListener() {
      // Returns a snapshot copy, so callers can change the array without affecting the registered
      // list.
      SSOEnhancedLoginWindowCompleteEventListener[] ret = new SSOEnhancedLoginWindowCompleteEventListener[listeners.size()];

      listeners.copyInto(ret);
      return ret;
   }

   static Category cat = Category.getInstance(DTILoginWindow.class.getName());
   static {
   // If log4j has no root appender yet, this installs a console configuration at DEBUG level so
   // the debug calls in this class are printed. An existing logging setup is left alone.
   if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
       BasicConfigurator.configure();
       Category.getRoot().setPriority(Priority.DEBUG);
     }
   }

   /**
    * Set by the init overloads. doLogin and every completion event use it, whichever window fires
    * them.
    */
   private static SSOAgent ssoAgent;
   private static Object lockObject = new Object();
   private static String applicationID;
   private static String applicationURL;
   private static String applicationEnvironment;

   private static boolean loggedIn = false;
   private static boolean changePasswordNeeded = false;
   /**
    * A Vector synchronizes each add, remove and copy. The list is static, so listeners registered
    * before init hear from whichever window finishes.
    */
   private static Vector listeners = new Vector();

   /**
    * The look and feel and the bold 12-point Button and Label defaults are set first, because each
    * Swing component takes its UI defaults when it is created. These UIManager changes apply to
    * the whole process, and any failure is swallowed, leaving the defaults already in place.
    */
   private void initComponents() {
       // Init the Base Label Font
       try {
         Font boldFont = new Font("", Font.BOLD, 12);
         UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
         UIDefaults uiDefaults = UIManager.getDefaults();
         uiDefaults.put("Button.font",boldFont);
         uiDefaults.put("Label.font",boldFont);
       }
       catch(Exception ex) {
       }

        // This fixed 300x170 size is what the init overloads centre on; the frame is never packed.
        setSize(300,170);
        setResizable(false);
        setName("frame");
        // getRootContentPane, called on the next line, replaces this with DISPOSE_ON_CLOSE, and
        // closing still ends the process through exitForm.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setContentPane(getRootContentPane());
        setTitle("Single Sign-on > Login"); 
    }
    
    
  /**
   * Builds the panel once on a three-column grid: the header spans all columns, followed by a row
   * for the username, a row for the password, and a row holding the icon and the two buttons.
   */
  private JPanel getRootContentPane() {
    if (rootContentPane == null)  {
      rootContentPane = new JPanel();
      rootContentPane.setLayout(new GridBagLayout());
      rootContentPane.setBackground(new Color(214,210,191) );

      
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.weightx = 1.0;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 3;
      gbc.insets = new Insets(0, 3, 10, 3);
      rootContentPane.add(getHeaderLabel(), gbc);
          
      // GridBagLayout copies the constraints when a component is added, so changing this object
      // for the next component does not move the first one. Fields that are not reset, such as
      // weightx 0.30, carry over to the text field.
      GridBagConstraints gbc2 = new GridBagConstraints();
      gbc2.anchor = GridBagConstraints.EAST;
      gbc2.ipady = 0;
      gbc2.gridx = 0;
      gbc2.gridy = 1;


      gbc2.weightx = 0.30;
      gbc2.insets = new Insets(3, 3, 3, 3);
      rootContentPane.add(getusernameLbl(), gbc2);

      gbc2.anchor = GridBagConstraints.WEST;
      gbc2.fill = GridBagConstraints.NONE;
      gbc2.ipady = 0;
      gbc2.gridx = 1;
      gbc2.gridy = 1;
      gbc2.gridwidth = 2;
      gbc2.insets = new Insets(3, 3, 3, 3);

      rootContentPane.add(getusernameTxt(), gbc2);

      GridBagConstraints gbc3 = new GridBagConstraints();
      gbc3.anchor = GridBagConstraints.EAST;
      gbc3.ipady = 0;
      gbc3.gridx = 0;
      gbc3.gridy = 2;
      gbc3.weightx = 0.30;
      gbc3.insets = new Insets(3, 3, 3, 3);
      rootContentPane.add(getpasswordLbl(), gbc3);

      gbc3.anchor = GridBagConstraints.WEST;
      gbc3.fill = GridBagConstraints.NONE;
      gbc3.ipady = 0;
      gbc3.gridx = 1;
      gbc3.gridy = 2;
      gbc3.gridwidth = 2;
      gbc3.insets = new Insets(3, 3, 3, 3);
      rootContentPane.add(getpasswordTxt(), gbc3);

      GridBagConstraints gbc4 = new GridBagConstraints();
      gbc4.anchor = GridBagConstraints.EAST;
      gbc4.ipady = 0;
      gbc4.gridx = 0;
      gbc4.gridy = 3;
      gbc4.weightx = 0.30;
      gbc4.insets = new Insets(5, 3, 3, 3);
      rootContentPane.add(getSSOIconLabel(), gbc4);

      gbc4.anchor = GridBagConstraints.WEST;
      gbc4.fill = -1;
      gbc4.ipady = 0;
      gbc4.gridx = 1;
      gbc4.gridy = 3;
      // weightx is reset to 0 here and stays 0 for the Cancel button. gridwidth is never set on
      // this object, so each button takes one column.
      gbc4.weightx = 0.0;
      gbc4.insets = new Insets(5, 2, 2, 2);
      rootContentPane.add(getloginBtn(), gbc4);

      gbc4.anchor = GridBagConstraints.WEST;
      gbc4.fill = GridBagConstraints.NONE;
      gbc4.ipady = 0;
      gbc4.gridx = 2;
      gbc4.gridy = 3;
      gbc4.insets = new Insets(5, 2, 2, 2);
      rootContentPane.add(getcancelBtn(), gbc4);

      this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
      this.addWindowListener(new java.awt.event.WindowAdapter() {
        public void windowClosing(java.awt.event.WindowEvent evt) {
          exitForm(evt);
        }
      });
      // Login starts disabled. Only the key-release handlers enable it, apart from enableIt
      // turning it back on after an attempt.
      loginBtn.setEnabled(false);
      loginBtn.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          loginBtnActionPerformed(evt);
        }
      });
      cancelBtn.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent evt) {
          cancelBtnActionPerformed(evt);
        }
      });
      usernameTxt.addInputMethodListener(new java.awt.event.InputMethodListener() {
        public void caretPositionChanged(java.awt.event.InputMethodEvent evt) {
        }
        public void inputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
          usernameTxtInputMethodTextChanged(evt);
        }
      });

      usernameTxt.addKeyListener(new java.awt.event.KeyAdapter() {
        public void keyReleased(java.awt.event.KeyEvent evt) {
          usernameTxtKeyReleased(evt);
        }
      });

      usernameTxt.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
        public void propertyChange(java.beans.PropertyChangeEvent evt) {
          usernameTxtPropertyChange(evt);
        }
      });

      // The password field has two key listeners: key release updates the Login button, and key
      // press turns Enter into a click.
      passwordTxt.addKeyListener(new java.awt.event.KeyAdapter() {
        public void keyReleased(java.awt.event.KeyEvent evt) {
          passwordTxtKeyReleased(evt);
        }
      });
      passwordTxt.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    enterPressed(evt);
                }
      });

    }
    return(rootContentPane);
  }

  
  
  public JLabel getHeaderLabel() {
    if (headerLabel == null)  {
      headerLabel = new JLabel("Single Sign-on Login");
      // The header uses its own 18-point bold font, replacing the 12-point Label default set in
      // initComponents.
      headerLabel.setFont(new Font("", Font.BOLD, 18));
      headerLabel.setForeground(new Color(0,0,88) );
    }
    return(headerLabel);
  }
  
  public JLabel getusernameLbl() {
    if (usernameLbl == null)  {
      usernameLbl = new JLabel("Username:");
      usernameLbl.setForeground(new Color(40,40,40));
    }
    return(usernameLbl);
  }

  public JTextField getusernameTxt() {
    if (usernameTxt == null)  {
      usernameTxt = new JTextField();
      // With fill set to NONE in the grid, these 12 columns fix the field's width.
      usernameTxt.setColumns(12);
      usernameTxt.setFont(new Font("", Font.PLAIN, 12));
    }
    return(usernameTxt);
  }

  public JLabel getpasswordLbl() {
    if (passwordLbl == null)  {
      passwordLbl = new JLabel("Password:");
      passwordLbl.setForeground(new Color(40,40,40));
    }
    return(passwordLbl);
  }

  
  
  public JPasswordField getpasswordTxt() {
    if (passwordTxt == null)  {
      passwordTxt = new JPasswordField();
      passwordTxt.setColumns(12);
      passwordTxt.setFont(new Font("", Font.PLAIN, 12));
    }
    return(passwordTxt);
  }

  
  
  public JLabel getSSOIconLabel() {
    if (ssoIconLabel == null)  {
      ssoIconLabel = new JLabel("");
      // Loaded from the classpath at this absolute resource path the first time the label is
      // requested.
      ssoIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/zallarex/desktop/client/icon_sso_fts.gif"))); // NOI18N
    }
    return(ssoIconLabel);
  }

  
  
  public JButton getloginBtn() {
    if (loginBtn == null)  {
      loginBtn = new JButton("Login");
      loginBtn.setMnemonic(KeyEvent.VK_ENTER);
    }
    return(loginBtn);
  }

  
  public JButton getcancelBtn() {
    if (cancelBtn == null)  {
      cancelBtn = new JButton("Cancel");
    }
    return(cancelBtn);
  }
}
