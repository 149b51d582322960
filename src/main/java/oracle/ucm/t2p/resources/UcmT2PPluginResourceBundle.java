/*
 * Maps message IDs to MessageFormat patterns as a ListResourceBundle. It is the fallback bundle
 * that the locale-suffixed classes in this package chain to when ResourceBundle.getBundle resolves
 * the base name. The public String fields hold the key text, and the contents table pairs each key
 * with its pattern. getContents hands that table to ListResourceBundle, which reads it once to
 * build its lookup map.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle extends ListResourceBundle
{
    /**
     * These fields must stay declared above contents: static initializers run in text order, so
     * moving contents first would store null keys and make the first lookup throw
     * NullPointerException.
     */
    public static String UCM_100001_INFO = "UCM-100001-INFO";
    public static String UCM_100002_INFO = "UCM-100002-INFO";
    public static String UCM_100003_INFO = "UCM-100003-INFO";
    public static String UCM_100004_INFO = "UCM-100004-INFO";
    public static String UCM_100005_INFO = "UCM-100005-INFO";
    public static String UCM_100006_INFO = "UCM-100006-INFO";
    public static String UCM_100007_INFO = "UCM-100007-INFO";
    public static String UCM_100008_INFO = "UCM-100008-INFO";
    public static String UCM_100009_INFO = "UCM-100009-INFO";
    public static String UCM_100010_INFO = "UCM-100010-INFO";
    public static String UCM_100011_INFO = "UCM-100011-INFO";
    public static String UCM_100012_INFO = "UCM-100012-INFO";
    public static String UCM_100013_INFO = "UCM-100013-INFO";
    public static String UCM_100014_INFO = "UCM-100014-INFO";
    public static String UCM_101001_TRC = "UCM-101001-TRC";
    public static String UCM_101002_TRC = "UCM-101002-TRC";

    /**
     * ResourceBundle.getBundle creates the class through this public no-argument constructor.
     */
    public UcmT2PPluginResourceBundle()
    {
    }

    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * A key found neither here nor in a parent makes getString throw MissingResourceException;
     * {0,number,integer} needs a Number argument, so passing 12 yields "12" while passing a String
     * throws IllegalArgumentException.
     */
    public static final Object[][] contents = {
    { UCM_100001_INFO, "Starting to run plugin for {0}." },
    { UCM_100002_INFO, "Finished running plugin for {0}." },
    { UCM_100003_INFO, "Content Server deployment was found." },
    { UCM_100004_INFO, "Inbound Refinery deployment was found." },
    { UCM_100005_INFO, "No component found for {0}." },
    
    { UCM_100006_INFO, "A non-Fusion Application configuration was detected. UCM configuration will not be handled." },
    { UCM_100007_INFO, "Content Server component group found in move plan." },
    { UCM_100008_INFO, "Inbound Refinery component group found in move plan." },
    { UCM_100009_INFO, "No component groups found in move plan for {0}." },
    { UCM_100010_INFO, "Provisioning CRM artifacts returned return code {0,number,integer}." },
    { UCM_100011_INFO, "Creating Inbound Refinery provider returned return code {0,number,integer}." },
    { UCM_100012_INFO, "Check the log file {0}." },
   
    { UCM_100013_INFO, "Starting Content Server on {0}." },
    { UCM_100014_INFO, "Starting Inbound Refinery on {0}." },

    { UCM_101001_TRC, "File {0} not found in archive." },
    { UCM_101002_TRC, "Found deployment target {0}." },

    // Errors
    { "CLONE-102000-ERR", "UCMT2P Error." },
    { "CLONE-102000-CAUSE", "UCMT2P Cause." },
    { "CLONE-102000-ACTION", "UCMT2P Action." }
    };

    /**
     * Ignores its argument and always returns the same comma-separated key=value text.
     */
    public static Object idcVersionInfo( Object o )
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 95992 $";
    }
}
