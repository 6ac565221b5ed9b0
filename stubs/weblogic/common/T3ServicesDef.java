/* Stand-in for WebLogic 6.1's weblogic.common.T3ServicesDef: the server services handed to a startup class (a type only). */
package weblogic.common;

public interface T3ServicesDef {
}
