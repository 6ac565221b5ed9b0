/*
 * Tests that a generic message parses from XML, prints itself through main, and survives being
 * written to XML and parsed back. The entity maps are installed once before any test, and the
 * sample file and its UTF-8 text are kept in static fields that all tests share. Messages are
 * compared by assertSameMsg: it checks the header fields and the name/value pairs, and it compares
 * entities by writing each one out through its installed map. checkedErrors edits one piece of the
 * sample text at a time to get each checked exception.
 */
package zallarex.desktop.client;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import zallarex.entities.EntityParser;
import zallarex.entities.GFIAccountXmlMap;
import zallarex.entities.GFIBaseEntity;
import zallarex.entities.GFIBasketXmlMap;
import zallarex.entities.GFIEntityFactory;
import zallarex.entities.GFIEntityList;
import zallarex.entities.GFIMajMinVerException;
import zallarex.entities.GFIMapNotFoundException;
import zallarex.entities.GFITraderIdsXmlMap;
import zallarex.exception.GFIInvalidXmlException;

public class GFIGenericMsgTest {

    static File sample;
    static String sampleXml;

    @BeforeClass
    public static void installMaps() throws Exception {
        // Entity types in the sample are looked up through these maps, so the maps must be
        // installed before any message is parsed; each name becomes a class name such as
        // zallarex.entities.GFIAccountXmlMap.
        for (String m : new String[] {"Account", "Basket", "Order", "TraderIds"})
            GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFI" + m + "XmlMap");
        // The sample sits beside this class on the classpath and is read as UTF-8 text, so
        // checkedErrors can change it with plain string replacement.
        sample = new File(GFIGenericMsgTest.class.getResource("sample-msg.xml").toURI());
        sampleXml = new String(Files.readAllBytes(sample.toPath()), "UTF-8");
    }

    @Test
    public void programPrintsTheMessageXmlWhichParsesBack() throws Exception {
        // Standard output goes to a buffer while main runs and is restored in finally, even if
        // main throws, so later output is not swallowed.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            GFIGenericMsg.main(new String[] {sample.getPath()});
        } finally {
            System.setOut(out);
        }
        // trim drops the trailing newline, so the last line is the printed XML and not an empty
        // string; any earlier lines are ignored.
        String[] lines = buf.toString().trim().split("\n");
        String printed = lines[lines.length - 1];
        assertTrue(printed, printed.startsWith("<GenericMsg "));
        GFIGenericMsg fromFile = new GFIGenericMsg(sampleXml);
        assertEquals(3, fromFile.getEntityList().size());
        // The sample's note value must come back with its less-than sign decoded.
        assertEquals("it's < 5", fromFile.getValue("note"));
        assertSameMsg(fromFile, new GFIGenericMsg(printed));
    }

    @Test
    public void builtMessageSurvivesTheXmlRoundTrip() throws Exception {
        GFIGenericMsg msg = new GFIGenericMsg(9, "APP1", "jsmith", "NOTE");
        // Quotes, ampersands, angle brackets and an empty value all have to survive escaping.
        msg.addNameValue("text", "O'Brien & Co <b>");
        msg.addNameValue("empty", "");
        GFIBaseEntity acct = new GFIBaseEntity(GFIAccountXmlMap.ENTITY_TYPE);
        acct.setField("name", "<A & 'B'>");
        GFIBaseEntity trader = new GFIBaseEntity(GFITraderIdsXmlMap.ENTITY_TYPE);
        trader.setField("soeLogin", "jsmith");
        GFIEntityList traders = new GFIEntityList();
        traders.add(trader);
        GFIBaseEntity basket = new GFIBaseEntity(GFIBasketXmlMap.ENTITY_TYPE);
        // A nested entity list stored as a field tests that lists inside entities round-trip.
        basket.setField("traders", traders);
        msg.addEntity(acct);
        msg.addEntity(basket);

        GFIGenericMsg back = new GFIGenericMsg(msg.getXmlString());
        assertTrue(back.isValid());
        assertEquals("O'Brien & Co <b>", back.getValue("text"));
        assertEquals("<A & 'B'>", ((GFIBaseEntity) back.getEntityList().get(0)).getField("name"));
        GFIEntityList l = (GFIEntityList) ((GFIBaseEntity) back.getEntityList().get(1)).getField("traders");
        assertEquals("jsmith", ((GFIBaseEntity) l.get(0)).getField("soeLogin"));
        // the creation time keeps its time of day (to the second)
        assertEquals(msg.getCreationTime().getTime() / 1000, back.getCreationTime().getTime() / 1000);
        assertSameMsg(msg, back);
    }

    @Test
    public void checkedErrors() throws Exception {
        // Each case breaks a valid sample in one place: it drops msgType, makes msgId non-numeric,
        // renames the account type, renames only the first TraderIds type (replaceFirst), or
        // raises the major version from 1 to 2.
        expect(GFIInvalidXmlException.class, sampleXml.replace("<msgType>ORDER_NEW</msgType>", ""));
        expect(GFIInvalidXmlException.class, sampleXml.replace("<msgId>42</msgId>", "<msgId>x</msgId>"));
        expect(GFIMapNotFoundException.class, sampleXml.replace("gfi:AccountType", "gfi:NoSuchType"));
        expect(GFIMapNotFoundException.class, sampleXml.replaceFirst("gfi:TraderIdsType", "gfi:NoSuchType"));
        expect(GFIMajMinVerException.class, sampleXml.replace("myMajVers='1' myMinVers='2'", "myMajVers='2' myMinVers='0'"));
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so it passes this catch; the class
     * must match exactly, and a subclass fails.
     */
    private static void expect(Class<?> type, String xml) {
        try {
            new GFIGenericMsg(xml);
            fail("expected " + type.getName());
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }

    private static void assertSameMsg(GFIGenericMsg a, GFIGenericMsg b) throws Exception {
        assertEquals(a.getMsgId(), b.getMsgId());
        assertEquals(a.getInRespToMsgId(), b.getInRespToMsgId());
        // The four header strings are joined into one comparison, so a mismatch shows both joined
        // strings.
        assertEquals(a.getCreatorId() + a.getCreatorUserId() + a.getReceiverUserId() + a.getMsgType(),
                     b.getCreatorId() + b.getCreatorUserId() + b.getReceiverUserId() + b.getMsgType());
        // Names are sorted because getAllNames may return them in any order.
        String[] names = a.getAllNames();
        Arrays.sort(names);
        String[] namesB = b.getAllNames();
        Arrays.sort(namesB);
        assertArrayEquals(names, namesB);
        for (String n : names) assertEquals(a.getValue(n), b.getValue(n));
        assertEquals(entitiesXml(a.getEntityList()), entitiesXml(b.getEntityList()));
    }

    /**
     * Entities count as equal when their maps write identical XML, for example the account name
     * "<A & 'B'>" escaped the same way on both sides.
     */
    private static String entitiesXml(GFIEntityList l) throws Exception {
        StringWriter w = new StringWriter();
        for (Object e : l)
            EntityParser.getMapObject(((GFIBaseEntity) e).getEntityType()).getXmlElement((GFIBaseEntity) e, w);
        return w.toString();
    }
}
