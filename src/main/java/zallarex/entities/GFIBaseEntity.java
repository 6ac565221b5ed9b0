package zallarex.entities;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GFIBaseEntity
 * An entity of one type: its fields by name, in order. A field holds a String, or a
 * GFIEntityList of nested entities. Fields nothing reads keep the values they were parsed with.
 */
public class GFIBaseEntity implements Serializable {

    static final String ENTITY_ID = "entity_id";

    private int entityType;
    private LinkedHashMap fields = new LinkedHashMap();

    public GFIBaseEntity(int entityType) {
        this.entityType = entityType;
    }

    public int getEntityType() {
        return entityType;
    }

    public Object getField(String name) {
        return fields.get(name);
    }

    /** value: a String or a GFIEntityList; null removes the field. */
    public void setField(String name, Object value) {
        if (value == null) fields.remove(name);
        else fields.put(name, value);
    }

    Map getFields() {
        return fields;
    }

    public void print(PrintStream out) {
        print(out, "");
    }

    private void print(PrintStream out, String indent) {
        out.println(indent + " entityType = " + entityType);
        for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
            Map.Entry f = (Map.Entry) it.next();
            if (f.getValue() instanceof GFIEntityList) {
                out.println(indent + " " + f.getKey() + ":");
                for (Iterator l = ((GFIEntityList) f.getValue()).iterator(); l.hasNext();)
                    ((GFIBaseEntity) l.next()).print(out, indent + "\t");
            } else {
                out.println(indent + " " + f.getKey() + " = " + f.getValue());
            }
        }
    }
}
