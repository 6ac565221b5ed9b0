package zallarex.security.util;

import zallarex.security.exception.SecurityServiceException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
* Encapsulates retrieval of configuration properties. 
*
* The properties are first loaded from the URL given by the "url.security.properties" system property.
* If that fails, they are loaded from the file named by the "local.security.properties" system
* property, which defaults to "security.properties".<p>
* If the file cannot be read either, the "security.properties" resource on the class path is used.<p>
*
*/
public class Config
    {

    /**
        Property collection.
    */
    private static Properties mProps = null;

    /**
     * Properties are loaded once and shared by all instances. If every source fails, mProps stays
     * null and the next construction tries again.
     */
    public Config ()
            throws SecurityServiceException
        {
        if (mProps == null)
            {
            mProps = loadProps ();
            }
        }

    /**
        Get a set of properties to work with.

        @return Properties, or null if they could not be read.
    */
    private Properties loadProps ()
                throws SecurityServiceException
        {

        // System property to hold property file mapping
        final String propName = "local.security.properties";
        // URL
        final String urlPropName = "url.security.properties";
        // Default property file
        final String defaultFileName = "security.properties";

        // first try a URL
        try
            {
            // A malformed URL or one that cannot be opened is logged, and the file is tried next.
            String propsFileName = System.getProperty (urlPropName);
            if (propsFileName != null)
                {
                ClassLoader cl = Config.class.getClassLoader ();
                URL url = new URL (propsFileName);
                if (url != null)
                    {
                    log ("Trying to load properties from " + propsFileName);
                    // A read error inside getProps returns null from here without falling back to
                    // the file.
                    return loadPropsFromURL (url);
                    }
                }
            }
        catch (Exception ex)
            {
            log ("Error extracting properties from URL." + ex.getMessage());
            }

        // then try a file
        try
            {
            // Without the system property, the default name is resolved against the working
            // directory.
            String propsFileName = System.getProperty (propName, defaultFileName);
            log ("Trying to load properties from " + propsFileName);
            return loadPropsFromFile (propsFileName);
            }
        catch (Exception e)
            {
            log ("Error extracting properties from file " + e.getMessage ());
            // then use the packaged default config file
            log ("Trying to load properties from local jar");
            // The class path copy is the last source; its result is returned as is.
            return loadPropsFromResource (defaultFileName);
            }
            
        }

    private Properties loadPropsFromFile (String fileName)
            throws FileNotFoundException
        {
        if (fileName == null)
            {
            return null;
            }
        
        // FileNotFoundException propagates to loadProps, which then falls back to the class path
        // resource.
        InputStream strm = new FileInputStream (fileName);
        return getProps (strm);
        }

    private Properties loadPropsFromURL (URL url)
            throws Exception
        {
        InputStream strm = url.openStream ();
        return getProps (strm);
        } 

    private Properties loadPropsFromResource (String fileName)
        {
        if (fileName == null)
            {
            return null;
            }
        
        ClassLoader cl = getClass ().getClassLoader ();
        InputStream strm = cl.getResourceAsStream (fileName);
        if (strm == null)
            {
            return null;
            }
        return getProps (strm);
        }

    /**
     * An IOException while reading yields null rather than a partial property set. The stream is
     * closed either way.
     */
    private Properties getProps (InputStream strm)
        {
        try
            {
            Properties props = new Properties ();
            props.load (strm);
            return props;
            }
        catch (IOException ioe)
            {
            return null;
            }
        finally
            {
            try
                {
                strm.close ();
                }
            catch (IOException ioe)
                {
                }
            }
        }

    public String getPropertyName (String value)
        {
        return getPropertyName (value, null);
        }

    /**
     * Reverse lookup: returns the first name whose value equals value, with the prefix stripped.
     * With several matches, which one is returned depends on the unspecified Properties
     * enumeration order. A null prefix searches all names.
     */
    public String getPropertyName (String value, String prefix)
        {
        Enumeration names = mProps.propertyNames ();
        while (names.hasMoreElements ())
            {
            String thisName = (String)names.nextElement ();
            if (prefix != null && !thisName.startsWith (prefix))
                {
                continue;
                }
            if (mProps.getProperty (thisName).equals (value))
                {
                return stripPrefix (thisName, prefix);
                }
            }
        return null;
        }
 
    /**
        Get list of property names which match the specified prefix.
        If prefix is null, all property names are returned.
    */    
    public String[] getPropertyNames (String prefix)
        {
        Enumeration names = mProps.propertyNames ();
        Vector v = new Vector ();
        while (names.hasMoreElements ())
            {
            String thisName = (String)names.nextElement ();
            if (prefix != null && !thisName.startsWith (prefix))
                {
                continue;
                }
            v.addElement (stripPrefix (thisName, prefix));
            }
        String[] retList = new String[v.size ()];
        for (int i=0; i < v.size (); i++)
            {
            retList[i] = (String)v.elementAt (i);
            }
        return retList;
        }

    public boolean getBoolean (String name, boolean defaultVal)
        {
        String propVal = mProps.getProperty (name);
        if (propVal == null)
            {
            return defaultVal;
            }
        // Only a case-insensitive "true" gives true; any other present text gives false, not
        // defaultVal.
        return (new Boolean (propVal)).booleanValue ();
        }

    public String getString (String name, String defaultVal)
        {
        String propVal = getString (name);
        return propVal == null ? defaultVal : propVal;
        }

    public String getString (String name)
        {
        return mProps.getProperty (name);
        }

    private String stripPrefix (String s, String prefix)
        {
        // Names that do not start with the prefix are returned unchanged.
        if (prefix == null || !s.startsWith (prefix))
            {
            return s;
            }
        return s.substring (prefix.length ());
        }

    private static void log (String msg)
        {
        System.out.println ("Config> " + msg);
        }

    }
