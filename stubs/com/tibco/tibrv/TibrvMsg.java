/* Stand-in for TIBCO Rendezvous (com.tibco.tibrv): subject-based publish/subscribe delivered inside the JVM; only the members this project calls. */
package com.tibco.tibrv;

import java.util.LinkedHashMap;
import java.util.Map;

/** A message: named fields and the subject it was sent on. Field ids are accepted and not used. */
public class TibrvMsg {
    private final Map<String, Object> fields = new LinkedHashMap<String, Object>();
    private String sendSubject;

    public TibrvMsg() {
    }

    TibrvMsg(TibrvMsg other) {
        fields.putAll(other.fields);
        sendSubject = other.sendSubject;
    }

    public void add(String name, Object value) throws TibrvException {
        if (name == null || value == null) {
            throw new TibrvException("field name and value are required");
        }
        // A name already present has its value replaced here, whereas a Rendezvous message can
        // hold several fields of one name, with get returning the first.
        fields.put(name, value);
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public boolean getAsBoolean(String name, int fieldId) throws TibrvException {
        Object v = field(name);
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v instanceof Boolean ? ((Boolean) v).booleanValue() : Boolean.parseBoolean(v.toString().trim());
    }

    public int getAsInt(String name, int fieldId) throws TibrvException {
        Object v = field(name);
        try {
            return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new TibrvException("field " + name + " is not a number: " + v);
        }
    }

    private Object field(String name) throws TibrvException {
        Object v = fields.get(name);
        if (v == null) {
            throw new TibrvException("field not found: " + name);
        }
        return v;
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) throws TibrvException {
        if (!TibrvTransport.isValidSubject(subject, false)) {
            throw new TibrvException("invalid send subject: " + subject);
        }
        sendSubject = subject;
    }

    public String toString() {
        StringBuffer b = new StringBuffer("{");
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            b.append(b.length() > 1 ? " " : "").append(f.getKey()).append('=');
            b.append(f.getValue() instanceof String ? "\"" + f.getValue() + "\"" : String.valueOf(f.getValue()));
        }
        return b.append('}').toString();
    }
}
