package zallarex.entities;

/**
 * GFIAresUserProfileEntity
 * A user's profile: its trader ids and its user groups.
 */
public class GFIAresUserProfileEntity extends GFIBaseEntity {

    public GFIAresUserProfileEntity() {
        super(GFIAresUserProfileXmlMap.ENTITY_TYPE);
    }

    /** The GFITraderIdsEntity list, or null when the profile has none. */
    public GFIEntityList getTraderIdsList() {
        Object l = getField("traderIdsList");
        return (l instanceof GFIEntityList) ? (GFIEntityList) l : null;
    }

    /** The GFIUserGroupEntity list, or null when the profile is in no group. */
    public GFIEntityList getUserGroupList() {
        Object l = getField("userGroupList");
        return (l instanceof GFIEntityList) ? (GFIEntityList) l : null;
    }

    public Object getentity_id() {
        return getField(ENTITY_ID);
    }
}
