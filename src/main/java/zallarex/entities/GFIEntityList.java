package zallarex.entities;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * GFIEntityList
 * An ordered list of entities.
 */
public class GFIEntityList extends ArrayList {

    /** true when the list holds an entity with the same entity_id as e. */
    public static boolean hasMatchingId(GFIEntityList list, GFIBaseEntity e) {
        Object id = e.getField(GFIBaseEntity.ENTITY_ID);
        if (id == null) return false;
        for (Iterator it = list.iterator(); it.hasNext();) {
            Object o = it.next();
            if ((o instanceof GFIBaseEntity) && id.equals(((GFIBaseEntity) o).getField(GFIBaseEntity.ENTITY_ID)))
                return true;
        }
        return false;
    }
}
