/*
 * Stand-in for the OrbixWeb profile server's RequestProfile service, which cannot be had.
 * It answers each look-up from a plain data file or URL holding the profiles in entity XML:
 * <profiles> with one <AresUserProfile> element per user (see zallarex/services/profiles.xml).
 * The data is read again on every call, as a server answers from its current data.
 */
package zallarex.orbixweb.profileservice;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

import zallarex.entities.EntityParser;
import zallarex.entities.GFIAresUserProfileEntity;
import zallarex.entities.GFIEntityFactory;
import zallarex.entities.GFIEntityList;
import zallarex.entities.GFITraderIdsEntity;
import zallarex.entities.GFIUserGroupEntity;
import zallarex.orbixweb.profileservice.RequestProfilePackage.ProfileNotFoundException;

public class RequestProfile {

    private final URL source;

    /** location: a URL, or a file path. */
    public RequestProfile(String location) throws Exception {
        URL u;
        try {
            u = new URL(location);
        } catch (MalformedURLException e) {
            u = new File(location).toURI().toURL();
        }
        source = u;
        GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIAresUserProfileXmlMap");
        GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFITraderIdsXmlMap");
        GFIEntityFactory.installEntityMessageMap("zallarex.entities.GFIUserGroupXmlMap");
    }

    /** The profiles with a trader id of this SOE login; "*" gives every profile. */
    public GFIAresUserProfileEntity[] getAresProfileByLogin(String login) throws Exception {
        ArrayList found = new ArrayList();
        for (Iterator p = load().iterator(); p.hasNext();) {
            GFIAresUserProfileEntity prof = (GFIAresUserProfileEntity) p.next();
            if ("*".equals(login) || findTraderId(prof, login, null) != null) found.add(prof);
        }
        if (found.isEmpty() && !"*".equals(login))
            throw new ProfileNotFoundException("no profile for login " + login);
        return (GFIAresUserProfileEntity[]) found.toArray(new GFIAresUserProfileEntity[0]);
    }

    /** The profiles in the group with this mnemonic. */
    public GFIAresUserProfileEntity[] getAresProfileByMnemonic(String mnemonic) throws Exception {
        ArrayList found = new ArrayList();
        for (Iterator p = load().iterator(); p.hasNext();) {
            GFIAresUserProfileEntity prof = (GFIAresUserProfileEntity) p.next();
            GFIEntityList groups = prof.getUserGroupList();
            for (Iterator g = (groups == null ? new ArrayList() : groups).iterator(); g.hasNext();) {
                if (mnemonic.equals(((GFIUserGroupEntity) g.next()).getGroupMnemonic())) {
                    found.add(prof);
                    break;
                }
            }
        }
        if (found.isEmpty())
            throw new ProfileNotFoundException("no profile in group " + mnemonic);
        return (GFIAresUserProfileEntity[]) found.toArray(new GFIAresUserProfileEntity[0]);
    }

    /** The profile holding the trader id with this trader number. */
    public GFIAresUserProfileEntity getTraderProfileData(String traderNum) throws Exception {
        for (Iterator p = load().iterator(); p.hasNext();) {
            GFIAresUserProfileEntity prof = (GFIAresUserProfileEntity) p.next();
            if (findTraderId(prof, null, traderNum) != null) return prof;
        }
        throw new ProfileNotFoundException("no profile for trader number " + traderNum);
    }

    private static GFITraderIdsEntity findTraderId(GFIAresUserProfileEntity prof, String login, String traderNum) {
        GFIEntityList ids = prof.getTraderIdsList();
        for (Iterator i = (ids == null ? new ArrayList() : ids).iterator(); i.hasNext();) {
            GFITraderIdsEntity id = (GFITraderIdsEntity) i.next();
            if ((login != null && login.equals(id.getSOELogin()))
                || (traderNum != null && traderNum.equals(id.getTraderNum())))
                return id;
        }
        return null;
    }

    private ArrayList load() throws Exception {
        String xml;
        InputStream in = source.openStream();
        try {
            xml = new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
        XmlPullParser xpp = EntityParser.getInstance().parse(xml);
        xpp.require(XmlPullParser.START_TAG, null, "profiles");
        xpp.nextTag();
        ArrayList profiles = new ArrayList();
        while (xpp.getEventType() == XmlPullParser.START_TAG)
            profiles.add(EntityParser.getEntity(xpp));
        return profiles;
    }
}
