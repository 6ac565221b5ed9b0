package zallarex.entities;

import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zallarex.exception.GFIInvalidXmlException;

/**
 * EntityParser
 * XmlPull parsing helpers and the registry of installed entity maps.
 */
public class EntityParser {

    private static final EntityParser instance = new EntityParser();

    private static final Hashtable mapsByName = new Hashtable();
    private static final Hashtable mapsByType = new Hashtable();

    public static EntityParser getInstance() {
        return instance;
    }

    static void register(GFIXmlMap map) {
        mapsByName.put(map.getTypeName(), map);
        mapsByType.put(Integer.valueOf(map.getEntityType()), map);
    }

    public static GFIXmlMap getMapObject(int entityType) {
        return (GFIXmlMap) mapsByType.get(Integer.valueOf(entityType));
    }

    public static GFIXmlMap getMapObject(String typeName) {
        return (GFIXmlMap) mapsByName.get(typeName);
    }

    /** A parser over xml, standing on the root element's start tag. */
    public XmlPullParser parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser xpp = new KXmlParser();
        xpp.setInput(new StringReader(xml));
        xpp.nextTag();
        return xpp;
    }

    /**
     * When the parser stands on the start tag of tag: its text, and the parser moves on to the
     * next tag. Otherwise null, and the parser stays.
     */
    public static String getElementValue(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException {
        if (xpp.getEventType() != XmlPullParser.START_TAG || !tag.equals(xpp.getName()))
            return null;
        String text = xpp.nextText();
        xpp.nextTag();
        return text;
    }

    /** getElementValue read as a number (a Long, or a Double when it has a fraction). */
    public static Number getElementValueAsNumber(XmlPullParser xpp, String tag)
            throws XmlPullParserException, IOException {
        String text = getElementValue(xpp, tag);
        if (text == null) return null;
        text = text.trim();
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException e2) {
                throw new XmlPullParserException(tag + " is not a number: " + text, xpp, null);
            }
        }
    }

    /** Escapes the characters that cannot stand as they are in XML text or a quoted attribute. */
    public String escapeMarkupChars(String s) {
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  b.append("&amp;");  break;
                case '<':  b.append("&lt;");   break;
                case '>':  b.append("&gt;");   break;
                case '\'': b.append("&apos;"); break;
                case '"':  b.append("&quot;"); break;
                default:   b.append(c);
            }
        }
        return b.toString();
    }

    public String getAsCData(String s) {
        return "<![CDATA[" + s + "]]>";
    }

    /**
     * Reads the entity element the parser stands on through the map its mytype names, after
     * checking the map's version against myMajVers/myMinVers; the parser ends on the next tag.
     */
    public static GFIBaseEntity getEntity(XmlPullParser xpp) throws XmlPullParserException,
            IOException, GFIInvalidXmlException, GFIMapNotFoundException, GFIMajMinVerException {
        String typeName = xpp.getAttributeValue("", "mytype");
        GFIXmlMap map = (typeName == null) ? null : getMapObject(typeName);
        if (map == null)
            throw new GFIMapNotFoundException("no XML map for entity type " + typeName);
        String maj = xpp.getAttributeValue("", "myMajVers");
        String min = xpp.getAttributeValue("", "myMinVers");
        if (maj == null || min == null)
            throw new GFIInvalidXmlException("Invalid majVers, minVers of " + typeName);
        if (!map.isEntityMajMinVerCompatible(map.getMajVers(), map.getMinVers(),
                Double.valueOf(maj), Double.valueOf(min)))
            throw new GFIMajMinVerException(3, typeName + " version " + maj + "." + min
                + " is not compatible with map version " + map.getMajVers() + "." + map.getMinVers(), 2, true);
        return map.getEntity(xpp);
    }
}
