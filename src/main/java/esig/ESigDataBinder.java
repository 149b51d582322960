/*
 * Keeps the electronic-signature settings in a DataBinder file in an electronicsignatures folder
 * under the app data directory, and reads and writes that file. Every read goes through
 * getESigBinder. It loads the file, or builds and saves a default binder when the file is missing. It
 * then rejects any version other than 1.1 and refreshes the static m_drsUDSF cache. Saves refresh
 * the cache as well. Writers re-read the whole binder, replace one part (local data or the user
 * defined signature fields result set) and serialize it again. No locking guards the shared cache
 * or the read-modify-write sequence.
 */
package esig;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

/*
 * Static API only class that manages electronic signature-related
 * data binder data
 *
 * ESigDataBinder
 *  Static                       Local
 *    ResultSets                 key*value pairs
 *  ESigUserDefinedSignatureFields * Key Values
 *
 */
public class ESigDataBinder
{
    // Binder identification
    public static final String ESIG_BINDER_PREFIX              = "esig";
    public static final String HIDDEN_PREFIX                   = ESIG_BINDER_PREFIX+"_HIDDEN_";
    /**
     * The version keys live in the binder's local data; checkBinderVersion and updateCache compare
     * the parsed values with literal 1 and 1, not with these int constants.
     */
    public static final String ESIG_BINDER_MAJOR_VERSION_KEY   = ESIG_BINDER_PREFIX+"BinderMajorVersion";
    public static final int    ESIG_BINDER_MAJOR_VERSION       = 1;
    public static final String ESIG_BINDER_MINOR_VERSION_KEY   = ESIG_BINDER_PREFIX+"BinderMinorVersion";
    public static final int    ESIG_BINDER_MINOR_VERSION       = 1;
    public static final String ESIG_BINDER_FILENAME            = "ESigDataBinder.hda";

    // In-memory cache of the binder's result sets
    protected static DataResultSet m_drsUDSF = null;  // ESigUserDefinedSignatureFields


    /** Methods **/
    protected static DataBinder getESigBinder()
    throws ServiceException
    {
        DataBinder esigBinder = null;

        String dir = getESigBinderDir();

        try
        {
            // A read failure on an existing file is thrown; when the file is missing the failure
            // is logged, leaving esigBinder null so the default branch below runs.
            esigBinder = ResourceUtils.readDataBinder(dir, ESIG_BINDER_FILENAME);
        }
        catch (Exception e)
        {
            if (new File(dir, ESIG_BINDER_FILENAME).exists())
            {
                throw new ServiceException("Unable to read "+dir+ESIG_BINDER_FILENAME+": "+e.getMessage());
            }
            trace(false, "getESigBinder", "Unable "+dir+"/"+ESIG_BINDER_FILENAME+" - Fall through to create a new one");
        }

        if (esigBinder == null)
        {
            trace(false, "getESigBinder", "Create new "+ESIG_BINDER_FILENAME);
            esigBinder = createDefaultBinder();
            // Saved before the version check; the default binder always passes because
            // createDefaultBinder sets both keys to "1".
            saveESigBinder(esigBinder);
        }

        // Throws ServiceException for missing, unparsable or non-1.1 versions, so a bad file is
        // never cached below.
        checkBinderVersion(esigBinder);

        updateCache(esigBinder);

        return esigBinder;
    }
    protected static Properties getESigBinderLocalData()
    throws ServiceException
    {
        // Each call re-reads the file, so changes to the returned Properties persist only when
        // passed to saveESigBinderLocalData.
        return getESigBinder().getLocalData();
    }

    protected static void saveESigBinder(DataBinder esigBinder)
    throws ServiceException
    {
        String dir = getESigBinderDir();

        ResourceUtils.serializeDataBinder(dir, ESIG_BINDER_FILENAME, esigBinder, true, false);

        // Refreshing after the write lets getUserDefinedSignatureFields return the result set just
        // saved.
        updateCache(esigBinder);
    }
    protected static void saveESigBinderLocalData(Properties ld)
    throws ServiceException
    {
        // The current binder is re-read so its result sets are kept and only local data is
        // replaced. The new Properties must still hold both version keys, or the next
        // getESigBinder call throws in checkBinderVersion.
        DataBinder ESigBinder = getESigBinder();

        ESigBinder.setLocalData(ld);
        saveESigBinder(ESigBinder);
    }

    protected static String getESigBinderDir()
    throws ServiceException
    {
        String dir = DirectoryLocator.getAppDataDirectory()
                   + "electronicsignatures/";

        // Runs on every get and save, before the path is used for reading or serializing.
        FileUtils.checkOrCreateDirectory(dir, 2);
        return dir;
    }


    protected static DataResultSet getUserDefinedSignatureFields()
    throws DataException, ServiceException
    {
        // getESigBinder is called only for its side effect on the cache. Once m_drsUDSF is set,
        // later calls return it without touching the disk.
        if (m_drsUDSF == null) getESigBinder();
        return m_drsUDSF;
    }
    protected static void saveUserDefinedSignatureFields( DataResultSet drsUDSF )
    throws DataException, ServiceException
    {
        DataBinder esigBinder = getESigBinder();
        // The old set is removed before the new one is added under the same name; the save then
        // also caches drsUDSF.
        esigBinder.removeResultSet("ESigUserDefinedSignatureFields");
        esigBinder.addResultSet("ESigUserDefinedSignatureFields", drsUDSF);
        saveESigBinder(esigBinder);

    }

    private static void checkBinderVersion( DataBinder esigBinder )
    throws ServiceException
    {
        String major = esigBinder.getLocal(ESIG_BINDER_MAJOR_VERSION_KEY);
        String minor = esigBinder.getLocal(ESIG_BINDER_MINOR_VERSION_KEY);

        int majorInt = -1;
        int minorInt = -1;

        // A missing key is treated the same as corruption, with no attempt to repair the file.
        if (major == null || minor == null)
        {
            String errMsg = LocaleUtils.encodeMessage("csESigErrDataBinderObsoleteOrCorruptedDataBinder", null, ESIG_BINDER_FILENAME);
            throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
        }
        else
        {
            // Valid - check version
            try
            {
                majorInt = Integer.parseInt(major);
                minorInt = Integer.parseInt(minor);
            }
            catch (Exception e)
            {
                String errMsg = LocaleUtils.encodeMessage("csESigErrDataBinderObsoleteOrCorruptedDataBinder", null, ESIG_BINDER_FILENAME);
                throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
            }

            if (majorInt == 1 && minorInt == 1)
            {
                // It's the version we expect
                return; // PASS
            }
            else if (majorInt > 1 || (majorInt == 1 && minorInt > 1))
            {
                String errMsg = LocaleUtils.encodeMessage("csESigErrDataBinderCannotUpgradeNewerVersion", null, ESIG_BINDER_FILENAME);
                throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
            }
            else
            {
                String errMsg = LocaleUtils.encodeMessage("csESigErrDataBinderCannotUpgradeUnknownVersion", null, ESIG_BINDER_FILENAME);
                throw new ServiceException( LocaleResources.localizeMessage(errMsg, null) );
            }
        }
    }

    private static DataBinder createDefaultBinder()
    {
        DataBinder esigBinder = new DataBinder();
        Properties prop = new Properties();

        // Set key
        prop.put(ESIG_BINDER_MAJOR_VERSION_KEY, "1");
        prop.put(ESIG_BINDER_MINOR_VERSION_KEY, "1");

        trace(false, "createDefaultBinder", "Setting local data");
        esigBinder.setLocalData(prop);

        // Add USDF resultset
        DataResultSet drs = new DataResultSet(ESigDefs.USDF_DRS_FIELDS);
        // An empty set with the ESigDefs.USDF_DRS_FIELDS columns, so a new file yields an empty
        // result set rather than none.
        esigBinder.addResultSet("ESigUserDefinedSignatureFields", drs);

        return esigBinder;
    }

    /**
     * cache the contents of the binder to memory
     */
    private static void updateCache(DataBinder esigBinder)
    {
        String major = esigBinder.getLocal(ESIG_BINDER_MAJOR_VERSION_KEY);
        String minor = esigBinder.getLocal(ESIG_BINDER_MINOR_VERSION_KEY);

        int majorInt = -1;
        int minorInt = -1;

        // Unlike checkBinderVersion, this never throws: missing keys return early and leave the
        // previous cache in place.
        if (major == null || minor == null)
        {
            return;
        }
        else
        {
            // Valid - check version
            try
            {
                // If either parse fails, its value stays -1, the check below fails and the cache
                // keeps its old value.
                majorInt = Integer.parseInt(major);
                minorInt = Integer.parseInt(minor);
            }
            catch (Exception e)
            {
                // Assume it's corrupted, but we don't care
            }

            if (majorInt == 1 && minorInt == 1)
            {
                // It's the version we expect
                m_drsUDSF = (DataResultSet) esigBinder.getResultSet("ESigUserDefinedSignatureFields");
            }
        }



    }



    private static String replaceAll( String searchPhrase
                                    , String replPhrase
                                    , String targ )
    {
        String newTarg = new String(targ);
        String frag1;
        String frag2;
        int idx = 0;

        // Must be case sensitive

        while ( (idx = newTarg.indexOf(searchPhrase)) != -1)
        {
            frag1 = "";
            frag2 = "";
            if (idx != 0)
            {
                frag1 = newTarg.substring(0, idx);
            }
            // When the match ends exactly at the end of the string, frag2 stays empty; e.g. idx 2
            // plus length 2 equals length 4 in "cxab".
            if (idx + searchPhrase.length() < newTarg.length())
            {
                frag2 = newTarg.substring(idx + searchPhrase.length(), newTarg.length());
            }

            newTarg = frag1 + replPhrase + frag2;
        }

        return newTarg;

    }


    /**
     * Deletes at most one row per call, the current row after a non-null findRow result; a null
     * result leaves drs unchanged.
     */
    private static void removeDrsRow(int column, String key, DataResultSet drs)
    {
        Vector v = null;

        v = drs.findRow(column, key);

        if (v != null)
        {
            drs.deleteCurrentRow();
        }
    }

    private static void addFiveValueRow(DataResultSet drs,
                                        String col1val,
                                        String col2val,
                                        String col3val,
                                        String col4val,
    		                                String col5val  )
    {
        // Values are added in argument order, so they must follow drs's column order.
        Vector<String> rsv = new Vector<>();
        rsv.addElement(col1val);
        rsv.addElement(col2val);
        rsv.addElement(col3val);
        rsv.addElement(col4val);
        rsv.addElement(col5val);

        drs.addRow(rsv);
    }
    private static void addOneValueRow(DataResultSet drs, String col1)
    {
        Vector<String> rsv = new Vector<>();
        rsv.addElement(col1);
        drs.addRow(rsv);
    }



    public static Object idcVersionInfo( Object arg )
    {
        // Returns the same fixed string whatever arg is.
        return "releaseInfo=dev,releaseRevision=$Rev: 93710 $";
    }

    /**
     * Writes a trace message; also prints it to standard output when forced
     * @param force also print to standard output
     * @param caller
     * @param msg
     */
    protected static void trace( boolean force, String caller, String msg )
    {
        // e.g. trace(false, "getESigBinder", "x") writes "ESigDataBinder.getESigBinder( ) - x" to
        // the electronicsignatures trace section.
        String origin = "ESigDataBinder."+caller+"( )";
        String fullMsg = origin + " - " + msg;
        Report.trace("electronicsignatures", fullMsg, null);

        if (force)
        {
            // Printed only when force is true; no call in this class passes true.
            System.out.println(fullMsg);
        }
    }
}
