/* Stand-in for WebLogic 6.1's weblogic.common.T3StartupDef: the startup class the server runs at boot. */
package weblogic.common;

import java.util.Hashtable;

public interface T3StartupDef {
    void setServices(T3ServicesDef services);

    String startup(String name, Hashtable args) throws Exception;
}
