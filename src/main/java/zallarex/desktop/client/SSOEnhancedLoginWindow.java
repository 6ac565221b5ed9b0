/*
 * Runs a Swing login frame that signs a user in through one shared SSOAgent and tells registered
 * listeners when the login finishes or the window is closed. Each static init overload builds the
 * agent and first tries a login with no typed credentials. If that fails, it shows a centered
 * window, and the window's Login button passes the typed username and password to doLogin. doLogin
 * turns each security exception into a dialog and sets the static loggedIn and
 * changePasswordNeeded flags, which every window instance shares. An init overload must run before
 * doLogin or the Login button is used, since ssoAgent stays null until then.
 */
package zallarex.desktop.client;

import zallarex.exception.GFISystemException;
import zallarex.security.exception.SecSvcException;
import zallarex.security.exception.SecSvcWarning;
import zallarex.util.GFIStringUtils;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.rmi.RemoteException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.MatteBorder;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;

public class SSOEnhancedLoginWindow extends javax.swing.JFrame {

    /**
     * Shared logger; the static block below checks its root's appenders before any window is
     * built.
     */
    static Category cat = Category.getInstance(SSOEnhancedLoginWindow.class.getName());
    //The panel that holds the statusLbl
    private javax.swing.JPanel statusPnl;

    //The label that describes the username field
    private javax.swing.JLabel usernameLbl;
    //The Text Field that holds the user name
    private javax.swing.JTextField usernameTxt;
    //The line that holds the label and the text field
    private javax.swing.JPanel usernameLinePnl;

    //Spacer panel below the password line
    private javax.swing.JPanel bottomSpacerPnl;

    //The line that holds the label and the text field for the password
    private javax.swing.JPanel passwordLinePnl;

    /**
     * Holds the top spacer, the username line, the password line and the bottom spacer as the four
     * rows of a grid.
     */
    private javax.swing.JPanel usernamePasswordPnl;

    //Holds the set of buttons and the status panel
    private javax.swing.JPanel buttonsPnl;
    //The panel that holds the header, instructions and username/password divisions
    private javax.swing.JPanel mainLoginPnl;
    //The label that wlll hold the status information
    private javax.swing.JLabel statusLbl;
    
    private JLabel instructionsLbl;
    private JPanel instructionsPnl;
    private JPanel headerPnl;
    private JPanel logoVersionPnl;
    private JLabel logoLbl;
    private JLabel versionLbl;
    private JPanel titlePnl;
    private JLabel titleLbl;
    private JLabel subTitleLbl;
    /**
     * Its contents are read as a char array and turned into a String both for enabling the button
     * and for login.
     */
    private JPasswordField passwordTxt;
    private JPanel usernameSpacerPnl;
    private JPanel topSpacerPnl;
    private JLabel passwordLbl;  
    private JPanel passwordSpacerPnl;  
    private JPanel loginCancelPnl;
    /**The SSO agent through which all access will be made
     */
    private static SSOAgent ssoAgent;
    private static Object lockObject = new Object();
    /**
     * These three are static, so both the init methods and every constructor write the same
     * values, and the last writer wins for all instances.
     */
    private static String applicationID;
    private static String applicationURL;
    private static String applicationEnvironment;
    //This will get called by other objects to find out the status of being login.
    private static boolean loggedIn = false;
    /**
     * Set true only by the immediate-change, expired and must-change exceptions in doLogin, and
     * reset to false only by a successful login there.
     */
    private static boolean changePasswordNeeded = false;
    /**for Event handling
     */
    private static java.util.Vector listeners = new java.util.Vector();

    /** Configures basic logging when no appender is set up yet
     */
    static {
        // Sets up logging only when the root has no appenders, so a host application that already
        // configured log4j keeps its own setup; otherwise a console appender at DEBUG is used.
        if (!cat.getRoot().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
            cat.getRoot().setPriority(Priority.DEBUG);
        }
    }

    /** Creates new form SSOEnhancedLoginWindow */
    public SSOEnhancedLoginWindow(String appID, String url, String env) {
        // Components are built before the application fields are stored, so the frame is complete
        // even if the checks below change the environment.
        initComponents();
        this.applicationID = appID;
        this.applicationURL = url;
        this.applicationEnvironment = env;
        // Environment comes from the argument, then the gfidti.environment system property, then
        // "PROD"; e.g. env null with no property gives "PROD", env null with property "ppar" gives
        // lowercase "prod", and a non-empty env argument is kept as given.
        if (GFIStringUtils.isEmpty(applicationEnvironment)) {
            applicationEnvironment = (String) System.getProperties().get("gfidti.environment");
            if (GFIStringUtils.isEmpty(applicationEnvironment)) {
                applicationEnvironment = "prod".toUpperCase();
            } else {
                if (applicationEnvironment.equals("ppar")) {
                    applicationEnvironment = "prod";
                }
            }
        }
    }

    /**
     * Same environment fallback as the three-argument constructor; applicationURL is not touched,
     * so it keeps any value an earlier init stored.
     */
    public SSOEnhancedLoginWindow(String appID, String env) {
        initComponents();
        this.applicationID = appID;
        this.applicationEnvironment = env;
        if (GFIStringUtils.isEmpty(applicationEnvironment)) {
            applicationEnvironment = (String) System.getProperties().get("gfidti.environment");
            if (GFIStringUtils.isEmpty(applicationEnvironment)) {
                applicationEnvironment = "prod".toUpperCase();
            } else {
                if (applicationEnvironment.equals("ppar")) {
                    applicationEnvironment = "prod";
                }
            }
        }
    }

    /**
     * Stores only the ID; the static environment and URL keep whatever they held before.
     */
    public SSOEnhancedLoginWindow(String appID) {
        initComponents();
        this.applicationID = appID;

    }

    /**
     * Order here is: store settings, build the agent, try a login with no typed credentials, then
     * fall back to the interactive window if the flag is still false.
     */
    public static SSOAgent init(String appID, String url, String env) {
        applicationID = appID;
        applicationURL = url;
        applicationEnvironment = env;
        try {
            // A naming or remote failure while building the agent logs a fatal message and ends
            // the JVM with status 1, so the steps below run only with an agent in place.
            ssoAgent = new SSOAgent(appID, url);
        } catch (javax.naming.NamingException exc) {
            cat.fatal("SSOAgent.init() got NamingException.\n" + exc.toString());
            System.exit(1);
        } catch (RemoteException exc) {
            cat.fatal("SSOAgent.init() got RemoteException.\n" + exc.toString());
            System.exit(1);
        }
        // Built before the credential-free login attempt so the catch block below can dispose it
        // when that attempt fails.
        final SSOEnhancedLoginWindow loginWindow = new SSOEnhancedLoginWindow(appID, url, env);
        try {
            // On success the flag is set, the frame is packed, centered, shown and disposed, and
            // only then do listeners get the completion event carrying the agent.
            ssoAgent.login();
            setLoggedIn(true);
            loginWindow.pack();
            // Centering: with a 1920x1080 screen and a 500x300 window, the origin is
            // ((1920-500)/2, (1080-300)/2) = (710, 390).
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = loginWindow.getSize();
            Point p = new Point((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
            loginWindow.setLocation(p.x, p.y);
            loginWindow.setVisible(true);
            loginWindow.dispose();
            loginWindow.broadcastSSOEnhancedLoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(appID, ssoAgent));

        } catch (Exception exc) {
            exc.printStackTrace();
            loginWindow.dispose();
        }
        // setVisible returns at once, so init returns before the user has typed anything; callers
        // learn the outcome through the listeners or isLoggedIn.
        if (!isLoggedIn()) {
            final SSOEnhancedLoginWindow login = new SSOEnhancedLoginWindow(appID, url, env);
            login.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = login.getSize();
            Point p = new Point((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
            login.setLocation(p.x, p.y);
            login.setVisible(true);
        }
        // The agent is returned whether or not a login has succeeded yet.
        return ssoAgent;
    }

    /**
     * Same flow as the three-argument init, but the agent is built from the ID alone and
     * applicationURL is left unchanged.
     */
    public static SSOAgent init(String appID, String env) {
        applicationID = appID;
        applicationEnvironment = env;
        try {
            ssoAgent = new SSOAgent(appID);
        } catch (javax.naming.NamingException exc) {
            cat.fatal("SSOAgent.init() got NamingException.\n" + exc.toString());
            System.exit(1);
        } catch (RemoteException exc) {
            cat.fatal("SSOAgent.init() got RemoteException.\n" + exc.toString());
            System.exit(1);
        }
        final SSOEnhancedLoginWindow loginWindow = new SSOEnhancedLoginWindow(appID, env);
        try {
            ssoAgent.login();
            setLoggedIn(true);
            loginWindow.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = loginWindow.getSize();
            Point p = new Point((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
            loginWindow.setLocation(p.x, p.y);
            loginWindow.setVisible(true);
            loginWindow.dispose();
            loginWindow.broadcastSSOEnhancedLoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(appID, ssoAgent));


        } catch (Exception exc) {
            exc.printStackTrace();
            loginWindow.dispose();
        }
        if (!isLoggedIn()) {
            final SSOEnhancedLoginWindow login = new SSOEnhancedLoginWindow(appID, env);
            login.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = login.getSize();
            Point p = new Point((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
            login.setLocation(p.x, p.y);
            login.setVisible(true);
        }
        return ssoAgent;
    }

    /**
     * Same flow again with only the ID; the environment and URL fields keep their earlier values.
     */
    public static SSOAgent init(String appID) {
        applicationID = appID;
        try {
            ssoAgent = new SSOAgent(appID);
        } catch (javax.naming.NamingException exc) {
            cat.fatal("SSOAgent.init() got NamingException.\n" + exc.toString());
            System.exit(1);
        } catch (RemoteException exc) {
            cat.fatal("SSOAgent.init() got RemoteException.\n" + exc.toString());
            System.exit(1);
        }
        final SSOEnhancedLoginWindow loginWindow = new SSOEnhancedLoginWindow(appID);
        try {
            ssoAgent.login();
            setLoggedIn(true);
            loginWindow.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = loginWindow.getSize();
            Point p = new Point((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
            loginWindow.setLocation(p.x, p.y);
            loginWindow.setVisible(true);
            loginWindow.dispose();
            loginWindow.broadcastSSOEnhancedLoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(appID, ssoAgent));


        } catch (Exception exc) {
            exc.printStackTrace();
            loginWindow.dispose();
        }
        if (!isLoggedIn()) {
            final SSOEnhancedLoginWindow login = new SSOEnhancedLoginWindow(appID);
            cat.debug("SSOEnhancedLoginWindow 3");
            login.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension mySize = login.getSize();
            Point p = new Point((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
            login.setLocation(p.x, p.y);
            login.setVisible(true);
        }
        return ssoAgent;
    }

    /**
     * Static login through the shared agent; a non-null warning from the agent is shown but still
     * counts as a successful login. Every failure ends in a dialog, and loggedIn is left as it
     * was.
     */
    public static void doLogin(String userName, String password) {
        SecSvcWarning warning;
        // Appended to most error dialogs; the plain SecSvcException branch shows only the
        // exception message.
        final String support = "\nPlease Call Support if you have any questions";
        try {
            try {
                warning = ssoAgent.login(userName, password);
                if (warning != null) {
                    JOptionPane.showMessageDialog(null, warning, "Warning", JOptionPane.WARNING_MESSAGE);
                }
                setLoggedIn(true);
                setChangePasswordNeeded(false);
            } catch (zallarex.security.exception.AuthenticationFailed exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (zallarex.security.exception.ExcessiveFailedLoginAttempts exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exc.getMessage() + support, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (zallarex.security.exception.UserDisabled exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exc.getMessage() + support, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (zallarex.security.exception.ImmedPWChangeRequired exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, "Immediate Password Change is required.\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
                setChangePasswordNeeded(true);
            } catch (zallarex.security.exception.PwExpired exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, "Your password has expired\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
                setChangePasswordNeeded(true);
            } catch (zallarex.security.exception.PwMustChange exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, "Your password must be changed\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
                setChangePasswordNeeded(true);
            } catch (zallarex.security.exception.PermissionDenied exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (zallarex.security.exception.SecurityServerException exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (SecSvcException exc) {
                exc.printStackTrace(System.err);
                System.out.println("ERROR:" + exc);
                JOptionPane.showMessageDialog(null, exc.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            } catch (GFISystemException exc) {
                exc.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, exc.getMessage() + "\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
            } catch (Throwable t) {
                t.printStackTrace(System.err);
                JOptionPane.showMessageDialog(null, t.getMessage() + "\n" + support, "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    /**method that will turn off or on the components of the login window simultaneously.
     */
    private void enableIt(boolean enable, String statusText) {
        // Disabling shows the wait cursor and greys out the button and both fields together;
        // enabling also repaints the status label at once so the cleared text shows while the
        // event thread may still be busy.
        statusLbl.setText(statusText);
        if (enable) {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            statusLbl.paintImmediately(statusLbl.getVisibleRect());
        } else {
            this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        loginBtn.setEnabled(enable);
        usernameTxt.setEnabled(enable);
        passwordTxt.setEnabled(enable);

    }

    /**
     * Builds the component tree: the button panel with its status line goes SOUTH in the content
     * pane, and the main panel goes CENTER. The main panel has the header NORTH, the instructions
     * SOUTH and the four-row username/password grid CENTER.
     */
    private void initComponents() {
// Create a set of buttons
        buttonsPnl = new javax.swing.JPanel();
        loginCancelPnl = new javax.swing.JPanel();
        loginBtn = new javax.swing.JButton();
        cancelBtn = new javax.swing.JButton();
        //Status bar
        statusPnl = new javax.swing.JPanel();
        statusLbl = new javax.swing.JLabel();

        //panel that holds each of the other peanels
        mainLoginPnl = new javax.swing.JPanel();
        headerPnl = new javax.swing.JPanel();
        logoVersionPnl = new javax.swing.JPanel();
        logoLbl = new javax.swing.JLabel();
        versionLbl = new javax.swing.JLabel();
        titlePnl = new javax.swing.JPanel();
        titleLbl = new javax.swing.JLabel();
        subTitleLbl = new javax.swing.JLabel();
        //holds the instructionsLbl
        instructionsPnl = new javax.swing.JPanel();
        //Instructions label
        instructionsLbl = new javax.swing.JLabel();
        //textFieldPanel and its subcomponents
        usernamePasswordPnl = new javax.swing.JPanel();
        topSpacerPnl = new javax.swing.JPanel();
        usernameLinePnl = new javax.swing.JPanel();
        usernameLbl = new javax.swing.JLabel();
        usernameTxt = new javax.swing.JTextField();
        usernameSpacerPnl = new javax.swing.JPanel();
//Password text field panel
//The line that holds the label and the text field for the password
        passwordLinePnl = new javax.swing.JPanel();
        passwordLbl = new javax.swing.JLabel();
        passwordTxt = new javax.swing.JPasswordField();
        passwordSpacerPnl = new javax.swing.JPanel();
        //Spacer panel below the password line
        bottomSpacerPnl = new javax.swing.JPanel();

        setTitle("SSO:Login");
        // Closing the window also runs exitForm through the listener below, which broadcasts and
        // ends the JVM, so closing the frame ends the process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {

            public void windowClosing(java.awt.event.WindowEvent evt) {
                exitForm(evt);
            }
        });

        buttonsPnl.setLayout(new java.awt.BorderLayout());
        buttonsPnl.setBorder(new MatteBorder(null));

        loginBtn.setText("Login");
        loginBtn.setToolTipText("Login");
        // Starts disabled; the key-released handlers on both fields turn it on once both hold
        // text.
        loginBtn.setEnabled(false);
        loginBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginBtnActionPerformed(evt);
            }
        });

        loginCancelPnl.add(loginBtn);

        cancelBtn.setToolTipText("Cancel");
        cancelBtn.setText("Cancel");
        cancelBtn.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelBtnActionPerformed(evt);
            }
        });

        loginCancelPnl.add(cancelBtn);

        buttonsPnl.add(loginCancelPnl, java.awt.BorderLayout.NORTH);

        statusPnl.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        statusLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusPnl.add(statusLbl);
        buttonsPnl.add(statusPnl, java.awt.BorderLayout.SOUTH);

        getContentPane().add(buttonsPnl, java.awt.BorderLayout.SOUTH);

        //mainLoginPanel
        mainLoginPnl.setLayout(new java.awt.BorderLayout());

        // One fixed row with zero columns lets the grid add a column per component, so the logo
        // block and the title block sit side by side.
        headerPnl.setLayout(new java.awt.GridLayout(1, 0));

        //logo panel
        logoVersionPnl.setLayout(new java.awt.GridLayout(2, 0));
        logoLbl.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        // The image is looked up on the classpath from its root, so the resource must ship inside
        // the application's jar or class folders.
        logoLbl.setIcon(new javax.swing.ImageIcon(
                getClass().getResource("/zallarex/desktop/client/citigroup.gif")));
        logoVersionPnl.add(logoLbl);
        versionLbl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        versionLbl.setText("Version 10.0");
        versionLbl.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        logoVersionPnl.add(versionLbl);
        headerPnl.add(logoVersionPnl);

        //titlePnl panel
        titlePnl.setLayout(new java.awt.GridLayout(2, 0));
        titleLbl.setFont(new java.awt.Font("Garamond", java.awt.Font.BOLD, 48));
        titleLbl.setForeground(new java.awt.Color(0, 0, 153));
        titleLbl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        titleLbl.setText("GFI SSO ");
        titlePnl.add(titleLbl);
        subTitleLbl.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 12));
        subTitleLbl.setForeground(new java.awt.Color(51, 0, 102));
        subTitleLbl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        subTitleLbl.setText("Fixed Income Single Sign On Application");
        subTitleLbl.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        titlePnl.add(subTitleLbl);
        headerPnl.add(titlePnl);

        mainLoginPnl.add(headerPnl, java.awt.BorderLayout.NORTH);

        //This panel holds instructionsLbl

        instructionsLbl.setText("Please enter the appropriate information and select one of the following:");
        instructionsLbl.setForeground(new java.awt.Color(51, 0, 153));
        instructionsLbl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        instructionsPnl.add(instructionsLbl);

        mainLoginPnl.add(instructionsPnl, java.awt.BorderLayout.SOUTH);

        //This panel holds the username and password lines between two spacers
        usernamePasswordPnl.setLayout(new java.awt.GridLayout(4, 0));

        //spacerpanel
        usernamePasswordPnl.add(topSpacerPnl);

        //The line panel that holds user name

        usernameLinePnl.setLayout(new java.awt.GridLayout(1, 2));

        usernameLbl.setText("Username:  ");
        usernameLbl.setForeground(new java.awt.Color(0, 0, 153));
        usernameLbl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        usernameLbl.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
        usernameLinePnl.add(usernameLbl);

        usernameTxt.setColumns(15);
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

        usernameLinePnl.add(usernameTxt);
        usernameSpacerPnl.setPreferredSize(new java.awt.Dimension(5, 5));
        usernameLinePnl.add(usernameSpacerPnl);

        usernamePasswordPnl.add(usernameLinePnl);

        //The line panel that holds the password
        passwordLinePnl.setLayout(new java.awt.GridLayout(1, 2, 3, 3));
        passwordLbl.setText("Password:  ");
        passwordLbl.setForeground(new java.awt.Color(0, 0, 153));
        passwordLbl.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        passwordLbl.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 14));
        passwordLinePnl.add(passwordLbl);

        passwordTxt.setColumns(15);
        // Key release updates whether Login is enabled; the separate key-press listener below
        // handles Enter.
        passwordTxt.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyReleased(java.awt.event.KeyEvent evt) {
                passwordTxtKeyReleased(evt);
            }
        });

        passwordTxt.addKeyListener(new java.awt.event.KeyAdapter() {

            // Runs on key press so Enter acts before the release handler updates the button.
            public void keyPressed(java.awt.event.KeyEvent evt) {
                enterPressed(evt);
            }


        });

        passwordLinePnl.add(passwordTxt);
        passwordSpacerPnl.setPreferredSize(new java.awt.Dimension(5, 5));
        passwordLinePnl.add(passwordSpacerPnl);

        usernamePasswordPnl.add(passwordLinePnl);

        //spacerpanel
        bottomSpacerPnl.setLayout(new java.awt.GridLayout(1, 2, 3, 3));
        usernamePasswordPnl.add(bottomSpacerPnl);
        mainLoginPnl.add(usernamePasswordPnl, java.awt.BorderLayout.CENTER);
        getContentPane().add(mainLoginPnl, java.awt.BorderLayout.CENTER);
        pack();
    }

    private void usernameTxtPropertyChange(java.beans.PropertyChangeEvent evt) {

    }

    private void usernameTxtInputMethodTextChanged(java.awt.event.InputMethodEvent evt) {
    }

    /**
     * Broadcasts the same event type as a successful login, with the agent, before exiting with
     * status 0, so listeners must check isLoggedIn to tell cancel from success.
     */
    private void cancelBtnActionPerformed(java.awt.event.ActionEvent evt) {
        broadcastSSOEnhancedLoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(applicationID, ssoAgent));
        System.exit(0);
    }

    /**
     * Enter in the password field goes through the button, so it runs the same checks as a mouse
     * click.
     */
    final void enterPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            loginBtn.doClick();
        }
    }

    /**
     * Checks the fields, runs a blocking login on the event thread, then either closes the window
     * on success or re-enables it for another try. Example: username "a" with an empty password
     * stops at the "Invalid Password" dialog before doLogin is reached.
     */
    private void loginBtnActionPerformed(java.awt.event.ActionEvent evt) {
        String username = usernameTxt.getText();
        String password = new String(passwordTxt.getPassword());

        boolean usernameEmpty = false;
        boolean passwordEmpty = false;

        if (GFIStringUtils.isEmpty(username)) {
            usernameEmpty = true;
        }
        if (GFIStringUtils.isEmpty(password)) {
            passwordEmpty = true;
        }
        // Both-empty is checked first so the user gets one combined message rather than only the
        // username message.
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
        // Disabled before the call so nothing can be typed or clicked twice while doLogin blocks.
        enableIt(false, "Logging in");
        // Laid out and painted now, since the blocking doLogin holds the event thread until it
        // returns (the status label is still empty and unsized until it is laid out).
        getRootPane().validate();
        getRootPane().paintImmediately(getRootPane().getVisibleRect());
        doLogin(username, password);
        cat.debug("Enabling login window");
        // A single space rather than an empty string keeps the status label from collapsing to
        // zero height.
        enableIt(true, " ");
        // On failure the window stays open with fields enabled; the error dialog has already been
        // shown by doLogin.
        if (isLoggedIn()) {
            broadcastSSOEnhancedLoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(applicationID, ssoAgent));
            this.dispose();
        }
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * When the username field is empty the button state is left as it is; loginBtnActionPerformed
     * still rejects empty fields on click.
     */
    final void passwordTxtKeyReleased(java.awt.event.KeyEvent evt) {
        if (!GFIStringUtils.isEmpty(usernameTxt.getText())) {
            if (!GFIStringUtils.isEmpty(new String(passwordTxt.getPassword()))) {
                loginBtn.setEnabled(true);
            } else {
                loginBtn.setEnabled(false);
            }
        }

    }

    /**
     * Same rule as passwordTxtKeyReleased, run when a key is released in the username field.
     */
    final void usernameTxtKeyReleased(java.awt.event.KeyEvent evt) {
        if (!GFIStringUtils.isEmpty(usernameTxt.getText())) {
            if (!GFIStringUtils.isEmpty(new String(passwordTxt.getPassword()))) {
                loginBtn.setEnabled(true);
            } else {
                loginBtn.setEnabled(false);
            }
        }

    }

    /** Exit the Application */
    final void exitForm(java.awt.event.WindowEvent evt) {
        // Sends the completion event even when nobody logged in, then ends the JVM with status 0.
        broadcastSSOEnhancedLoginWindowCompleteEvent(new SSOEnhancedLoginWindowCompleteEvent(applicationID, ssoAgent));
        System.exit(0);

    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The argument count picks the init overload: one gives the ID, two add the environment,
        // three give ID, URL and environment; any other count calls none of them.
        if (args.length == 1) {
            init(args[0]);
        }
        if (args.length == 2) {
            init(args[0], args[1]);
        }
        if (args.length == 3) {
            init(args[0], args[1], args[2]);
        }
        // main returns right after init, and while a visible frame exists the AWT event thread
        // keeps the JVM running.
        cat.debug("Before");
        System.out.println("Exiting Main");
    }

    /**
     * Static flag read by other objects; it is set true by a successful credential-free login in
     * init or by doLogin.
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    private static void setLoggedIn(boolean newLoggedIn) {
        loggedIn = newLoggedIn;
    }

    public static boolean isChangePasswordNeeded() {
        return changePasswordNeeded;
    }

    private static void setChangePasswordNeeded(boolean newChangePasswordNeeded) {
        changePasswordNeeded = newChangePasswordNeeded;
    }

    /** Add a listener.
     */
    public static void addSSOEnhancedLoginWindowCompleteEventListener(SSOEnhancedLoginWindowCompleteEventListener l) {
        // A null listener fails here on toString before it is added.
        cat.debug("addSSOEnhancedLoginWindowCompleteEventListener(): Start, Listener:" + l.toString());
        listeners.addElement(l);
    }

    /** Remove a listener.
     */
    public static void removeSSOEnhancedLoginWindowCompleteEventListener(SSOEnhancedLoginWindowCompleteEventListener l) {
        // Vector.removeElement drops only the first match, so a listener added twice needs two
        // removals.
        listeners.removeElement(l);
    }

    /** Broadcast an event.
     */
    public void broadcastSSOEnhancedLoginWindowCompleteEvent(SSOEnhancedLoginWindowCompleteEvent ev) {
        // An instance method over the static list: listeners run in the order added, on the
        // calling thread, and an exception from one stops the rest and goes to the caller.
        cat.debug("broadcastSSOEnhancedLoginWindowCompleteEvent(): Start");
        java.util.Enumeration e = listeners.elements();
        while (e.hasMoreElements()) {
            SSOEnhancedLoginWindowCompleteEventListener theListener = (SSOEnhancedLoginWindowCompleteEventListener) e.nextElement();
            cat.debug("broadcastSSOEnhancedLoginWindowCompleteEvent(): Listener:" + theListener.toString());
            theListener.loginCompleted(ev);
        }
    }

    /** Get the listeners.
     */
    public static SSOEnhancedLoginWindowCompleteEventListener[] getSSOEnhancedLoginWindowCompleteEventListener() {
        // Returns a copy of the list at this moment, so later adds or removes do not change the
        // returned array.
        SSOEnhancedLoginWindowCompleteEventListener[] ret = new SSOEnhancedLoginWindowCompleteEventListener[listeners.size()];
        listeners.copyInto(ret);
        return ret;
    }
    /**The cancle button
     */
    private javax.swing.JButton cancelBtn;
    /**The login button
     */
    private javax.swing.JButton loginBtn;
}
