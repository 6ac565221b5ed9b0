package zallarex.orbixweb.profileservice.RequestProfilePackage;

/**
 * ProfileNotFoundException
 * The profile service's answer to a look-up that matches no profile.
 */
public class ProfileNotFoundException extends Exception {

    public ProfileNotFoundException() {
        super();
    }

    public ProfileNotFoundException(String reason) {
        super(reason);
    }
}
