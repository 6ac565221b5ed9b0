package zallarex.lamlclnt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LAMLClient {

  /** log4j logger **/
  private static final Category cat = Category.getInstance(LAMLClient.class.getName());

  /** Type for identifying the user id as a SOE IDP ID **/
  public static final int SOE_ID_TYPE = 0;

  /** Type for identifying the user id as a RITS ID **/
  public static final int RITS_ID_TYPE = 1;

  private static final String NO_REASON = "No Reason";

  private DocumentBuilderFactory dbf;

  private DocumentBuilder db;

  private String lamlSession;

  private String LADURL;

  private String reason = NO_REASON;

  private boolean connected;

  private String app;

  private String pwd;

  private String userID;

  public LAMLClient() {
  }

  public LAMLClient(String LADURL) {
    this.LADURL = LADURL;
  }

  public boolean isConnected() throws LAMLException {
    return connected && checkSession();
  }

  /**
   * Sets the LADURL to use to make all LAML Commands against.
   *
   * @param url the LADURL available to connect to
   */
  public void setLADURL(String url) {
    this.LADURL = url;
  }

  /**
   * Returns the LADURL this client is using for LAML Commands.
   *
   * @return the current path to LAD
   */
  public String getLADURL() {
    return this.LADURL;
  }

  /**
   * Returns the reason the last failed and call was made.
   * <p>
   * A reason will be returned in the following cases:<br>
   * 1. A LAML Command fails, if the command didn't get as far as a LAD Server call then the reason given will be Invalid
   * Result
   * <p>
   * If a reason isn't provided when a call fails then the static NO_REASON field will be returned.
   *
   * @return the reason why and operation failed or NO_REASON if none
   */
  public String getReason() {
    return this.reason;
  }

  private void resetReason() {
    this.reason = NO_REASON;
  }

  private static String encode(String value) {
    try {
      return URLEncoder.encode(String.valueOf(value), "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException("UTF-8 encoding not supported");
    }
  }

  /**
   * Makes a connection to the LADURL set, assumes the format to be HTTP.
   * <p>
   * <b>The lad path is set using the method setLADURL(String)</b>
   *
   * @param userID the LAD userID
   * @param pwd the LAD password
   * @param app the application requesting access
   *
   * @return true if the a successfull login was done
   *
   * @throw LAMLException if a problem occures during the call
   */
  public boolean connect(String userID, String pwd, String app) throws LAMLException {
    // Save params for later
    this.userID = userID;
    this.pwd = pwd;
    this.app = app;

    // Make sure the the Parser has been intialized
    if (db == null) {
      initialParser();
    }

    String ladurl = LADURL + "/CON?rtype=nvpairs&app=" + encode(app) + "&uid=" + encode(userID) + "&pwd=" + encode(pwd);
    try {
      URL lad = new URL(ladurl);
      // Make sure we have a non null document
      NodeList docNode = getResult(lad.openStream());
      if (!checkStatus(docNode)) {
        return false;
      }

      cat.info("LAD Connection Made - App: " + app);

      // Parse Result
      Node sessionND = docNode.item(1);
      this.lamlSession = sessionND.getFirstChild().getNodeValue();
      this.connected = true;
    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return true;
  }

  /**
   * Makes a connection to the ladDirectiveURL, assumes the format to be HTTP.
   *
   * @param ladURL the lad path to connect to
   * @param userID the LAD userID
   * @param pwd the LAD password
   * @param app the application requesting access
   *
   * @return true if the a successfull login was done
   *
   * @throw LAMLException if a problem occures during the call
   */
  public boolean connect(String ladURL, String userID, String pwd, String app) throws LAMLException {
    LADURL = ladURL;
    return connect(userID, pwd, app);
  }

  /**
   * Closes the current LAD Session.
   * <p>
   * The method will return true if successfull and false (and reason will be set) if not.
   *
   * @return true if successfull false if not
   *
   * @see getReason
   */
  public boolean disconnect() throws LAMLException {
    // Reset reason
    resetReason();

    String ladurl = LADURL + "/XPS?rtype=nvpairs&app=" + encode(app) + "&uid=" + encode(userID) + "&pwd=" + encode(pwd);
    try {
      URL lad = new URL(ladurl);

      // Make sure we have a non null document
      NodeList docNode = getResult(lad.openStream());
      if (!checkStatus(docNode)) {
        return false;
      }

      cat.info("XPS Command - App: " + app);

      this.connected = false;
      // Reset the object
      this.dbf = null;
      this.db = null;
      this.lamlSession = null;
      this.LADURL = null;
    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return true;
  }

  /**
   * Sends the CKU LAD command to verify the current session - SOE ID, APP, Pasword.
   * <p>
   * The method will return true if the session is valid and false (and reason will be set) if not.
   *
   * @return true if session is valid and false if not
   *
   * @see getReason
   * @throws LAMLException
   */
  public boolean checkSession() throws LAMLException {
    // Reset reason
    resetReason();

    String ladurl = LADURL + "/CKU?rtype=nvpairs&app=" + encode(lamlSession) + "&uid=" + encode(userID) + "&pwd=" + encode(pwd);
    try {
      URL lad = new URL(ladurl);
      // Make sure we have a non null document
      NodeList docNode = getResult(lad.openStream());
      if (!checkStatus(docNode)) {
        return false;
      }
      cat.info("CKU Command");
    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return true;
  }

  /**
   * Returns a list of SOE IDP user IDs that belong to the given Group.
   *
   * @param grp the LDAP managed group name
   *
   * @return A list holding SOE IDP ids as String objects (if null is returned, view getReason for details)
   * @throws LAMLException
   */
  public List getGroupUserList(String grp) throws LAMLException {
    return getGroupUserList(grp, true);
  }

  private List getGroupUserList(String grp, boolean reconnectIfFailed) throws LAMLException {
    // Reset reason
    resetReason();

    // Set default return value
    List list = null;

    // Do the LAD Request
    String ladurl = LADURL + "/LUG?rtype=nvpairs&app=" + encode(lamlSession) + "&grp=" + encode(grp);
    try {
      URL lad = new URL(ladurl);

      NodeList docNode = getResult(lad.openStream());

      // Check if the command succeeds before continuing
      if (!checkStatus(docNode)) {
        if (!reconnectIfFailed) {
          // Something is wrong therefore log it and return
          cat.error("getGroupUserList failed, reason: " + reason);
          return list;
        }

        if (cat.isDebugEnabled()) {
          cat.debug("getGroupUserList failed, reason: " + reason + "attempting again");
        }

        // Try one more time...
        connect(this.userID, this.pwd, this.app);
        return getGroupUserList(grp, false);
      }
      cat.info("LUG command  - grp: " + grp);

      // Make a new list for the IDs
      list = new ArrayList();
      // Loop over remaining Elements to be parsed
      for (int i = 1; i < docNode.getLength(); i++) {
        // Add a value for all elements (should be user ids)
        list.add(docNode.item(i).getFirstChild().getNodeValue());
      }

    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return list;
  }

  /**
   * Returns the number of SOE IDP user IDs that belong to the given group.
   *
   * @param grp the LDAP managed group in question
   *
   * @return the number of members of this group (0 if none or failed, view getReason for details)
   *
   * @throws LAMLException
   */
  public int getGroupCount(String grp) throws LAMLException {
    return getGroupCount(grp, true);
  }

  private int getGroupCount(String grp, boolean reconnectIfFailed) throws LAMLException {
    // Reset reason for the call
    resetReason();

    // Set the default return value
    int num = 0;

    // Do the LAD Request
    String ladurl = LADURL + "/CUG?rtype=nvpairs&app=" + encode(lamlSession) + "&grp=" + encode(grp);
    try {
      URL lad = new URL(ladurl);

      NodeList docNode = getResult(lad.openStream());

      if (!checkStatus(docNode)) {
        if (!reconnectIfFailed) {
          // Something is wrong therefore log it and return
          cat.error("getGroupCount failed, reason: " + reason);
          return num;
        }

        if (cat.isDebugEnabled()) {
          cat.debug("getGroupCount failed, reason: " + reason + "attempting again");
        }

        // Try one more time...
        connect(this.userID, this.pwd, this.app);
        return getGroupCount(grp, false);
      }
      cat.info("CUG Command Made - gp: " + grp);

      // If the request was successfull then return the number as an integer
      num = Integer.parseInt(docNode.item(1).getFirstChild().getNodeValue());
    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return num;
  }

  /**
   * Returns the user groups that the given user belongs to based on the User ID. The User ID is determined against the
   * SOE IDP database
   *
   *
   * @param userID the user ID to check against, it can be a SOE ID for the user or a RITS ID
   * @param idType use the constants, SOE_ID_TYPE (if the ID passed is a SOE ID) or RITS_ID_TYPE (if the ID passed is a
   *        RITS ID)
   *
   * @return a list of the Groups this user is associated with
   * @throws LAMLException
   */
  public List getUserGroups(String userID, int idType) throws LAMLException {
    return getUserGroups(userID, idType, true);
  }

  private List getUserGroups(String userID, int idType, boolean reconnectIfFailed) throws LAMLException {
    // Reset reason for the call
    resetReason();

    // Set the default return value
    List list = null;
    String ladurl = LADURL + "/GUB?rtype=nvpairs&app=" + encode(lamlSession);
    if (idType == SOE_ID_TYPE) {
      ladurl += "&uid=" + encode(userID);
    } else {
      ladurl += "&ritsid=" + encode(userID);
    }
    try {
      URL lad = new URL(ladurl);
      NodeList docNode = getResult(lad.openStream());

      if (!checkStatus(docNode)) {
        if (!reconnectIfFailed) {
          // Something is wrong therefore log it and return
          cat.error("getUserGroups failed, reason: " + reason);
          return list;
        }

        if (cat.isDebugEnabled()) {
          cat.debug("getUserGroups failed, reason: " + reason + "attempting again");
        }

        // Try one more time...
        connect(this.userID, this.pwd, this.app);
        return getUserGroups(userID, idType, false);
      }
      cat.info("GUB command Made - id: " + userID);

      // Create the list for the entries
      list = new ArrayList();

      // Add all the groups to the list
      for (int i = 1; i < docNode.getLength(); i++) {
        list.add(docNode.item(i).getFirstChild().getNodeValue());
      }

    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return list;
  }

  /**
   * Returns true if the given user is in the given group or false if the call fails or the user doesn't belong to the
   * group. The User ID is determined against the SOE IDP database
   *
   *
   * @param grp the group to check for in the given user's groups
   * @param userID the user ID to check against, it can be a SOE ID or a RITS ID
   * @param idType use the constants, SOE_ID_TYPE (if the ID passed is a SOE ID) or RITS_ID_TYPE (if the ID passed is a
   *        RITS ID)
   *
   * @return true if the user belongs to the group and false otherwise
   *
   * @throws LAMLException
   * @see getReason
   */
  public boolean isUserInGroup(String grp, String userID, int idType) throws LAMLException {
    List list = getUserGroups(userID, idType);
    if (list == null) {
      return false;
    }

    boolean found = false;

    for (int i = 0; i < list.size(); i++) {
      if (((String) list.get(i)).trim().equals(grp)) {
        found = true;
        break;
      }
    }

    return found;
  }

  /**
   * Returns all attributes associated with the specified user, fetched using the access id from the LDAP service.
   *
   *
   * @param userID the user ID to check against, it can be a SOE ID or RITS ID
   * @param idType use the constants, SOE_ID_TYPE (if the ID passed is a SOE ID) or RITS_ID_TYPE (if the ID passed is a
   *        RITS ID)
   *
   * @return a map of attribute names to values, if null then view getReason for details
   *
   * @throws LAMLException
   *
   */
  public Map findUserByID(String userID, int idType) throws LAMLException {
    return findUserByID(userID, idType, true);
  }

  private Map findUserByID(String userID, int idType, boolean reconnectIfFailed) throws LAMLException {
    // Reset reason for the call
    resetReason();

    // Set the default return value
    Map attributes = null;
    String ladurl = LADURL + "/SFU?rtype=nvpairs&app=" + encode(lamlSession);
    if (idType == SOE_ID_TYPE) {
      ladurl += "&uid=" + encode(userID);
    } else {
      ladurl += "&ritsid=" + encode(userID);
    }
    try {
      URL lad = new URL(ladurl);

      NodeList docNode = getResult(lad.openStream());

      if (!checkStatus(docNode)) {
        if (!reconnectIfFailed) {
          // Something is wrong therefore log it and return
          cat.error("findUserByID failed, reason: " + reason);
          return attributes;
        }

        if (cat.isDebugEnabled()) {
          cat.debug("findUserByID failed, reason: " + reason + "attempting again");
        }

        // Try one more time...
        connect(this.userID, this.pwd, this.app);
        return findUserByID(userID, idType, false);
      }
      cat.info("SFU command Made - id: " + userID);

      // Add all the attributes to the map
      attributes = new HashMap();
      for (int i = 1; i < docNode.getLength(); i++) {
        attributes.put(docNode.item(i).getNodeName(), docNode.item(i).getFirstChild().getNodeValue());
      }

    } catch (MalformedURLException ex) {
      cat.error("Error - Invalid URL : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - malformed URL");
    } catch (IOException ex) {
      cat.error("Error - IO : " + ex.getMessage());
      throw new LAMLException("Problem connecting to LAD - can not open stream");
    }
    return attributes;
  }

  /**
   * Returns true if the given user is active or false if not or lookup fails.
   *
   * @param userID the user ID to check against, it can be a SOE ID or RITS ID
   * @param idType use the constants, SOE_ID_TYPE (if the ID passed is a SOE ID) or RITS_ID_TYPE (if the ID passed is a
   *        RITS ID)
   *
   * @return true if the user is active, false if not or lookup fails
   *
   * @throws LAMLException
   * @see getReason
   */
  public boolean isUserActive(String userID, int idType) throws LAMLException {
    Map dirEntry = findUserByID(userID, idType);
    // If their was a problem or no entry
    if (dirEntry == null) {
      // User was not active
      return false;
    }

    // Was the user status active
    return ((String) dirEntry.get("userstatus")).equals("ACTIVE");
  }

  /**
   * Returns the RITS ID associated with the given SOE ID, as specified in the ldap.
   *
   * @param soeID the SOE user id in question
   *
   * @return RITS ID or null if lookup fails
   *
   * @throws LAMLException
   * @see getReason
   */
  public String getUserRITSID(String soeID) throws LAMLException {
    Map dirEntry = findUserByID(soeID, SOE_ID_TYPE);

    if (dirEntry == null) {
      return null;
    }

    return (String) dirEntry.get("ritsid");
  }

  /**
   * Returns the SOE ID associated with the given RITS ID, as specified in the ldap.
   *
   * @param ritsID the RITS user id in question
   *
   * @return SOE ID or null if lookup fails
   *
   * @throws LAMLException
   * @see getReason
   */
  public String getUserSOEID(String ritsID) throws LAMLException {
    Map dirEntry = findUserByID(ritsID, RITS_ID_TYPE);

    if (dirEntry == null) {
      return null;
    }

    return (String) dirEntry.get("uid");
  }

  /**
   * Returns the user's e-mail as specified in the ldap
   *
   * @param userID the user id in question, it can be a SOE ID or RITS ID
   * @param idType use the constants SOE_ID_TYPE (if the ID passed is a SOE ID) or RITS_ID_TYPE (if the
   *        ID passed is a RITS ID)
   *
   * @return the user's e-mail or null if lookup fails.
   *
   * @throws LAMLException
   * @see getReason
   */
  public String getUserEmail(String userID, int idType) throws LAMLException {
    Map dirEntry = findUserByID(userID, idType);

    if (dirEntry == null) {
      return null;
    }

    return (String) dirEntry.get("mail");
  }

  private void initialParser() throws LAMLException {
    // Create the non validateing factory object
    this.dbf = DocumentBuilderFactory.newInstance();
    this.dbf.setValidating(false);
    this.dbf.setIgnoringComments(true);
    this.dbf.setIgnoringElementContentWhitespace(true);
    // Do not resolve external entities in LAD responses
    this.dbf.setExpandEntityReferences(false);

    // Create the builder for patsing the XML
    try {
      this.dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      this.dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      this.db = dbf.newDocumentBuilder();
    } catch (ParserConfigurationException pce) {
      cat.error("Error - Parser conf.: " + pce.getMessage());
      throw new LAMLException("Parser Configuration Error");
    }
  }

  /**
   * Parses the result from LAD and returns a node list on root element.
   */
  private NodeList getResult(InputStream in) throws LAMLException {
    try {
      // Obtain the Document via parsing from the stream returned by the LAD
      // call
      Document doc = db.parse(in);
      // Return the child nodes off of the root element
      return doc.getDocumentElement().getChildNodes();
    } catch (SAXException se) {
      cat.error("Error - XML Parser  : " + se.getMessage());
      throw new LAMLException("Error Parsing result");
    } catch (IOException ioe) {
      cat.error("Error - IO : " + ioe.getMessage());
      throw new LAMLException("Error Parsing result");
    } finally {
      // Closed whether or not the result parsed
      try {
        in.close();
      } catch (IOException ioe) {
      }
    }
  }

  private boolean checkStatus(NodeList nl) throws LAMLException {
    // If no results were returned
    if (nl.getLength() < 1) {
      this.reason = "Invalid Result";
      return false;
    }

    // check for successfull call back
    Node statusND = nl.item(0);
    if (statusND.getFirstChild().getNodeValue().equals("OK")) {
      return true;
    } else {
      // The call failed get the reason
      Node reasonND = nl.item(1);
      this.reason = reasonND.getFirstChild().getNodeValue();
      return false;
    }
  }

  static {
    // Check if log4j is already configured
    if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
      // log4j not configured, it is safe to configure it via BasicConfigurator
      BasicConfigurator.configure();
      Category.getRoot().setPriority(Priority.INFO);
    }
  }
}
