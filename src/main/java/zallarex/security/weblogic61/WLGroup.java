package zallarex.security.weblogic61;

import zallarex.security.secsvc.SecGroup;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Enumeration;

public class WLGroup extends WLUser implements Group {

    public WLGroup( SecGroup grp) {
        super( grp);
        mGrp = grp;
    }

    public SecGroup getGroup() {
        return mGrp;
    }

    /**
     * Checks if the specified principal is a member of this group.
     * @param member The principal to check for membership.
     * @return True if the member is a member of this group, else false
     */
    public boolean isMember(Principal member) {

        return mGrp.isMember( member);

    }

    /**
     * Returns an enumeration of the members in this group.
     * The members of this enumeration are of type Principal.
     * @return an enumeration of the group members.
     */
    public Enumeration members() {

        return mGrp.members();

    }

    /**
     * Adds the specified member to this group.
     * @param user The principal to add to this group.
     * @return true if the member was successfully added, false if the principal was already a member.
     */
    public boolean addMember(Principal user) {

        return mGrp.addMember( user);

    }

    /**
     * Removes the specified member from the group.
     * @param user The principal to remove from this group
     * @return true if the principal was removed, false if the principal wasn't in the group to begin with.
     */
    public boolean removeMember(Principal user) {

        return mGrp.removeMember( user);

    }

    private SecGroup mGrp;

}
