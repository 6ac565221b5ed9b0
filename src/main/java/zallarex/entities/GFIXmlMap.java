package zallarex.entities;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zallarex.exception.GFIInvalidXmlException;

/**
 * GFIXmlMap
 * Turns the entities of one type into XML and back. An entity is written as
 * <pre>
 * &lt;Name mytype='gfi:NameType' myMajVers='1' myMinVers='0'&gt;
 *   &lt;field&gt;text&lt;/field&gt; ... &lt;listField&gt;nested entity elements&lt;/listField&gt;
 * &lt;/Name&gt;
 * </pre>
 * Each map names its element, entity type number and version.
 */
public abstract class GFIXmlMap {

    private final String elementName;
    private final String typeName;
    private final int entityType;
    private final int majVers;
    private final int minVers;

    protected GFIXmlMap(String elementName, int entityType, int majVers, int minVers) {
        this.elementName = elementName;
        this.typeName = "gfi:" + elementName + "Type";
        this.entityType = entityType;
        this.majVers = majVers;
        this.minVers = minVers;
    }

    public String getTypeName() { return typeName; }

    public int getEntityType() { return entityType; }

    public int getMajVers() { return majVers; }

    public int getMinVers() { return minVers; }

    /** An entity of another major version cannot be read; minor versions only add fields. */
    public boolean isEntityMajMinVerCompatible(double mapMajVers, double mapMinVers,
                                               double entityMajVers, double entityMinVers) {
        return mapMajVers == entityMajVers;
    }

    /** A new, empty entity of this map's type. */
    protected GFIBaseEntity newEntity() {
        return new GFIBaseEntity(entityType);
    }

    public void getXmlElement(GFIBaseEntity e, StringWriter w) throws Exception {
        EntityParser p = EntityParser.getInstance();
        w.write("<" + elementName + " mytype='" + typeName + "' myMajVers='" + majVers
                + "' myMinVers='" + minVers + "'>");
        for (Iterator it = e.getFields().entrySet().iterator(); it.hasNext();) {
            Map.Entry f = (Map.Entry) it.next();
            w.write("<" + f.getKey() + ">");
            if (f.getValue() instanceof GFIEntityList) {
                for (Iterator l = ((GFIEntityList) f.getValue()).iterator(); l.hasNext();) {
                    GFIBaseEntity n = (GFIBaseEntity) l.next();
                    GFIXmlMap map = EntityParser.getMapObject(n.getEntityType());
                    if (map == null)
                        throw new GFIMapNotFoundException("no XML map for entity type " + n.getEntityType());
                    map.getXmlElement(n, w);
                }
            } else {
                w.write(p.escapeMarkupChars(String.valueOf(f.getValue())));
            }
            w.write("</" + f.getKey() + ">");
        }
        w.write("</" + elementName + ">");
    }

    /**
     * Reads the whole entity element the parser stands on and leaves the parser on the next tag.
     * A field element holding elements is a list of nested entities, else its text is the value.
     */
    public GFIBaseEntity getEntity(XmlPullParser xpp) throws XmlPullParserException, IOException,
            GFIInvalidXmlException, GFIMapNotFoundException, GFIMajMinVerException {
        xpp.require(XmlPullParser.START_TAG, null, elementName);
        GFIBaseEntity e = newEntity();
        xpp.nextTag();
        while (xpp.getEventType() == XmlPullParser.START_TAG) {
            String name = xpp.getName();
            StringBuffer text = new StringBuffer();
            GFIEntityList list = null;
            int ev = xpp.next();
            while (ev != XmlPullParser.END_TAG) {
                if (ev == XmlPullParser.START_TAG) {
                    if (list == null) list = new GFIEntityList();
                    list.add(EntityParser.getEntity(xpp));
                    ev = xpp.getEventType();
                } else {
                    if (ev == XmlPullParser.TEXT) text.append(xpp.getText());
                    ev = xpp.next();
                }
            }
            e.setField(name, list != null ? list : text.toString());
            xpp.nextTag();
        }
        xpp.require(XmlPullParser.END_TAG, null, elementName);
        xpp.nextTag();
        return e;
    }
}
