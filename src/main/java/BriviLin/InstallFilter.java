/*
 * Runs after the server's services have loaded, on 7.x products only. It creates or updates the
 * BriviLin metadata fields and keeps the EmailToListsListTable view table in step with a file
 * under the app data directory. doFilter reads the filter parameter from the context and resolves
 * a loader and a workspace. On extraAfterServicesLoadInit it calls doInstall and then
 * loadBriviLinSchema, in that order. doInstall compares m_version with a value stored through the
 * loader's DB config and reruns the field pass only when they differ, while startTrace and
 * endTrace bracket every doFilter run with timed lines in the rma trace section.
 */
package BriviLin;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.io.File;

/* Filter for installing the BriviLin metadata fields and view table. */
public class InstallFilter  implements FilterImplementor
{
	/** Version of this product. Used to check if one-time install actions must be performed. */
    protected static String m_version = "23";

    /**
     * Used both as the name of the shared table and as the result set name inside the view file,
     * so the file and SharedObjects are keyed alike.
     */
    public static String m_briviLinViewTableName = "EmailToListsListTable";
    /**
     * Appended straight onto the app data directory path in loadBriviLinSchema, where the
     * directory is created if it is absent.
     */
    public static String m_briviLinConfigDir = "brivilin/config";
    public static String m_briviLinViewfilename = "EmailToListsListTableView.hda";


    /** Filter implementation. */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        String param = null;
        // Only a String filter parameter is acted on; a missing or non-String value falls straight
        // through to CONTINUE with no tracing.
        Object paramObj = cxt.getCachedObject("filterParameter");
        if (paramObj != null && (paramObj instanceof String))
        {
            param = (String)paramObj;
            long lStartTime = System.currentTimeMillis();
            // The start time taken here goes to endTrace in the finally block, so the elapsed-time
            // line is written even after the early version return or an exception.
            startTrace(param, getClass(), "doFilter()");
            try
            {
                // only act on 7.x product versions
                String version = VersionInfo.getProductVersionInfo();
                if (!(version.startsWith("7.")))
                    return CONTINUE;

                IdcExtendedLoader loader = null;
                // A loader context is reused directly and also supplies the workspace when none
                // was passed; a Service context gets a newly built loader instead; any other
                // context leaves loader null.
                if (cxt instanceof IdcExtendedLoader)
                {
                    loader = (IdcExtendedLoader)cxt;
                    if (ws == null)
                        ws = loader.getLoaderWorkspace();
                } else
                if (cxt instanceof Service)
                {
                    loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");
                }
                // Install must come before the schema load; passing false means an existing view
                // file is read back rather than overwritten.
                if (param.equals("extraAfterServicesLoadInit"))
                {
                    doInstall(loader, ws, binder, cxt);                    
                    loadBriviLinSchema(false);    
                }
            }
            finally
            {
                endTrace(param, getClass(), "doFilter()", lStartTime);
            }
        }
        return CONTINUE;
    }
    
    /** Install code runs once only. */
    protected void doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        // check if updates exist
        String compName = "BriviLin";
        // The stored value is read from the ComponentUpdate section under this component name and
        // a fixed key; null means nothing was recorded yet, which counts as a mismatch.
        String rmaUpdate = loader.getDBConfigValue("ComponentUpdate", compName, "11.1.1.3.0 04/12/2010");
        if (rmaUpdate != null && rmaUpdate.equals(m_version))
            return;

        // update if the stored version differs from the current one
        // The version is recorded only after the field pass returns with no failed field, so a
        // failure stores nothing and the install runs again on the next start; raising m_version
        // likewise forces a rerun.
        if (doInstall(loader, ws, binder, cxt, compName))
            loader.setDBConfigValue("ComponentUpdate", compName, "11.1.1.3.0 04/12/2010", m_version);
    }
    
    /** Creates or updates the component's metadata fields in the DocMetaDefinition; false when one failed. */
    protected boolean doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder,
                             ExecutionContext cxt, String compName)
            throws DataException, ServiceException
    {
         
        //We need to create fields in DocMetaDefinition
        Report.trace(null, "creating/updating metadata fields for the BriviLin component...", null);
        // The MakeAuthorRequired setting, false by default, sets the required flag of xEmailFrom
        // only, as "1" or "0", overriding whatever dIsRequired that table row holds.
        boolean isRequired = SharedObjects.getEnvValueAsBoolean("MakeAuthorRequired", false);
        String required = "0";
        if (isRequired)
        {
            required = "1";
        }
        // the field definitions come from the BriviLin_DocMetaDefinition table
        boolean isUpdateOptionList = false;
        boolean isInstallError = false;
        // Each row of this shared table describes one field through its d-prefixed columns, and
        // rows are handled in table order.
        DataResultSet evdaTecFields = SharedObjects.getTable("BriviLin_DocMetaDefinition");
        for (evdaTecFields.first(); evdaTecFields.isRowPresent(); evdaTecFields.next())
        {
            try
            {
                String strRequired = evdaTecFields.getStringValueByName("dIsRequired");
                String fieldName = evdaTecFields.getStringValueByName("dName");
                if (fieldName.equalsIgnoreCase("xEmailFrom"))
                {
                    strRequired = required;
                }
                String name = evdaTecFields.getStringValueByName("dName");
                String caption = evdaTecFields.getStringValueByName("dCaption");
                String type = evdaTecFields.getStringValueByName("dType");
                String isEnabled = evdaTecFields.getStringValueByName("dIsEnabled");
                String isSearchable = evdaTecFields.getStringValueByName("dIsSearchable");
                String isOptionList = evdaTecFields.getStringValueByName("dIsOptionList");
                String defaultValue = evdaTecFields.getStringValueByName("dDefaultValue");
                String optionListKey = evdaTecFields.getStringValueByName("dOptionListKey");
                String optionListType = evdaTecFields.getStringValueByName("dOptionListType");
                String order = evdaTecFields.getStringValueByName("dOrder");
                // No admin group is set for any field created or updated here.
                String adminGroup = "";
                
                
                // Fields that already exist are mostly left alone: only xEmailFrom, matched
                // without regard to case, is redefined so a changed MakeAuthorRequired takes
                // effect, and xDistributionList, matched case-sensitively, only has its stored
                // values normalized.
                if (MetaFieldUtils.hasDocMetaDef(fieldName))
                {
                    if (fieldName.equalsIgnoreCase("xEmailFrom"))
                    {                        
                            // The final argument is false for this existing field and true in the
                            // branch below that creates missing ones.
                            MetaFieldUtils.updateMetaData(ws, cxt, name, caption, type, strRequired, isEnabled, isSearchable, isOptionList, defaultValue,
                                optionListKey, optionListType, adminGroup, order, false);
                    }
                    // Rewrites every DocMeta row whose xDistributionList is empty or NULL to the
                    // literal idcnull, so each document carries a value in that column.
                    if (fieldName.equals("xDistributionList"))
                    {
                        //Update all empty or null distribution list field values to 'idcnull'
                        ws.executeSQL("UPDATE DocMeta SET xDistributionList = 'idcnull' WHERE xDistributionList = '' OR xDistributionList IS NULL");
                    }
                } else
                {
                    // A field not yet defined is created from the row exactly as given, apart from
                    // the xEmailFrom required override.
                    MetaFieldUtils.updateMetaData(ws, cxt, name, caption, type, strRequired, isEnabled, isSearchable, isOptionList, defaultValue,
                            optionListKey, optionListType, adminGroup, order, true);                    
                }

            }
            catch (Exception e)
            {
                // A failing row is reported and skipped, the remaining rows are still processed,
                // and false is returned after the loop so the caller does not record the new version.
                SystemUtils.error(e, "csInstallError");
                isInstallError = true;
            }
        }
        if (isUpdateOptionList)
        {
            try
            {
                SubjectManager.notifyChanged("metaoptlists");
            }
            catch (Exception e)
            {
            }
        }

        Report.trace(null, "...finished creating/updating metadata fields for the BriviLin component", null);
        return !isInstallError;
    }
    
    /** 
     * Creates/Loads an hda file and saves exportable portions to it. 
     * @param isForceSave Forces the table to be saved.
     */
    public static void loadBriviLinSchema(boolean isForceSave)
        throws DataException, ServiceException
    {        
        String dir = DirectoryLocator.getAppDataDirectory() + m_briviLinConfigDir;
        // Creates the directory if needed and takes its lock; the finally block releases it, so
        // every exit, including an exception, unlocks the directory.
        FileUtils.checkOrCreateDirectoryPrepareForLocks(dir, 1, true);
        try
        {
            DataBinder binder = null;
            File file = new File(dir, m_briviLinViewfilename);
            boolean isNew = true;
            try
            {
                // A missing file leaves isNew true; a file that exists but cannot be read is
                // logged as a warning and also leaves isNew true, so it is rewritten below.
                if (file.exists())
                {
                    binder = ResourceUtils.readDataBinder(dir, m_briviLinViewfilename);
                    isNew = false;
                }
            }
            catch (Exception e)
            {
                SystemUtils.warn(e, "!csErrorReadingFile");
            }
            // For a new, unreadable or forced case, the current shared table is written out as the
            // file, and if no such shared table is loaded the file is written with no result set.
            if (isNew || isForceSave)
            {   
                
                binder = new DataBinder();
                DataResultSet catMeta = SharedObjects.getTable(m_briviLinViewTableName);
                if (catMeta != null)
                {
                    binder.addResultSet(m_briviLinViewTableName, catMeta);                    
                }                
                ResourceUtils.serializeDataBinder(dir, m_briviLinViewfilename, binder, true, false);                
            } else
            {
                // Otherwise the file's copy, when present, replaces the shared table, so what is saved in the
                // file wins over the table the component ships with.
                DataResultSet catMeta = (DataResultSet)binder.getResultSet(m_briviLinViewTableName);
                if (catMeta != null)
                    SharedObjects.putTable(m_briviLinViewTableName, catMeta);
            }
            return;
        }
        finally
        {
            FileUtils.releaseDirectory(dir);
        }
    }
    
    /** 
     * Start an entry in the trace file. 
     * @param strFilter The type of filter
     * @param c The class calling
     * @param strMethod The method being called
     */ 
    public static void startTrace(String strFilter, Class c, String strMethod)
    {
        // Class.toString adds a "class " prefix, so a line reads like "extraAfterServicesLoadInit
        // class BriviLin.InstallFilter.doFilter()".
        Report.trace("rma", strFilter + " " + c + "." + strMethod, null);
    }

    
    /** 
     * End an entry in the trace file. 
     * @param strFilter The type of filter
     * @param c The class calling
     * @param strMethod The method being called
     * @param lStartTime The method start time
     */ 
    public static void endTrace(String strFilter, Class c, String strMethod, long lStartTime)
    {
        // Splits the elapsed time into minutes, seconds and leftover milliseconds: for 125340 ms,
        // nSeconds is 125, nMinutes 2, nSeconds then 5 and the remainder 340, logged as "2:5.340"
        // with no zero padding.
        long lMilliseconds=System.currentTimeMillis() - lStartTime;
        int nSeconds = (int)(lMilliseconds/1000L);
        int nMinutes = nSeconds/60;
        nSeconds -= nMinutes*60;
        lMilliseconds -= ((nMinutes*60+nSeconds)*1000);            
        Report.trace("rma", nMinutes + ":" + nSeconds + "." + lMilliseconds + " " + strFilter + " " + c + "." + strMethod, null);
    }

    /**
     * Returns the version information of this component.
     *
     * @return  The version information string
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns a fixed release description string, and the argument is not used.
        return "releaseInfo=dev," + "releaseRevision=$Rev$";
    }    

}
