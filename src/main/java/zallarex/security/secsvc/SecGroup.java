package zallarex.security.secsvc;

import zallarex.security.exception.SecurityServiceException;
import zallarex.security.secsystem.SecSystemException;
import zallarex.security.secsystem.SecSystemPrincipal;
import zallarex.security.secsystem.SecSystemSession;

import java.io.Serializable;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;
import java.util.Hashtable;

//

//    CLASS     SecGroup

//

//  Methods:    isMember()      Determines whether or not given Principal (User)

//                                  is a member of this group.

//

//              addMember()     Adds a member unless members are frozen.

//              removeMember()  Removes a member unless members are frozen.

//              members()       Returns the cached members.

//

//  ----------- --- --------------- ----------------------------------------------

//



public class SecGroup
extends SecUserImpl implements Group, Serializable {

    /**
     * One log4j category shared by every SecGroup instance.
     */
    static org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance( SecGroup.class.getName() );

    // Ensure that log4j remains configured for the package:
    static {
        // Configures root logging at WARN only when no appender exists yet.
        if ( org.apache.log4j.Category.getRoot().getAllAppenders().hasMoreElements() == false ) {
            org.apache.log4j.BasicConfigurator.configure();
            org.apache.log4j.Category.getRoot().setPriority( org.apache.log4j.Priority.WARN );
        }
    }

    //
    //  Cached members, keyed by name.  Once frozen, members can no longer
    //  be added or removed.
    //

    private Hashtable members;
    /**
     * Once set, this stays true. freezeMembers() is the only writer, and nothing resets it.
     */
    private boolean mbMembersFrozen;


    SecGroup(
            String name,
            SecSystemSession session
    ) {

        // getProfile() is static because it runs before the superclass constructor. When the
        // principal lookup fails it returns null, and that null is passed on as the profile.
        super( name, getProfile( name, session ), session);

        cat.debug("Entering SecGroup(" + name + ")");

        members = new Hashtable();

        mbMembersFrozen = false;

        cat.debug("Leaving SecGroup()");

    }

    /**
     * One-way: after this call, addMember() and removeMember() always return false.
     */
    void freezeMembers() {
        mbMembersFrozen = true;
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  1   addMember()

    //

    //  Purpose:    Interface method implementation.  Add a member to the group.

    //

    //  Params:     user    (i)  Principal to add to group.

    //

    //  Returns:    true    - Principal added.

    //              false   - Principal null, self, already a member, not a

    //                          User/Group, or members are frozen.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean addMember( Principal user ) {

        if ( user == null ) {
            return false;   // Cannot add null
        }
        if ( ( user instanceof zallarex.security.secsvc.SecUser == false ) &&
                ( user instanceof zallarex.security.secsvc.SecGroup == false ) ) {
            return false;   // Only User or Group allowed
        }
        if ( equals( user ) ) {
            return false;   // Cannot add self
        }
        if ( isMember( user ) ) {
            return false;   // Already a member of group
        }
        if ( mbMembersFrozen ) {
            return false;   // Members are frozen
        }

        // The key is the principal's toString(). A different principal with the same string
        // replaces the stored one, because isMember() compares values, not keys.
        members.put( user.toString(), user );

        return true;
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  2   removeMember()

    //

    //  Purpose:    Interface method implementation.  Removes a Principal (User) from

    //              the group.

    //

    //  Params:     user    (i)  Principal (User) to remove.

    //

    //  Returns:    true    - Principal removed. false    - Principal not a member.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean removeMember( Principal user ) {

        // isMember() already handles null, so a null user returns false here without an exception.
        if ( isMember( user ) == false ) {
            return false;
        }

        if ( mbMembersFrozen ) {
            return false;
        }

        // Objects hashed on name
        members.remove( user.toString() );

        return true;
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  3   isMember()

    //

    //  Purpose:    Interface method implementation.  Determine if given

    //              Principal is a member of the group.

    //

    //  Params:     member  (i)  Principal (User/Group) to check.

    //

    //  Returns:    true    - Principal is a member.

    //              false   - Principal is not a member.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public boolean isMember( Principal member ) {

        if ( member == null ) {
            cat.debug("Entering isMember()");
            cat.info( "Member passed is null" );
            cat.debug("Leaving isMember():false");
            return false;
        }

        //
        // Only the cached members are checked to see if the principal is a member.
        //

        if ( members.contains( member ) ) {
            // Hashtable.contains() searches values, so membership depends on equals() against the
            // stored principals, not on the name key. Members of nested groups are not searched.
            cat.debug("Leaving " + getName() + ".isMember(" + member.toString() + "):true");
            return true;
        }

        cat.debug("Leaving " + getName() + ".isMember(" + member.toString() + "):false");

        return false;
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method:     hasGroup

    //

    //  Purpose:    Determines if the user has the group authority.

    //

    //  Params:     userForVerification - IN. User for which the authority is

    //                  verified.

    //              groupName - IN. Name of the group authority.

    //

    //  Returns:    true - If the user has the authority;

    //              false - If the user does not have the authority.

    //

    //  ------- --- ----- ----------------------------------------------------------

    private boolean hasGroup(
            SecUser userForVerification,
            String groupName) throws SecurityServiceException {

        // Membership comes from the security system, not the cached members. A new ACL is built on
        // every call, so its permission cache is not shared between calls.
        cat.debug("Entering hasGroup(" + userForVerification.getName() + ", " + groupName + ")");

        SecPermission permission = new SecPermission( groupName);

        // The attribute is not part of the ACL cache key, which uses only the permission name.
        permission.setAttribute("@prf_id", groupName);

        SecAcl aclForGroup = new SecAcl("prf_member", mSession);

        //Group membership is determined by prf_member
        boolean ret = aclForGroup.checkPermission( userForVerification, permission);

        cat.debug("Leaving hasGroup():" + ( ret ? "true" : "false" ) );

        return ret;
    } // hasGroup


    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  1   members()

    //

    //  Purpose:    Returns an enumeration of the cached members of this group.

    //

    //  Returns:    Enumeration of member Principals of the group.

    //

    //  ------- --- ----- ----------------------------------------------------------

    public Enumeration members() {

        // The enumeration runs over the live table, so later additions or removals may show
        // through.
        cat.debug(getName() + ".members() returning " + members.size() + " entries");

        return members.elements();
    }

    //

    //  ------- --- ----- ----------------------------------------------------------

    //  Method  2.  getProfile()    Returns the principal's profile

    //

    //  Purpose:    Returns the profile stored in the security system.

    //

    //  Params:     userName    (i)  Entity name to use for search.

    //              session     (i)  Open security system session.

    //

    //  Returns:    Set (hashtable) of the profile attributes, or null if the

    //              principal was not found.

    //

    //  ------- --- ----- ----------------------------------------------------------

    private static Hashtable getProfile(
            String userName,
            SecSystemSession session ) {

        // Returns null, after logging at info level, when the security system reports the
        // principal as missing.
        SecSystemPrincipal prn = null;


        // The security system interface presents the user profile
        // when getting a principal.

        try {
            prn = session.getPrincipal( userName );
        }
        catch ( SecSystemException ssE ) {
            cat.info( userName + " Not found in security system" );
            return null;
        }

        return prn.getProfile();
    }

}
