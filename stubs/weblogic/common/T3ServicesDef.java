/* Stand-in for part of the WebLogic 6.1 startup API (weblogic.common): only the members this project calls. */
package weblogic.common;

/** The server's services handed to a startup class; the project calls none of them. */
public interface T3ServicesDef {
}
