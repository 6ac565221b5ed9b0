/*
 * Represents a named permission with an optional table of string attributes. Equality and hashing
 * go by name alone, so attributes never affect a match. The table is created on the first
 * single-attribute set, and clear() drops it.
 */
package zallarex.security.secsvc;

import java.security.acl.Permission;
import java.util.Hashtable;

//

//    CLASS     SecPermission

//



public class SecPermission
implements Permission {

    static org.apache.log4j.Category cat = org.apache.log4j.Category.getInstance( SecPermission.class.getName() );

    // Ensure that log4j remains configured for the package:
    static {
        if ( org.apache.log4j.Category.getRoot().getAllAppenders().hasMoreElements() == false ) {
            org.apache.log4j.BasicConfigurator.configure();
            org.apache.log4j.Category.getRoot().setPriority( org.apache.log4j.Priority.WARN );
        }
    }

    private String mName;
    private Hashtable mAttribInfo;

    public SecPermission( String name, Hashtable attribInfo ) {
        mName = name;
        mAttribInfo = attribInfo;
    }

    public SecPermission( String name ) {
        mName = name;
        mAttribInfo = null;
    }

    public String getName() {
        return mName;
    }

    /**
     * Compares the toString() of both sides, so a plain String can match: new
     * SecPermission("read").equals("read") is true.
     */
    public boolean equals( Object another ) {
        if ( another == null ) {
            return false;
        }
        return this.toString().equals( another.toString() );
    }


    public void clear() {
        mAttribInfo = null;
    }


    /**
     * Creating the table here lets a permission built from a name alone take attributes later.
     */
    public void setAttribute( String name, String value ) {
        if ( mAttribInfo == null ) {
            mAttribInfo = new Hashtable( 1 );
        }
        mAttribInfo.put( name, value );
    }

    public void setAttribute( Hashtable attribs ) {
        mAttribInfo = attribs;
    }

    /**
     * Answers null both when there is no table and when the name is absent.
     */
    public String getAttribute( String name ) {
        if ( mAttribInfo == null ) {
            return null;
        }
        return (String)mAttribInfo.get( name );
    }

    public String toString() {
        return getName();
    }

    /**
     * Built from the name, as equals() is, so equal permissions share a hash.
     */
    public int hashCode() {
        return this.toString().hashCode();
    }

}
