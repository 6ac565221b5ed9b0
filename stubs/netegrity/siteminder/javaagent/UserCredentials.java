/* Stand-in for the SiteMinder Java Agent API (netegrity.siteminder.javaagent): only the members this project calls. */
package netegrity.siteminder.javaagent;

/** A user name and password; empty credentials ask AgentAPI.login to re-validate a session. */
public class UserCredentials {
    public String name;
    public String password;

    public UserCredentials() {
    }

    public UserCredentials(String name, String password) {
        this.name = name;
        this.password = password;
    }
}
