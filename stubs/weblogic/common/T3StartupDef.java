/* Stand-in for part of the WebLogic 6.1 startup API (weblogic.common): only the members this project calls. */
package weblogic.common;

import java.util.Hashtable;

/** A startup class: the server hands it its services, then calls startup with its name and arguments. */
public interface T3StartupDef {
    void setServices(T3ServicesDef services);

    String startup(String name, Hashtable args) throws Exception;
}
