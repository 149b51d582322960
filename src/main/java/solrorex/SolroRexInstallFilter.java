/*
 * Install filter for the SolroRex component, plus the archive and bundle import steps that the
 * import handler calls. doFilter takes an IdcExtendedLoader from the execution context and
 * dispatches on the cached filterParameter to the install or uninstall step. initPaths finds the
 * component's folder in the component list and derives the paths of two zip files under its
 * data/import folder. doArchiveImport recreates an archive, unpacks its zip into the archives
 * folder and imports it once the archiver is idle, while doCmuImport uploads the bundle zip and
 * creates an import action for it. The zip path fields are set only by initPaths, so it must run
 * before either import.
 */
package solrorex;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.archive.ArchiverMonitor;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.utils.ComponentListEditor;
import zendatra.server.utils.ComponentListManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.zip.ZipFunctions;

import java.util.Vector;

import garroria.GarroRiaInstallFilter;

public class SolroRexInstallFilter implements FilterImplementor
{
    private String m_importDir;
    private String m_archivesDir = FileUtils.directorySlashes(DirectoryLocator.getZendatraDir() + "archives");
    /**
     * The archive name also serves as the zip's base name and as the archiver entry that is looked
     * up, deleted, added and imported.
     */
    private String m_importArchiveName = "FOIA_PrivacyAct_Archive";
    private String m_importBundleName = "FOIA_PrivacyAct_Bundle";
    /**
     * Full zip paths; they stay null until initPaths runs.
     */
    private String m_importArchive;
    private String m_importBundle;
    /**
     * Staging folder the bundle zip is copied into before upload.
     */
    private String m_tempDir = FileUtils.directorySlashes(DirectoryLocator.getTempDirectory());
    private String m_compName = "SolroRex";    


    /**
     * Runs the install or uninstall step depending on the cached 
     * filterParameter. Always returns 0.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        String param = null;
        Object paramObj = cxt.getCachedObject( "filterParameter" );
        // Without a String filterParameter nothing runs and no trace is written.
        if( paramObj != null && paramObj instanceof String )
        {
            param = (String)paramObj;
            long lStartTime = System.currentTimeMillis();
            GarroRiaInstallFilter.startTrace(param, getClass(), "doFilter()");
            try
            {
                IdcExtendedLoader loader = null;
                // A loader context also supplies the workspace when none was passed. A Service
                // context gets a newly created loader but keeps ws as given, and any other context
                // leaves the loader null.
                if (cxt instanceof IdcExtendedLoader) 
                {
                    loader = (IdcExtendedLoader)cxt;
                    if (ws == null)
                        ws = loader.getLoaderWorkspace();
                } 
                else if (cxt instanceof Service) 
                {
                    loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance("IdcExtendedLoader"
                                ,"zendatra.server.IdcExtendedLoader"
                                ,"!csCustomInitializerConstructionError");    
                }
                
                // Only these two parameter values do any work; any other value just produces the
                // start and end traces.
                if (param.equals("extraAfterServicesLoadInit")) 
                {                
                    doInstall(loader, ws, binder, cxt);
                }
                else if (param.equals("SolroRexComponentUninstallFilter")) 
                {               
                    doUninstall(loader, ws, binder, cxt);
                }
                
            } finally
            {
                // In finally, so the timed trace is closed even when a step throws.
                GarroRiaInstallFilter.endTrace(param, getClass(), "doFilter()", lStartTime);
            }
        }
        return 0;
    }

    
    /**
     * Writes a ComponentInstall entry of "0" for the component only when getDBConfigValue returns
     * null. Any exception, including one from a null loader, is reported and swallowed, so the
     * method always returns 0.
     */
    protected int doInstall(IdcExtendedLoader loader, Workspace ws, 
            DataBinder binder, ExecutionContext cxt) 
    {
        if (binder == null)
            binder = new DataBinder();
        try
        {
            if (ws != null)
            {
                String foiaInstall = loader.getDBConfigValue("ComponentInstall", m_compName, "0");
                if (foiaInstall == null)
                    loader.setDBConfigValue("ComponentInstall", m_compName, "0", "0");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Report.error("rma", 
                         LocaleUtils.encodeMessage("csUnableToExecuteInstallFilter", m_compName), e);
        }
        return 0;
    }

    
    protected void initPaths() throws DataException, ServiceException
    {
        // Loads the installed component list and positions on the row named by m_compName; the
        // getStringValueByName calls below read from that row.
        ComponentListManager.init();
        ComponentListEditor editor = ComponentListManager.getEditor();
        DataResultSet allComponents = editor.getComponentSet();
        int index = allComponents.getFieldInfoIndex("name");
        allComponents.findRow(index, m_compName);
        String location = SharedObjects.getEnvironmentValue("IdcHomeDir");
        String locationComp = allComponents.getStringValueByName("location");
        // Check if the component location starts with IdcHomeDir or is absolute
        String tempLoc = location.toLowerCase();
        String tempLocComp = locationComp.toLowerCase();
        int i  = tempLocComp.indexOf(tempLoc);
        location = FileUtils.directorySlashes(location);
        // Both values must be non-null. A location that starts with IdcHomeDir (ignoring case) or
        // is absolute is used as it stands; otherwise it is appended to the slash-terminated home.
        // Example: home "/srv/idc" and location "custom/SolroRex/SolroRex.hda" give
        // "/srv/idc/custom/SolroRex/SolroRex.hda".
        if (tempLocComp.indexOf(tempLoc) == 0 || FileUtils.isAbsolutePath(locationComp)) 
        {
            location = locationComp;
        }
        else
        {        
            location = location + allComponents.getStringValueByName("location");
        }
        // getDirectory drops the file name, so in the example m_importDir becomes
        // "/srv/idc/custom/SolroRex/data/import/".
        String directory = FileUtils.getDirectory(location);        
        m_importDir = FileUtils.directorySlashes(directory + "/data/import");

        // m_importDir ends with a slash, so plain concatenation gives
        // ".../data/import/FOIA_PrivacyAct_Archive.zip".
        m_importArchive = FileUtils.fileSlashes(m_importDir + m_importArchiveName + ".zip");
        m_importBundle = FileUtils.fileSlashes(m_importDir + m_importBundleName + ".zip");
    }

    protected int doArchiveImport(Workspace ws) throws ServiceException, DataException
    {        
        Report.trace("foia", "Inside doArchiveImport()", null);
        // One binder is reused for every service call below, so values set for an earlier call,
        // such as the archive name, are still present in later calls.
        DataBinder db = new DataBinder();
        db.putLocal("ClientEncoding", "UTF-8");
        db.putLocal("GetCurrentArchiverStatus", "1");
        db.putLocal("IDC_ID", "0");
        db.putLocal("IDC_Name", SharedObjects.getEnvironmentValue("IDC_Name"));
        db.putLocal("IsJava", "1");
        db.putLocal("blDateFormat", "M/d/yy {h:mm[:ss] {aa}[zzz]}!mAM,PM!tAmerica/Chicago");
        db.putLocal("dUser", "sysadmin");
        db.putLocal("forceLogin", "1");
        db.putLocal("dodSkipCatFolderRequirement", "1");
        Report.trace("foia", "Binder is setup", null);
        CompInstallUtils.executeService(ws, "GET_ARCHIVES", db);
        Report.trace("foia", "GET_ARCHIVES is done", null);
        DataResultSet archiveSet = new DataResultSet();
        // Column 0 is matched against the archive name; a match means an archive of that name
        // exists, and it is deleted first so ADD_ARCHIVE starts fresh.
        archiveSet.copy(db.getResultSet("Archives"));
        Vector v = archiveSet.findRow(0, m_importArchiveName);
        if (v != null)
        {
            Report.trace("foia", "Going to delete the existing archive", null);
            db.putLocal("IdcService", "DELETE_ARCHIVE");
            db.putLocal("aArchiveName", m_importArchiveName);
            db.putLocal("aArchiveDescription", m_importArchiveName);
            CompInstallUtils.executeService(ws, "DELETE_ARCHIVE", db);
            Report.trace("foia", "Done deleting the archive", null);
        }
        Report.trace("foia", "Going to add the archive", null);
        db.putLocal("IdcService", "ADD_ARCHIVE");
        db.putLocal("aArchiveName", m_importArchiveName);
        db.putLocal("aArchiveDescription", m_importArchiveName);
        CompInstallUtils.executeService(ws, "ADD_ARCHIVE", db);
        Report.trace("foia", "Done adding the archive", null);
        Report.trace("foia", "Going to extract the zip", null);
        // The zip is unpacked only after the archive entry has been added.
        ZipFunctions.extractZipFiles(m_importArchive, m_archivesDir);

        db.putLocal("IdcService", "IMPORT_ARCHIVE");
        db.putLocal("aCopyWebDocuments", "1");
        db.putLocal("aExportDocConfig", "1");
        db.putLocal("aExportUserConfig", "1");
        db.putLocal("aImportDocuments", "1");
        db.putLocal("aImportTables", "1");
        db.putLocal("aImportValidOnly", "0");

        int tryCount = 0;
        // Backs off linearly, waiting 1, 2, … minutes per try while the archiver is starting or
        // active. The sleep comes before the limit check, so giving up after the 11th wait costs
        // 66 minutes in all and returns -1 without importing.
        while (ArchiverMonitor.isStarting() || ArchiverMonitor.isActive())
        {
            tryCount++;
            SystemUtils.sleep(60000 * tryCount);
            if (tryCount > 10)
            {
                //Give up.  Import later.
                Report.trace("foia", "Archiver is busy, foia archive import stopping", null);
                return -1;
            }
            Report.trace("foia", "Archiver is busy, foia archive import waiting in retry count " + tryCount, null);
        }
        Report.trace("foia", "Going to import the archive", null);
        CompInstallUtils.executeService(ws, "IMPORT_ARCHIVE", db);
        Report.trace("foia", "Done importing the archive", null);
        return 0;
    }
    
    protected int doCmuImport(Workspace ws) throws ServiceException, DataException
    {
        DataBinder db = new DataBinder();

        db.putLocal("IdcService", "CMU_UPLOAD_BUNDLE");
        db.putLocal("bundleName", m_importBundle);
        db.putLocal("createExportTemplate", "");
        db.putLocal("forceBundleOverwrite", "1");
        // The upload uses a copy in the temp folder, registered on the binder as a temp file.
        FileUtils.copyFile(m_importBundle, m_tempDir +m_importBundleName + ".zip");
        db.addTempFile(m_tempDir + m_importBundleName + ".zip");
        CompInstallUtils.executeService(ws, "CMU_UPLOAD_BUNDLE", db);

        // The upload's binder is reused, so bundleName and forceBundleOverwrite carry over. The
        // task name is the bundle's base name, without path or extension.
        db.putLocal("IdcService", "CMU_CREATE_ACTION");
        db.putLocal("TaskName", m_importBundleName);
        db.putLocal("TaskSession", "");
        db.putLocal("isImport", "1");
        CompInstallUtils.executeService(ws, "CMU_CREATE_ACTION", db);
        return 0;
    }
    
    /**
     * Uninstall does nothing and returns 0.
     */
    protected int doUninstall(IdcExtendedLoader loader, Workspace ws, 
            DataBinder binder, ExecutionContext cxt) 
    {
        return 0;
    }
    
    /**
     * Get component compilation version information.
     *
     * @param appObj ignored
     * @return the version information
     */
    public static Object idcVersionInfo(Object appObj )
    {   
      // Returns a fixed string; the argument is not used.
      return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
