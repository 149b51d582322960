/*
 * Supplies the texts for the ar locale under the same keys as the base bundle.
 * ResourceBundle.getBundle returns this class for that locale, and any key absent here falls back
 * to the base class as its parent. Every non-ASCII character in the patterns is written as a
 * Unicode escape, which keeps the source ASCII whatever encoding the compiler assumes. The key
 * constants, constructor, getContents and idcVersionInfo mirror the base class.
 */
package oracle.ucm.t2p.resources;

import java.util.ListResourceBundle;

public class UcmT2PPluginResourceBundle_ar extends ListResourceBundle
{
    /**
     * Each value must equal the matching base-bundle key exactly; a single differing character
     * would leave the entry unreachable, and lookups for the base key would quietly return the
     * base text instead.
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
     * Needed public and argument-free because getBundle instantiates the class reflectively.
     */
    public UcmT2PPluginResourceBundle_ar()
    {
    }

    /**
     * Returns the shared static table; ListResourceBundle converts it to a map on first lookup,
     * where a repeated key would keep only its last value.
     */
    @Override
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * The braces and argument indexes stay as plain ASCII between the escapes because
     * MessageFormat parses only those; the CLONE entries use literal keys with no matching
     * constant, and an entry with a null key or value would make the first lookup throw
     * NullPointerException.
     */
    public static final Object[][] contents = {
    { UCM_100001_INFO, "\u0628\u062f\u0621 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c \u0627\u0644\u0625\u0636\u0627\u0641\u064a \u0644\u0640 {0}." },
    { UCM_100002_INFO, "\u0627\u0646\u062a\u0647\u0649 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0628\u0631\u0646\u0627\u0645\u062c \u0627\u0644\u0625\u0636\u0627\u0641\u064a \u0644\u0640 {0}." }, 
    { UCM_100003_INFO, "\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u062a\u0648\u0632\u064a\u0639 Content Server." }, 
    { UCM_100004_INFO, "\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u062a\u0648\u0632\u064a\u0639 Inbound Refinery." }, 
    { UCM_100005_INFO, "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u0645\u0643\u0648\u0646 \u0644\u0640 {0}." }, 
    
    { UCM_100006_INFO, "\u062a\u0645 \u0627\u0643\u062a\u0634\u0627\u0641 \u062a\u0643\u0648\u064a\u0646 \u0644\u063a\u064a\u0631 Fusion Application. \u0644\u0646 \u062a\u062a\u0645 \u0645\u0639\u0627\u0644\u062c\u0629 \u062a\u0643\u0648\u064a\u0646 UCM." }, 
    { UCM_100007_INFO, "\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u0645\u062c\u0645\u0648\u0639\u0629 \u0645\u0643\u0648\u0646\u0627\u062a Content Server \u0641\u064a \u062e\u0637\u0629 \u0646\u0642\u0644." }, 
    { UCM_100008_INFO, "\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u0645\u062c\u0645\u0648\u0639\u0629 \u0645\u0643\u0648\u0646\u0627\u062a Inbound Refinery \u0641\u064a \u062e\u0637\u0629 \u0646\u0642\u0644." }, 
    { UCM_100009_INFO, "\u0644\u0645 \u064a\u062a\u0645 \u0627\u0644\u0639\u062b\u0648\u0631 \u0639\u0644\u0649 \u0645\u062c\u0645\u0648\u0639\u0627\u062a \u0645\u0643\u0648\u0646\u0627\u062a \u0641\u064a \u062e\u0637\u0629 \u0646\u0642\u0644 \u0644\u0640 {0}." }, 
    { UCM_100010_INFO, "\u0623\u0631\u062c\u0639 \u062a\u0632\u0648\u064a\u062f \u0628\u064a\u0627\u0646\u0627\u062a CRM \u0627\u0644\u0627\u0635\u0637\u0646\u0627\u0639\u064a\u0629 \u0631\u0645\u0632 \u0627\u0644\u0625\u0631\u062c\u0627\u0639 {0,number,integer}." }, 
    { UCM_100011_INFO, "\u0623\u0631\u062c\u0639 \u062a\u0643\u0648\u064a\u0646 \u0645\u0632\u0648\u062f Inbound Refinery \u0631\u0645\u0632 \u0627\u0644\u0625\u0631\u062c\u0627\u0639 {0,number,integer}." }, 
    { UCM_100012_INFO, "\u0645\u0631\u0627\u062c\u0639\u0629 \u0645\u0644\u0641 \u0627\u0644\u0633\u062c\u0644 {0}." }, 
    { UCM_100013_INFO, "\u0628\u062f\u0621 Content Server \u0641\u064a {0}." }, 
    { UCM_100014_INFO, "\u0628\u062f\u0621 Inbound Refinery \u0641\u064a {0}." }, 

    { UCM_101001_TRC, "\u0627\u0644\u0645\u0644\u0641 {0} \u063a\u064a\u0631 \u0645\u0648\u062c\u0648\u062f \u0641\u064a \u0627\u0644\u0623\u0631\u0634\u064a\u0641." },
    { UCM_101002_TRC, "\u0647\u062f\u0641 \u0627\u0644\u062a\u0648\u0632\u064a\u0639 \u0627\u0644\u0645\u0648\u062c\u0648\u062f {0}." },

    // Errors
    { "CLONE-102000-ERR", "\u062e\u0637\u0623 UCMT2P." },
    { "CLONE-102000-CAUSE", "\u0633\u0628\u0628 UCMT2P." },
    { "CLONE-102000-ACTION", "\u0625\u062c\u0631\u0627\u0621 UCMT2P." }
    };

    /**
     * Returns a fixed key=value string and never reads its parameter; the revision value belongs
     * to this class and need not match the base bundle's.
     */
    public static Object idcVersionInfo( Object o )
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 120048 $";
    }
}
