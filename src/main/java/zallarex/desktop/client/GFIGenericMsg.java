/*
 * Holds one XML message made of fixed header fields (message ids, creator, receiver, creation
 * time, type), a table of string name/value pairs and a list of entities, and converts it to and
 * from XML text. getXmlString writes a GenericMsg element with the header fields in a fixed order,
 * then one nameValue element per pair, then an entityList whose children are written by map
 * objects found by each entity's numeric type. The String constructor walks a pull parser through
 * that same order and requires msgId, creatorId, creationTime and msgType. It builds each entity
 * through a map found by the element's mytype attribute, after a version check. main installs the
 * maps, parses a file and writes it back out, timing both steps.
 */
package zallarex.desktop.client;

import zallarex.entities.EntityParser;
import zallarex.entities.GFIBaseEntity;
import zallarex.entities.GFIEntityFactory;
import zallarex.entities.GFIEntityList;
import zallarex.entities.GFIMajMinVerException;
import zallarex.entities.GFIMapNotFoundException;
import zallarex.entities.GFIXmlMap;
import zallarex.exception.GFIInvalidXmlException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//
// GFIGenericMsg:
//
// An XML Message is modeled as a GFIGenericMsg.
//
// Internally, a GFIGenericMsg contains two lists. One is the
// NameValue List which is modeled as a HashTable. The other
// is the EntityList.
//


public class GFIGenericMsg {


	/**
	 * One log4j category for the class; the String constructor logs each rejected message with it,
	 * dumping the whole input text along with the reason.
	 */
	static Category cat = Category.getInstance(GFIGenericMsg.class.getName());

	// constants used for the xml rep of the instance vars

	private static final String
		FLD_MSG_ID = "msgId"   ,
		FLD_IN_RESP_TO_MSG_ID = "inRespToMsgId"   ,
		FLD_CREATOR_ID = "creatorId" ,
		FLD_CREATOR_USER_ID = "creatorUserId" ,
		FLD_RECEIVER_USER_ID = "receiverUserId" ,
		FLD_CREATION_TIME = "creationTime" ,
		FLD_MSG_TYPE = "msgType"   ,
		FLD_NAME_VAL_ELEM = "nameValue"   ,
		FLD_NAME_ATTR = "name"     ,
		FLD_VAL_ATTR = "val"        ,
		FLD_ENTITY_LIST = "entityList"   ;

	/**
	 * Root element name: getXmlString writes it, the String constructor requires the first tag to
	 * be it, and the final skip loop scans forward to its end tag.
	 */
	private static final String
		MY_ELEM_NAME = "GenericMsg";


	// instance variables

	private long msgId;
	/**
	 * Stays 0 when neither XML nor setInRespToMsgId supplies a value.
	 */
	private long inRespToMsgId = 0;
	private String creatorId;
	private String creatorUserId;
	private String receiverUserId;
	/**
	 * Set to the moment of construction; the String constructor overwrites it with the parsed
	 * creationTime.
	 */
	private Date creationTime     = new Date( System.currentTimeMillis() );
	private String msgType;
	/**
	 * False after the no-argument constructor; set true only at the end of the String constructor
	 * and of the three-argument constructor, so a half-built message stays false.
	 */
	private boolean valid;

	/**
	 * Raw Hashtable that only ever receives String keys and values, which is why the getters cast
	 * without checks; Hashtable also throws NullPointerException on a null key or value.
	 */
	private Hashtable nameValList     = new Hashtable();
	private GFIEntityList entityList  = new GFIEntityList();


	private static Hashtable xmlMapClassList;

	static {
		// fall back to a basic log4j setup when no appender is configured
		if (!Category.getRoot().getAllAppenders().hasMoreElements()) {
			// BasicConfigurator attaches a console appender to the root category; WARN then hides
			// the debug and info output, which main raises back to DEBUG.
			BasicConfigurator.configure();
			Category.getRoot().setPriority(Priority.WARN);
		}
		xmlMapClassList = new Hashtable();
	}


	/**
	 * The other constructors chain here first, so valid starts false on every path.
	 */
	public GFIGenericMsg() {

		valid = false;

	}


	/**
	 * A repeated name replaces the earlier value, so each name appears at most once in the XML.
	 */
	public void addNameValue(String name, String val) {

		if ((name == null) || (val == null))
		 throw new IllegalArgumentException
		 ("Both name & value must be non-null");

		nameValList.put(name, val);

	}

	public void addEntity(GFIBaseEntity e) {

		entityList.add(e);

	}

	public final String getCreatorId() {

		return creatorId;

	}

	public final String getCreatorUserId() {

		return creatorUserId;

	}

	public final String getReceiverUserId() {

		return receiverUserId;

	}

	public final Date getCreationTime() {

		// TBD: we should return a deepcopy

		return creationTime;

	}


	public final String getMsgType() { return(msgType); }

	public final boolean isValid() { return(valid); }


	/** Returns null if &lt;name&gt; is not found */
	public final String getValue(String name) {

		// Returns null when the name is absent, as documented above; the cast holds because only
		// Strings are stored.
		return (String) nameValList.get(name);

	}

	/** Returns zero-sized array if the are no nameVals */

	public final String[] getAllNames() {

		// The array follows Hashtable key order, not insertion order.
		return((String[]) nameValList.keySet().toArray(new String[0]));

	}

	public final GFIEntityList getEntityList() {

		return entityList;

	}

	///////   XML I/O Routines (Begins)  ////////////

	/** marshals this class into XML */

    public String getXmlString() throws Exception {

		// The whole message is built in memory and returned as one string.
		StringWriter strWriter = new StringWriter();

		strWriter.write("<" + MY_ELEM_NAME);
		strWriter.write(" mytype='gfi:GenericMsgType'");
		strWriter.write(" xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'");
		strWriter.write( ">");

		// String.valueOf turns a null field into the text "null", so a message from the
		// no-argument constructor writes literal null values.
		addTagVal(FLD_MSG_ID, String.valueOf(msgId), false, strWriter);
		addTagVal(FLD_IN_RESP_TO_MSG_ID,
					String.valueOf(inRespToMsgId), false, strWriter);
		addTagVal(FLD_CREATOR_ID, String.valueOf(creatorId), false, strWriter);
		addTagVal(FLD_CREATOR_USER_ID, String.valueOf(creatorUserId), 
			false, strWriter);
		addTagVal(FLD_RECEIVER_USER_ID, 
			String.valueOf(receiverUserId), false, strWriter);
		// Written with the MEDIUM English date and time format that the string constructor parses
		// with; both must change together or a written message no longer reads back.
		addTagVal(FLD_CREATION_TIME,
			DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.ENGLISH).
			format(creationTime) , false, strWriter);
		addTagVal(FLD_MSG_TYPE, String.valueOf(msgType), false, strWriter);

		// Hashtable iteration order is not insertion order, so nameValue elements come out in no
		// fixed order. Names and values pass through escapeMarkupChars before going into the
		// single-quoted attributes.
		Set set = nameValList.entrySet();
		// Each entry becomes a self-closing element, which the parser's skip loop below handles as
		// a start tag followed at once by its end tag.
		Iterator iterator = set.iterator();

		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String name = (String) entry.getKey();
			String val = (String) entry.getValue();

			strWriter.write("<" + FLD_NAME_VAL_ELEM);
			strWriter.write(" " + FLD_NAME_ATTR + "='" +
							EntityParser.getInstance().escapeMarkupChars(name) + "'");
			strWriter.write(" " + FLD_VAL_ATTR + "=" + "'" +
							EntityParser.getInstance().escapeMarkupChars(val) + "'");
			strWriter.write("/>");

		}

		strWriter.write("<" + FLD_ENTITY_LIST + ">");

		Iterator entityIterator = entityList.iterator();
		GFIBaseEntity e = null;
		GFIXmlMap map = null;
		while (entityIterator.hasNext()) {

			e = (GFIBaseEntity)entityIterator.next();
			int entityType = e.getEntityType();
			// Entities are looked up by numeric type here, while the parser looks up by the mytype
			// name; an entity with no map is reported on stderr and left out, so the output can
			// hold fewer entities than entityList.
			map = EntityParser.getMapObject(entityType);
			if(map == null) {
				System.err.println("Did not find any XmlMap class for entityType "
				+entityType);
				continue;
			}

			map.getXmlElement(e, strWriter);
		}

		strWriter.write("</" + FLD_ENTITY_LIST + ">");

		strWriter.write("</" + MY_ELEM_NAME + ">");

		return strWriter.toString();

	}

	/**
	 * Any pull-parser or I/O failure is rethrown as GFIInvalidXmlException; a missing entity map
	 * and a version mismatch raise their own exception types.
	 */
	public GFIGenericMsg(String xmlStr) throws GFIInvalidXmlException,
		GFIMapNotFoundException, GFIMajMinVerException {

		this();

		try {

			XmlPullParser xpp = EntityParser.getInstance().parse(xmlStr);
			// Fails unless the document's first tag is GenericMsg; the failure is wrapped by the
			// catch at the end.
			xpp.require(XmlPullParser.START_TAG, null, MY_ELEM_NAME);

			// Moves onto the first child so the header fields can be read in the order
			// getXmlString writes them.
			xpp.nextTag();

			String temp = null;
			Number tempNum = null;

			tempNum = EntityParser.getElementValueAsNumber(xpp, FLD_MSG_ID);
			if(tempNum != null) {
				// msgId is mandatory; a missing one aborts the whole parse.
				msgId = tempNum.longValue();
			} else {
				cat.error("GFIGenericMsg(String xmlStr): missing msgId");
				cat.error("Message is: \n"+xmlStr);
				throw new GFIInvalidXmlException("missing msgId");
			}


			// Optional: when absent inRespToMsgId keeps its default of 0.
			if((tempNum = EntityParser.getElementValueAsNumber(xpp, FLD_IN_RESP_TO_MSG_ID)) != null) {
				inRespToMsgId = tempNum.longValue();
			}

			if((temp = EntityParser.getElementValue(xpp, FLD_CREATOR_ID)) != null) {
				creatorId = temp;
			} else {
				cat.error("GFIGenericMsg(String xmlStr): missing CreatorId");
				cat.error("Message is: \n"+xmlStr);
				throw new GFIInvalidXmlException("missing CreatorId");
			}

			if((temp = EntityParser.getElementValue(xpp, FLD_CREATOR_USER_ID)) != null) {
				creatorUserId = temp;
			} else {
				// Missing creatorUserId only logs a warning and leaves the field null;
				// receiverUserId below is handled the same way.
				cat.warn("GFIGenericMsg(String xmlStr): missing CreatorUserId");
			}

			if((temp = EntityParser.getElementValue(xpp, FLD_RECEIVER_USER_ID)) != null) {
				receiverUserId = temp;
			} else {
				cat.warn("GFIGenericMsg(String xmlStr): missing receiverUserId");
			}


			if((temp = EntityParser.getElementValue(xpp, FLD_CREATION_TIME)) != null) {
				try {
					// A value this format cannot parse is rejected, not replaced by the current
					// time. A date without a time of day (older messages) reads as its midnight.
					creationTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
						Locale.ENGLISH).parse(temp, new ParsePosition(0));
					// The ParsePosition form of parse returns null on failure instead of throwing,
					// which lets the date-only format be tried next; that second parse throws
					// ParseException when it also fails.
					if (creationTime == null)
						creationTime = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.ENGLISH).
						parse(temp);
				} catch (ParseException exc) {
					cat.error("GFIGenericMsg(String xmlStr): invalid creationTime: "+exc.toString());
					cat.error("Message is: \n"+xmlStr);
					throw new GFIInvalidXmlException("invalid creationTime: "+exc.toString());
				}
			} else {
				cat.error("GFIGenericMsg(String xmlStr): missing creationTime");
				cat.error("Message is: \n"+xmlStr);
				throw new GFIInvalidXmlException("missing creationTime");
			}

			if((temp = EntityParser.getElementValue(xpp, FLD_MSG_TYPE)) != null) {
				msgType = temp;
			} else {
				cat.error("GFIGenericMsg(String xmlStr): missing msgType");
				cat.error("Message is: \n"+xmlStr);
				throw new GFIInvalidXmlException("missing msgType");
			}

			String name = null;
			String val = null;

			// Reads consecutive nameValue elements until the parser reaches something else,
			// normally entityList.
			while((xpp.getEventType() == XmlPullParser.START_TAG) &&
				FLD_NAME_VAL_ELEM.equals(xpp.getName())) {

				name = xpp.getAttributeValue("", FLD_NAME_ATTR);
				val = xpp.getAttributeValue("", FLD_VAL_ATTR);
				// A missing val attribute is stored as an empty string rather than dropped.
				val = (val == null ? "" : val);
				if((name == null) || ("".equals(name)) ) {
					// entries without a name are skipped
				} else {
					// A repeated name keeps the value of its last occurrence.
					nameValList.put(name, val);
				}

				// skip ahead to the closing nameValue tag
				while(!((xpp.getEventType() == XmlPullParser.END_TAG) &&
					FLD_NAME_VAL_ELEM.equals(xpp.getName()))) {
					xpp.nextTag();
				}
				// Steps past the nameValue end tag to the next sibling, so the outer loop sees
				// either another pair or the following element.
				xpp.nextTag();
			}

			// entityList is optional; without it the parser goes straight to the closing root tag.
			if((xpp.getEventType() == XmlPullParser.START_TAG) &&
				FLD_ENTITY_LIST.equals(xpp.getName())) {

				xpp.nextTag();
				// The loop ends only when the parser is off a start tag, so map.getEntity must
				// leave the parser beyond the entity's start tag or this loop does not finish.
				while(xpp.getEventType() == XmlPullParser.START_TAG) {
					String typeName = xpp.getAttributeValue("","mytype");
					if((typeName == null) || ("".equals(typeName)) ) {
						cat.error("GFIGenericMsg(String xmlStr): \nmytype attribute not found in the SubElement of EntityList.");
						cat.error("Message is: \n"+xmlStr);
						throw new GFIInvalidXmlException("mytype attribute not found in the SubElement of EntityList.");
					} else {
						cat.debug("Going to parse entity of type "+typeName);
						// The mytype name picks the map; no map for that name aborts with
						// GFIMapNotFoundException.
						GFIXmlMap map = EntityParser.getMapObject(typeName);
						if(map == null) {
							cat.error("GFIGenericMsg(String xmlStr): could not find a map object for type "+typeName);
							cat.error("Message is: \n"+xmlStr);
							throw new GFIMapNotFoundException();
						}

						// check major and minor versions
						String majVersStr = xpp.getAttributeValue("", "myMajVers");
						String minVersStr = xpp.getAttributeValue("", "myMinVers");
						// Both version attributes are required on every entity element, even
						// before they are compared.
						if(majVersStr == null || minVersStr == null ) {
							cat.error("GFIGenericMsg(String xmlStr): Invalid majVers, minVers");
							cat.error("Message is: \n"+xmlStr);
							throw new GFIInvalidXmlException("Invalid majVers, minVers");
						}
						// Double.valueOf throws the unchecked NumberFormatException on non-numeric
						// text, which none of this constructor's catch blocks wraps.
						boolean isCompatible =
						 map.isEntityMajMinVerCompatible(map.getMajVers(),
							map.getMinVers(),
							Double.valueOf(majVersStr), Double.valueOf(minVersStr));
						if(!isCompatible) {
							String errMsg = "Entity with Major Version Number:"+map.getMajVers()+
							 " and Minor Version Number:"+map.getMinVers()+
							 " is not compatible with Message having Major Version Number:"+majVersStr+
							 " and Minor Vesrsion Number:"+minVersStr;
							 cat.error("GFIGenericMsg(String xmlStr): \n"+errMsg);
							 cat.error("Message is: \n"+xmlStr);
							 throw new GFIMajMinVerException(3,
							 errMsg, 2, true) ;
						}

						GFIBaseEntity entity = map.getEntity(xpp);
						entityList.add(entity);
					}
				}
				// Skips any leftover content up to the entityList end tag, then steps past it.
				while(!((xpp.getEventType() == XmlPullParser.END_TAG) &&
					FLD_ENTITY_LIST.equals(xpp.getName())) ) {
					xpp.nextTag();
				}
				xpp.nextTag();
			}

			// Skips any elements after entityList that the parser does not know, up to the
			// GenericMsg end tag.
			while((xpp.getEventType() != XmlPullParser.END_TAG) ||
				!(MY_ELEM_NAME.equals(xpp.getName()))) {
				xpp.nextTag();
			}

			try {
				// After the root end tag nextTag reaches END_DOCUMENT and throws, since that is
				// not a tag; that case is expected and swallowed, while any other content after
				// the root is rethrown.
				xpp.nextTag();
			} catch(XmlPullParserException exc) {
				if(xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
					throw exc;
				}
			}

			// Reached only when every required field and entity was read without error.
			valid = true;
		} catch(XmlPullParserException exc) {
			throw new GFIInvalidXmlException(exc.toString());
		} catch(IOException exc) {
			throw new GFIInvalidXmlException(exc.toString());
		}

	}


	/**
	 * Writes a plain text dump, not XML; creationTime appears in Date.toString form, and pairs
	 * appear in Hashtable order.
	 */
	public void print(PrintStream out) {

		out.println(" msgId = " + msgId);
		out.println(" inRespToMsgId = " + inRespToMsgId);
		out.println(" creatorId = " + creatorId);
		out.println(" creatorUserId = " + creatorUserId);
		out.println(" receiverUserId = " + receiverUserId);
		out.println(" creationTime = " + creationTime);
		out.println(" msgType = " + msgType);

		/* display NameVal list */

		Set set = nameValList.entrySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {

			Map.Entry entry = (Map.Entry)iterator.next();
			String name = (String) entry.getKey();
			String val = (String) entry.getValue();

			out.println("\t" + name + " = " + val);
		}

		Iterator entityIterator = entityList.iterator();
		GFIBaseEntity e = null;
		while (entityIterator.hasNext()) {

			e = (GFIBaseEntity)entityIterator.next();
			out.println("------------------------- Begin Entity -------------------------");
			e.print(out);
			out.println("------------------------- End Entity -------------------------");
		}

	}

	///////   XML I/O Routines (Ends)    ////////////


	public GFIGenericMsg(String creatorId, String creatorUserId, String msgType) {

		// Chains to the no-argument constructor, then checks each argument before storing it.
		this();

		if (creatorId == null)
			throw new IllegalArgumentException("creatorId must be non-null");

		if (creatorUserId == null)
			throw new IllegalArgumentException("creatorUserId must be non-null");

		if (msgType == null)
			throw new IllegalArgumentException("msgType must be non-null");

		this.creatorId = creatorId;
		this.creatorUserId = creatorUserId;
		// receiverUserId defaults to UNKNOWN and msgId stays 0 until setMsgId or the four-argument
		// constructor sets it.
		this.receiverUserId = "UNKNOWN";
		this.msgType = msgType;
		valid = true;

	}

	GFIGenericMsg(long msgId, String creatorId, String creatorUserId, String msgType) {

		this(creatorId, creatorUserId, msgType);

		// Checked after the chained constructor, so a null name argument is reported before a bad
		// msgId; 0 and negatives are rejected.
		if (msgId < 1)
		  throw new IllegalArgumentException("msgId must be > 0");

		this.msgId = msgId;

	}

	/**
	 * Package-private setters and getters let same-package code assign ids and the receiver after
	 * construction, with no range check.
	 */
	final void setMsgId(long msgId) { this.msgId = msgId; }

	final void setInRespToMsgId(long inRespToMsgId) { this.inRespToMsgId = inRespToMsgId; }

	final void setReceiverUserId(String receiverUserId) { this.receiverUserId = receiverUserId; }

	final long getMsgId() { return(msgId); }

	final long getInRespToMsgId() { return(inRespToMsgId); }

	/**
	 * Writes one element with the text as its content; the element name itself is not escaped.
	 */
	private void addTagVal(String name, String text, boolean isCdata,
														StringWriter strWriter) {

		strWriter.write("<" + name + ">");
		// With isCdata false the text is written with its markup escaped; every caller in this
		// class passes false.
		if (isCdata == true) strWriter.write(EntityParser.getInstance().getAsCData(text));
		else                 strWriter.write(EntityParser.getInstance().escapeMarkupChars(text));
		strWriter.write("</" + name + ">");

	}

    //Testdriver

    public static void main(String args[]) {

		// With no file argument the driver prints usage and exits with status 2.
		if(args.length < 1) {
			System.err.println("USAGE: GFIGenericMsg < file to be parsed>");
			System.exit(2);
		}

		// Raises the root category to DEBUG so the parser's per-entity debug lines are shown.
		cat.getRoot().setPriority(Priority.DEBUG);

		//Initilize Hashtable of xmlMapclasses.
		installMaps();

		String fileName = args[0];
		try {
			EntityParser.getInstance();
			FileInputStream fileStream = new FileInputStream(fileName);
			// Reads the file in one call into a buffer sized by available() and decodes it with
			// the platform default charset.
			int len = fileStream.available();
			byte buf[] = new byte[len];
			fileStream.read(buf);
			String xmlText = new String(buf);
			// Extract From Xml
			for(int i=0; i<1; i++) {
				long startTimeXml2Generic = System.currentTimeMillis();
				GFIGenericMsg genericMsg = new GFIGenericMsg(xmlText);
				long endTimeXml2Generic = System.currentTimeMillis();
				System.out.println("Time taken for xml ==> GFIGenericMsg: "+(endTimeXml2Generic - startTimeXml2Generic));

				// To Xml Again
				long startTimeGeneric2Xml = System.currentTimeMillis();
				String xmlGenerated = genericMsg.getXmlString();
				long endTimeGeneric2Xml = System.currentTimeMillis();
				System.out.println("Time taken for GFIGenericMsg ==> xml : "+(endTimeGeneric2Xml - startTimeGeneric2Xml));
				System.out.println(xmlGenerated);
			}

		} catch(Exception exc) {
			exc.printStackTrace();
			System.err.println("Got the following exception while parsing");
			System.err.println(exc);
		}
    }

	// This method installs Entity - Xml Map objects so
	// that xml -> entity parsing can take place

	private static void installMaps() {
		// Installs each map class by name in a fixed order; the first failure logs the error and
		// exits with status 1, skipping the rest.
		try {
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIAccountXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBasketContainerXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBasketXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBeaconAppStateXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBeaconAppStatsXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBeaconExceptionXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBeaconHeartBeatXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIBenchmarkXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIChainOfferingXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIClosingPriceXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFICommercialPaperProgramXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIDeskProfileXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIExecReqAckXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIExecutionRequestXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIGPProfileXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIOfferingXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIOnlineIdsXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIOnlineProfilesXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIOrderXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIPermissionProfileXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIPositionXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIPriceXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIProductXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFISpreadXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIStrategyExecSrcXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIStrategyProfileXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIStrategyXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFITradeExecutionXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFITraderIdsXmlMap");
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIValidAccountListXmlMap");
        } catch(Exception exc) {
			cat.error(exc.toString());
			System.exit(1);
		}
	}

}
