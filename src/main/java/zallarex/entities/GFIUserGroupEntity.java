package zallarex.entities;

/**
 * GFIUserGroupEntity
 * A user group a profile belongs to.
 */
public class GFIUserGroupEntity extends GFIBaseEntity {

    public GFIUserGroupEntity() {
        super(GFIUserGroupXmlMap.ENTITY_TYPE);
    }

    public String getGroupMnemonic() {
        return (String) getField("groupMnemonic");
    }
}
