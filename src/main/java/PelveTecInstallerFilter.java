/*
 * Hooks into two server startup filter events to prepare PelveTec. After configuration
 * loads, it instantiates the configured file locator and fills static fields of
 * DynTemplateConversions with the library path, PATH, locale, HOME and DISPLAY strings chosen for
 * the host operating system. After services load, it creates the template type metadata field and
 * its option list when they are absent, appends configured formats to the SimplePreviewFormats
 * table, publishes the product version and may start a background page export thread. All results
 * are stored in shared static or server state rather than returned.
 */
import pelvetec.DynConverterUtils;
import pelvetec.DynTemplateConversions;
import pelvetec.FileLocator;
import pelvetec.docimagecache.ExportDocumentPageBackgroundQueueThread;

import zendatra.common.EnvUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StackTrace;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.utils.ComponentLocationUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.Properties;
import java.util.Vector;

public class PelveTecInstallerFilter implements FilterImplementor
{ 
    /**
     * Component name used both to locate the component directory and as the owner value written
     * into each preview format row.
     */
    protected static final String COMPONENT_NAME = "PelveTec";

    /**
     * Dispatches on the filterParameter string cached in the context; a missing or non-String
     * value does nothing. It always returns 0, including when the services step finds no
     * workspace.
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException {
        String param = null;
        Object paramObj = cxt.getCachedObject("filterParameter");
        if ((paramObj == null) || !(paramObj instanceof String)) {
            return 0;
        }
        param = (String)paramObj;
        IdcExtendedLoader loader = null;
        // A loader context also supplies the workspace when none was passed in. A Service context
        // gets a freshly built loader, and any other context leaves loader null, which doInstall
        // tolerates because it never reads it.
        if (cxt instanceof IdcExtendedLoader) {
            loader = (IdcExtendedLoader)cxt;
            if (ws == null) {
                ws = loader.getLoaderWorkspace();
            }
        } else {
            if (cxt instanceof Service) {
                loader = (IdcExtendedLoader)
                    ComponentClassFactory.createClassInstance("IdcExtendedLoader",
                        "zendatra.server.IdcExtendedLoader", "!csCustomInitializerConstructionError");

            }
        }

        if (param.equals("extraAfterConfigInit")) {
            initEnvironmentVariables(binder, cxt);

        } else if (param.equals("extraAfterServicesLoadInit")) {
            // Installation needs a database workspace, so without one the whole services step is
            // skipped, including the export thread.
            if (ws == null) {
                return 0;
            }
            doInstall(loader, ws, binder, cxt);

			buildSimplePreviewFormatTable();
			
            SharedObjects.putEnvironmentValue("SCSProductVersion",VersionInfo.getProductVersionInfo());

            // Either flag starts one named worker thread bound to this workspace; with both false
            // no background export runs.
            boolean allowAsynchronousExport = SharedObjects.getEnvValueAsBoolean("DCAllowAsynchronousExport", false);
            boolean allowQueuedBackgroundExport = SharedObjects.getEnvValueAsBoolean("DCAllowQueuedBackgroundExport", false);
            
            if (allowAsynchronousExport == true || allowQueuedBackgroundExport == true) {
                ExportDocumentPageBackgroundQueueThread pageExporter = new ExportDocumentPageBackgroundQueueThread();
                pageExporter.init(ws);
                Thread pageExportThread = new Thread( pageExporter );
                pageExportThread.setName("DCBackgroundPageExporter");
                pageExportThread.start();
            }
        }

        return 0;
    }

    /**
     * Creates the template type field if no field of that name exists, then seeds its option list.
     * Every failure is traced rather than thrown, and the method always returns 0.
     */
    protected int doInstall(IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt) {

        try {
            String optType = "TemplateTypeList";
            
            String dcTemplateTypeFieldName = null;
            String fieldName = SharedObjects.getEnvironmentValue("DCTemplateTypeFieldName");
            // A DCTemplateTypeFieldName of Foo yields the field xFoo; an unset or empty value
            // falls back to xTemplateType.
            if (fieldName != null && fieldName.length() != 0)
                dcTemplateTypeFieldName = "x" + fieldName;
            else
            	dcTemplateTypeFieldName = "xTemplateType";
            
            try {
                // create template type field
                String[] keys = { "dName", "dCaption", "dType", 
                    "dIsRequired", "dIsEnabled", "dIsSearchable", "dIsOptionList", "dDefaultValue",
                    "dOptionListKey", "dOptionListType", "dOrder" };
                // Each row lines up position by position with keys, so adding a key needs a value
                // at the same index in every row.
                String[][] metaInfo = {{
                    dcTemplateTypeFieldName, "wwCheckinTemplateTemplateType", "Text", 
                        "0", "1", "0", "1", "", optType, "choice", "10800" }};
                for (int i = 0; i < metaInfo.length; ++i ) {
                    String name = metaInfo[i][0];
                    // Existing definitions are left untouched, so repeated startups do not
                    // redefine the field.
                    if (MetaFieldUtils.hasDocMetaDef(name) == false) {
                        Properties props = new Properties();
                        int count = 0;
                        for(; count < keys.length; ++count) {
                            props.put(keys[count], metaInfo[i][count]);
                        }
                        props.put("dComponentName", "PelveTec");
                        MetaFieldUtils.updateMetaDataFromProps(ws, null, props, name, true);
                    }
                }
                
            } catch (ServiceException e) {
                Report.trace(null, "Install Error: Unable to add TemplateType metadata field.", e);
            }

            // This step tests the configured template type field name, so it runs only when a
            // field by that name is defined.
            if (MetaFieldUtils.hasDocMetaDef(dcTemplateTypeFieldName)) {
                try {
                    boolean bOptionListFound = false;
                    Vector v = SharedObjects.getOptList(optType);
                    if (v != null) {

                        // check if template types are already present
                        StringBuffer sNewOptionList = new StringBuffer();
                        boolean bFoundHCTemplate = false;
                        boolean bFoundVCTemplate = false;
                        int nOptionListSize = v.size();
                        if (nOptionListSize > 0) {
                            bOptionListFound = true;
                            for(int n = 0; n < nOptionListSize; n++) {
                                String s = (String) v.elementAt(n);
                                sNewOptionList.append("\n");
                                sNewOptionList.append(s);
                                if (s.equals("HC Template")) {
                                    bFoundHCTemplate = true;
                                }
                                else
                                  if (s.equals("Viewer Cache Template")) {
                                    bFoundVCTemplate = true;
                                }
                            }

                            // Example: an existing list of GUI Template builds \nGUI Template;
                            // prepending gives HC Template\nGUI Template, which is saved at once.
                            if (!bFoundHCTemplate) {
                                sNewOptionList.insert(0, "HC Template");
                                Report.debug("pelvetec", "Setting sNewOptionList = " + sNewOptionList.toString(), null);
                                MetaFieldUtils.setOptionList(ws, cxt, optType, sNewOptionList.toString());
                            }
                            if (!bFoundVCTemplate) {
                                // keep the new entry separated from a previously inserted one
                                if (sNewOptionList.length() > 0 && sNewOptionList.charAt(0) != '\n') {
                                    sNewOptionList.insert(0, "\n");
                                }
                                sNewOptionList.insert(0, "Viewer Cache Template");
                                Report.debug("pelvetec", "Setting sNewOptionList = " + sNewOptionList.toString(), null);
                                MetaFieldUtils.setOptionList(ws, cxt, optType, sNewOptionList.toString());
                            }
                        }
                    }
                    // A null or empty list is replaced by the full default set of five template
                    // types.
                    if (!bOptionListFound) {
                        Report.debug("pelvetec", "Putting initial optionlist", null);
                        MetaFieldUtils.setOptionList(ws, cxt, optType, "HC Template\nGUI Template\nLayout Template\nScript Template\nViewer Cache Template\n" );
                    }

                } catch (ServiceException e) {
                    Report.trace(null, "Install Error: Unable to add TemplateType option list values.", e);
                }
            }
        } catch (Exception e) {
            // Catches anything the inner blocks let through, so installation problems never
            // interrupt startup.
            Report.trace(null, "Unable to extract PelveTec directory.", e);
        }

        return 0;
    }

    /**
     * Resolves the OS family, OS name, library path variable name and path separator from EnvUtils
     * and hands them to the overload that does the work.
     */
    protected void initEnvironmentVariables(DataBinder binder, ExecutionContext cxt)
        throws DataException, ServiceException
    {
        String componentDir = FileUtils.getDirectory(
            ComponentLocationUtils.computeAbsoluteComponentLocation(COMPONENT_NAME));
        componentDir += "/";

        String osFamily = EnvUtils.getOSFamily();
        String osName = EnvUtils.getOSName();
        String libPathName = EnvUtils.getLibraryPathEnvironmentVariableName();
        String pathSeparator = EnvUtils.getPathSeparator();
        initEnvironmentVariables(osFamily, osName, libPathName, pathSeparator, componentDir);
    }

    /**
     * Fills DynTemplateConversions statics in a fixed order: locator, Unix flag, search paths,
     * then per-platform environment strings. An unrecognized OS reports an error and returns
     * before the existing-environment, locale and HOME fields are set.
     */
    protected void initEnvironmentVariables(String osFamily, String osName, String libPathName,
        String pathSeparator, String componentDir) throws DataException, ServiceException
    {
        try {
            // The locator class is loaded by name; any failure to load, construct or run it is
            // reported, and the remaining setup still proceeds.
            Class locatorClass = Class.forName(DynTemplateConversions.m_fileLocatorClass);
            FileLocator fileLocator = (FileLocator)locatorClass.newInstance();
            fileLocator.computeExportProgramDirectories();

        } catch(Exception e) {
            String msg = LocaleUtils.encodeMessage("!csDynConvUnableToInitLocator",
                                                   null,
                                                   DynTemplateConversions.m_fileLocatorClass);
            SystemUtils.err(e, msg);
        }

        // this is used to run/test the PelveTec java code on a non-windows machine
        boolean isDebugNonWinDC = SharedObjects.getEnvValueAsBoolean("DCIsDebugNonWin", false);

        // With DCIsDebugNonWin the host is treated as Unix whatever osFamily says, and the library
        // path starts out as the filter directory.
        if(!isDebugNonWinDC) {
            DynTemplateConversions.m_isUnix = osFamily.equals("unix");
        } else {
            Report.debug(null, "TESTING PelveTec for NON WINDOWS; DCIsDebugNonWin:" + isDebugNonWinDC, new StackTrace());
            DynTemplateConversions.m_isUnix = true;
            DynTemplateConversions.m_libraryPath = DynTemplateConversions.m_filterDir;
        }

        // these are platform-specific
        DynTemplateConversions.m_enableUnixSystemConfig = DynTemplateConversions.m_isUnix;

        // Example: filter dir /opt/f, DCExtraLibraryPath /x and separator : give /opt/f:/x; each
        // branch below then appends fixed system directories.
        String libPath = DynTemplateConversions.m_filterDir;
        String extPath = SharedObjects.getEnvironmentValue("DCExtraLibraryPath");
        if(extPath != null && extPath.length() > 0) {
            libPath += pathSeparator + extPath;
        }

        if(osName.equals("solaris") || osName.equals("solaris64") ||
           osName.equals("solaris-x86") || osName.equals("solaris-amd64")) {
            DynTemplateConversions.m_libraryPath = libPathName + "=" + libPath + ":/usr/local/lib:/usr/openwin/lib:/usr/dt/lib:/usr/sfw/lib";
            DynTemplateConversions.m_path = "PATH=" + libPath + ":/usr/local/lib:/usr/openwin/bin:/usr/dt/bin:/usr/lib";
        } else if(osName.equals("linux") || osName.equals("linux64") || osName.equals("linux-s390")) {
            DynTemplateConversions.m_libraryPath = libPathName + "=" + libPath + ":/usr/X11R6/lib:/usr/lib:/lib";
            DynTemplateConversions.m_path = "PATH=" + libPath + ":/usr/X11R6/lib:/usr/lib";
        } else if(osName.equals("aix") || osName.equals("aix64")) {
            DynTemplateConversions.m_libraryPath = libPathName + "=" + libPath + ":/usr/lib:/lib";
            DynTemplateConversions.m_path = "PATH=" + libPath + ":/usr/lib:/lib";
        } else if(osName.equals("hpux") || osName.equals("hpux64") ||
                  osName.equals("hpux-ia") || osName.equals("hpux-ia64")) {
            // HP-UX sets both loader variables under fixed names instead of using libPathName.
            DynTemplateConversions.m_libraryPath      = "LD_LIBRARY_PATH=" + libPath + ":/usr/lib:/lib";
            DynTemplateConversions.m_libraryPath2     = "SHLIB_PATH="      + libPath + ":/usr/lib:/lib";
            DynTemplateConversions.m_path = "PATH=" + libPath + ":/usr/lib:/lib";
        } else if(osName.equals("win32") || osName.equals("windows-amd64")) {
            // Windows gets only PATH, so in debug mode the m_libraryPath set earlier survives
            // here, while any Unix branch overwrites it.
            DynTemplateConversions.m_path = "PATH=" + libPath;
        } else {
            SystemUtils.err(null, "Install Error: dcexport is not supported on '" + osName + "'.");
            return;
        }

        DynTemplateConversions.m_useExistingEnvironment =
            SharedObjects.getEnvValueAsBoolean("DCUseExistingEnvironment", false);

        if (DynTemplateConversions.m_isUnix) {
            // Language environments for shell commands to render properly
            NativeOsUtils nativeOSUtils = new NativeOsUtils();
            // Each locale variable is copied as NAME=value, or cleared to null when unset, so only
            // values present in the server's own environment are passed on.
            Object check = nativeOSUtils.getEnv("LC_ALL");
            if (check == null) {
                DynTemplateConversions.m_lc_all = null;
            } else {
                DynTemplateConversions.m_lc_all = "LC_ALL=" + check;
            }
            check = nativeOSUtils.getEnv("LC_CTYPE");
            if (check == null) {
                DynTemplateConversions.m_lc_ctype = null;
            } else {
                DynTemplateConversions.m_lc_ctype = "LC_CTYPE=" + check;
            }
            check = nativeOSUtils.getEnv("LANG");
            if (check == null) {
                DynTemplateConversions.m_lang = null;
            } else {
                DynTemplateConversions.m_lang = "LANG=" + check;
            }

            String HOME = nativeOSUtils.getEnv("HOME");
            // An unset or empty HOME falls back to the filter directory.
            if ((HOME == null) || HOME.length()==0) {
                HOME = DynTemplateConversions.m_filterDir;
            }
            DynTemplateConversions.m_home = "HOME=" + HOME;
            DynTemplateConversions.m_display     = "DISPLAY=:0.0";
            // Software rasterization is flagged by whether the named library is present.
            DynTemplateConversions.m_supportsSoftwareRasterization = isSoftwareRasterizationSupported("libos_gd.so");
        } else {
            DynTemplateConversions.m_programExtent = ".exe";
            DynTemplateConversions.m_display       = "";
        }

        // Debug mode forces the .exe extension even though the Unix branch ran.
        if(isDebugNonWinDC) {
            DynTemplateConversions.m_programExtent = ".exe";
        }
    }

    /**
     * Debug mode always reports support; otherwise the result is true only when the library file
     * exists in the filter directory.
     */
    protected boolean isSoftwareRasterizationSupported(String osgd_libName) {
        boolean isDebugNonWinDC = SharedObjects.getEnvValueAsBoolean("DCIsDebugNonWin", false);
        if (isDebugNonWinDC) {
            return isDebugNonWinDC;
        }
        File f = new File(DynConverterUtils.catPaths(DynTemplateConversions.m_filterDir, osgd_libName));
        return f.exists();
    }

    /**
     * Sets mode 0770 (read, write and execute for owner and group, nothing for others) on each
     * file matching * in dir. The name is appended directly to dir, so dir must end with a
     * separator; a null listing does nothing.
     */
    protected void makeExecutable(String dir)
    {
        NativeOsUtils nativeOSUtils = new NativeOsUtils();
        String[] files = FileUtils.getMatchingFileNames(dir, "*");
        if (files != null)
        {
            for(int n = 0; n < files.length; ++n)
            {
                nativeOSUtils.chmod(dir + files[n], 0770);
            }
        }
    }

    /**
     * Appends one row of format and component name per entry in SimplePreviewFormatList to the
     * SimplePreviewFormats table and stores it back; for example pdf,tif adds two rows. The table
     * must already be loaded, since rows are added to the returned object directly; when the
     * setting is unset nothing changes.
     */
    protected void buildSimplePreviewFormatTable() 
    {
		String simplePreviewFormats = SharedObjects.getEnvironmentValue("SimplePreviewFormatList");
		if(simplePreviewFormats != null) {
			String simplePreviewFormatsTableName = "SimplePreviewFormats";
		    DataResultSet simplePreviewTableList = SharedObjects.getTable(simplePreviewFormatsTableName);
			Vector vformats = StringUtils.parseArray(simplePreviewFormats, ',', '^');
			for(int i = 0; i < vformats.size(); ++i) {
				String format = (String)vformats.elementAt(i);
				Vector row = new Vector();
				row.add(format);
				row.add(COMPONENT_NAME);
				simplePreviewTableList.addRow(row);
			}
			SharedObjects.putTable(simplePreviewFormatsTableName, simplePreviewTableList);
		}
	}

    // version info for this file
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 121953 $";
    }
}
