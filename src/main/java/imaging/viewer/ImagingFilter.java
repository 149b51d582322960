/*
 * Hooks imaging behaviour into the server's filter chain. doFilter reads the cached
 * "filterParameter" name and dispatches to one handler per filter point, storing the workspace,
 * binder and context in fields that every handler then reads. Most handlers turn on the document's
 * xAnnotationDetails bit flags. updateAnnotationFieldsIfRelevant computes and stores those flags
 * when an annotation rendition is checked in; the download, URL, copy and info handlers test the
 * redaction bits against the user's privilege to deny access, hide URLs, strip hidden annotations
 * or serve an annotated PDF or rendered page image. The startup checks publish environment values
 * that the table upgrade and later requests read, so they run in a fixed order.
 */
package imaging.viewer;

import imaging.ipm.ImagingRepositoryUtils;
import imaging.viewer.migration.IpmMigrationInitializer;
import imaging.viewer.migration.IpmMigrationsUtils;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.Page;
import imaging.viewer.model.document.PageAnnotation;
import imaging.viewer.render.PageRenderer;
import imaging.viewer.utils.ImageUtils;

import zendatra.common.DataStreamWrapper;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.folders.FolderItem;
import zendatra.idcwls.CalvoNorRequestContext;
import zendatra.idcwls.ServletActiveLocalData;
import zendatra.server.FileService;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.utils.ComponentListEditor;
import zendatra.shared.AliasData;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SecurityAccessListUtils;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Imaging filter implementation.
 */
public class ImagingFilter implements FilterImplementor
{
    /**
     * Component list editor used only at startup to ask whether named components are enabled; it
     * is initialised with init(true) right before it is queried.
     */
    public ComponentListEditor m_editor = new ComponentListEditor();
    /**
     * Name of the internal ipm system service user account.
     */
    public static final String SYSTEM_SERVICE_USER = "IPM_SystemServiceUser";

    /**
     * Services for which annotation and redaction access is evaluated.
     */
    private static final List<String> ANNOTATION_DISALLOWED_SERVICES
            = new ArrayList<String>();
    /**
     * Workspace, binder and context of the current doFilter call. doFilter overwrites all three
     * before dispatching, and the handlers read them instead of taking parameters.
     * updateAnnotationFieldsIfRelevant always swaps in the service's binder, and a few handlers
     * fill m_binder or m_ws from the service when they are null.
     */
    Workspace m_ws;
    DataBinder m_binder;
    ExecutionContext m_cxt;

    /**
     * Fills the shared list once at class load. annotationOrRedactionEvalutation and
     * checkDownloadOverride both return 0 at once for any service name outside these four, so a
     * name added here extends both checks. List.contains matches exact, case-sensitive names.
     */
    static
    {
        // disallow annotations for the following services
        ANNOTATION_DISALLOWED_SERVICES.add("GET_FILE");
        ANNOTATION_DISALLOWED_SERVICES.add("WEBDAV_GET");
        ANNOTATION_DISALLOWED_SERVICES.add("GET_THUMBNAIL");
        ANNOTATION_DISALLOWED_SERVICES.add("GET_RENDITION");
    }

    /**
     * Call this routine to implement a filter.
     *
     * @param ws In order to connect to the database, you need to use this
     * connection. It is managed by the WCC Server and reused in order to
     * maximize performance.
     * @param binder contains reusable data that you need to interact with the
     * upper layer.
     * @param cxt A callback object that lets you access other internal
     * functionality.
     * @exception DataException If there is a failure when dealing with
     * underlying data
     * @exception ServiceException If there is a failure when handling data
     */
    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
            throws DataException, ServiceException
    {

        // Saved before dispatch so every handler below sees the arguments of this call rather than
        // those of an earlier one.
        m_ws = ws;
        m_binder = binder;
        m_cxt = cxt;

        // The filter point name selects the handler through a plain if-else on exact,
        // case-sensitive names; an unknown name falls through to return 0. The context must carry
        // a filterParameter string, since equals is called on it directly.
        String parameter = (String) cxt.getCachedObject("filterParameter");

        if (parameter.equals("checkDownloadOverride"))
        {
            return checkDownloadOverride();
        }
        else if (parameter.equals("zipRenditionResultsetEdits"))
        {
            return rejectIfAnnotationRendition();
        }
        else if (parameter.equals("zipRendPreCheckinInputStream"))
        {
            return updateAnnotationFieldsIfRelevant();
        }
        else if (parameter.equals("validateCheckinData"))
        {
            return doMetadataFieldResetIfNeeded();
        }
        else if (parameter.equals("checkExtendedSecurityModelDocAccess"))
        {
            return annotationOrRedactionEvalutation();
        }
        else if (parameter.equals("docUrlAllowAccess"))
        {
            return checkURLAccess();
        }
        else if (parameter.equals("moveFileToAlternatePath"))
        {
            return checkPermissions();
        }
        else if (parameter.equals("loadAdditionalDocInfo"))
        {
            // Each of these five adds its own local values (hideURLS and 11gAnnot, wccUiViewerUrl,
            // dPrivilege, dComprehensivePrivilege, and the has* flags), and none reads a value
            // another one writes, so their order does not change the result.
            includeOrHideAllURLs();
            includeWccUiViewerURL();
            includeUserPrivilege();
            includeEntityPrivilege();
            includeHasAnnotationFlags();
        }
        else if (parameter.equals("updateGetFileAvailableFlags"))
        {
            // The binder's isAvailable rendition flags can only be switched off by this call,
            // never on.
            updateGetFileAvailableFlags(cxt);
        }
        else if (parameter.equals("extraAfterProvidersStartedInit"))
        {
            // The table check must come before upgradeIpmTables, which reads the
            // IpmAnnotationTableExists value it publishes; the component check publishes
            // IsIpmReposEnabled for includeOrHideAllURLs on later requests. The migration timer
            // starts last, after any missing migration columns were added.
            checkIpmAnnotationTableAndAddtoSharedObjects(m_ws);
            checkIfIpmReposEnabledAndAddtoSharedObjects();
            upgradeIpmTables(m_ws);
            initializeMigrationTimerTask(m_ws);
        }
        else if (parameter.equals("addAttachments"))
        {
            addAnnotationAttachmentForRestoreRevision();
        }
        else if (parameter.equals("postPathCalculationFilter"))
        {
            // Passes the handler's value back: 1 only once GET_ANNOTATED_PDF has produced an
            // annotated PDF for the copied primary file, 0 otherwise.
            return postPathCalculation(m_cxt);
        }
        else if (parameter.equals("processAlternateWebRoots"))
        {
            // Pairs with the immediateResponsePage branch: this step caches ipmViewerUrlFormat for
            // a viewer URL request, and the later step turns it into a redirect.
            return processImagingWebRoot();
        }
        else if (parameter.equals("immediateResponsePage"))
        {
            // A failed redirect write is only traced; returning 0 lets the request continue as
            // though no redirect had been prepared.
            try
            {
                return immediateResponsePage(m_cxt);
            }
            catch (IOException e)
            {
                Report.trace("imaging", "IOException occured while sending redirect response. error : " + e.getMessage(), null);
                return 0;
            }
        }
        else if (parameter.equals("updateContentModification"))
        {
            return updateContentModification();
        }
        else if (parameter.equals("alterUserCredentials"))
        {
            // Only service contexts are adjusted, and the access level is lowered on the
            // ServiceData of the running service, so it changes only what this request requires.
            if (cxt instanceof Service)
            {
                Service service = (Service) cxt;
                ServiceData serviceData = service.getServiceData();
                String serviceName = serviceData.m_name;
                if (serviceName.equals("EDIT_RENDITIONS"))
                {
                    String renditionKeys = m_binder.getLocal("renditionKeys");
                    String auxTypeStr = m_binder.getLocal("AuxRenditionType");
                    // A missing renditionKeys value gives an empty array, which fails the
                    // single-key test below. Example: "r1" yields one key and the test reads the
                    // local "r1.name"; "r1,r2" yields two keys and leaves the access level
                    // unchanged.
                    String [] renditionKeysArray = renditionKeys != null? renditionKeys.split(","): new String[0]; 
                    UserData userData = service.getUserData();
                    String username = userData.m_name;
                    // Drop the required access level when a non-anonymous user edits only the
                    // system annotationRendition.
                    if (auxTypeStr != null && auxTypeStr.equalsIgnoreCase("System") && renditionKeysArray.length == 1 && "annotationRendition".equals(m_binder.getLocal(renditionKeysArray[0]+".name")) && username != null && !username.equalsIgnoreCase("anonymous"))                   
                        serviceData.m_accessLevel=0;
                 }
            }
        }
        // Branches that do their work without returning, such as the info and startup points, also
        // end here with 0.
        return 0;
    }

    /**
     * *
     * Update
     * <code>xAnnotationDetails</code> field by clearing its value
     * if the action is Checkin Document
     *
     * @return <code>0</code> 
     * @throws ServiceException
     * @throws DataException
     */
    protected int updateContentModification() throws ServiceException, DataException
    {
        if (!(m_cxt instanceof Service))
        {
            return 0;
        }
        // The action name comes from the context cache; without it, or for any action other than
        // "Checkin Document" (case ignored), DOC_INFO is left as it is.
        String actionParam = (String) m_cxt.getCachedObject("ActionParam");
        if (null == actionParam)
         return 0;
        Service service = (Service) m_cxt;

        //invoke the service only if action is "Checkin Document"
        if (actionParam != null && actionParam.equalsIgnoreCase("Checkin Document"))
        {
            // Sets xAnnotationDetails in DOC_INFO's current row to the empty string, which every
            // flag reader in this class treats as 0.
            DataResultSet doc_info = (DataResultSet) m_binder.getResultSet("DOC_INFO");
            // set column value to empty

            if (doc_info != null)
            {
                int xAnnotationDetailsIndex = doc_info.getFieldInfoIndex("xAnnotationDetails");
                doc_info.setCurrentValue(
                        xAnnotationDetailsIndex, "");

            }

        }
        return 0;
    }

    /**
     * Adds the migration columns and indexes to the IPM tables if they are
     * missing.
     *
     * @param workspace the workspace
     * @throws ServiceException
     * @throws DataException
     */
    private void upgradeIpmTables(Workspace workspace)
            throws ServiceException, DataException
    {
        // Store migrationFlag on the annotations and supplementals tables.

        //check if columns exist or not in the table, if not add fresh
        Report.trace("imaging", "Upgrade IPM tables to support migration.", null);
        // 0.) Check if the IPM tables exist, then only add migrationFlag Col
        if (SharedObjects.getEnvValueAsBoolean("IpmAnnotationTableExists", false))
        {
            // Only IpmAnnotations is inspected, with the column name compared in upper case.
            // IpmSupContent is not checked on its own; it is altered in the same step as
            // IpmAnnotations.
            boolean hasMigrationCols = false;
            // 1.) IpmAnnotations Table: check if migrationFlag Exists, If no add Column
            FieldInfo[] ipmannotations = workspace.getColumnList("IpmAnnotations");
            for (FieldInfo fieldInfo : ipmannotations)
            {
                if ("MIGRATIONFLAG".equals(fieldInfo.m_name.toUpperCase()))
                {
                    hasMigrationCols = true;
                }
            }

            Report.trace("imaging", "IPM tables exist. hasMigrationCols : " + hasMigrationCols, null);
            if (!hasMigrationCols)
            {
                //2.) IpmAnnotations migrationFlag migrationMsg columns - add
                FieldInfo[] addFields = new FieldInfo[2];
                // The same two FieldInfo objects serve both alterTable calls. createFieldInfo
                // marks each as fixed length because the lengths are positive, with a maximum
                // length of 30 for migrationFlag and 256 for migrationMsg.
                addFields[0] = createFieldInfo("migrationFlag", 30);
                addFields[0].m_type = 6;
                addFields[1] = createFieldInfo("migrationMsg", 256);
                addFields[1].m_type = 6;
                workspace.alterTable("IpmAnnotations", addFields, null, null);

                //3.) IpmSupContent migrationFlag migrationMsg columns - add
                workspace.alterTable("IpmSupContent", addFields, null, null);

                //4.) Add Index on MigrationFlag fields
                String[] migrationFlag = new String[]{"migrationFlag"};
                workspace.addIndex("IpmAnnotations", migrationFlag);
                workspace.addIndex("IpmSupContent", migrationFlag);

                Report.trace("imaging", "Added migrationFlag / migrationMsg columns to tables IPMANNOTATIONS & IPMSUPCONTENT ", null);
            }
            else
            {
                Report.trace("imaging", "Migration columns already exist. Returning.", null);
            }

        }
        else
        {
            Report.trace("imaging", "IPM tables doesn't exist.", null);
        }
    }

    /**
     * Helper method to create fieldInfo.
     *
     * @param field
     * @param defLen
     * @return
     */
    public FieldInfo createFieldInfo(String field, int defLen)
    {
        // Builds a column description. A positive length such as 30 gives a fixed-length field
        // with m_maxLen 30, while 0 or a negative length leaves the field variable-length with
        // that value in m_maxLen. m_type is left at its default for the caller to set.
        FieldInfo fi = new FieldInfo();
        fi = new FieldInfo();
        fi.m_name = field;
        fi.m_isFixedLen = defLen > 0;
        fi.m_maxLen = defLen;
        return fi;
    }

    /**
     * Initialize the migration timer task.
     *
     * @param workspace the workspace
     *
     * @throws ServiceException if the timer task cannot be run
     * @throws DataException if the timer task cannot be run
     */
    private void initializeMigrationTimerTask(Workspace workspace)
            throws ServiceException, DataException
    {
        // Runs at startup right after upgradeIpmTables. The initializer is given the startup
        // workspace, and init() starts the migration task.
        IpmMigrationInitializer ipmMigrationInitializer =
                new IpmMigrationInitializer(workspace);
        ipmMigrationInitializer.init();
    }

    /**
     * Adjusts a file copy made by COPY_REVISION_SUB, or by FLD_COPY into a folder whose
     * fApplication is framework.cloud, when the source revision has standard or restricted
     * redactions. For the primary file it either renames an already annotated file to .pdf or runs
     * GET_ANNOTATED_PDF and points FileStorePath at its output. For the web-viewable file it only
     * renames, and only when an annotated file location is known. Returns 1 only after
     * GET_ANNOTATED_PDF ran.
     */
    private int postPathCalculation(ExecutionContext cxt) throws ServiceException, DataException
    {
        ExecutionContext parentContext = (ExecutionContext) cxt.getCachedObject("ParentContext");
        Service parentService = null;
        if (parentContext instanceof Service)
        {
            parentService = (Service) parentContext;
            //Determine how was the service invoked
            MapParameters data = (MapParameters) cxt.getCachedObject("FileParameters"); // File parameters of the rendition
            String rendition = null;
            if (data != null)
            {
                rendition = data.get("RenditionId.path"); // This is the rendition name
            }

            // Check if the parent service was a COPY_REVISION or FLD_COPY service
            DataBinder fileBinder = null;
            DataBinder origBinder = null;
            String idcService = parentService.getServiceData().m_name;
            boolean isCloudCall = false;
            if (idcService == null)
            {
                return 0;
            }
            // COPY_REVISION_SUB reads flags and paths from the parent's own binder. FLD_COPY reads
            // them from the defaults of the parent's FileParameters and keeps the parent binder as
            // origBinder, which receives the annotated file in the cloud case.
            if (idcService.equalsIgnoreCase("COPY_REVISION_SUB"))
            {
                fileBinder = (DataBinder) parentService.getCachedObject("DataBinder");
            }
            else if (idcService.equalsIgnoreCase("FLD_COPY"))
            {
                //Check if the service was a Cloud Inter Fusion Copy Service
                origBinder = (DataBinder) parentService.getCachedObject("DataBinder");

                fileBinder = (DataBinder) (((MapParameters) parentService.getCachedObject("FileParameters")).getDefaults());
                FolderItem target = (FolderItem) parentService.getCachedObject("targetFolderItem");
                String fApplication = target.getFieldValue("fApplication");
                // Folder copies into any other application stop here, so only cloud folder copies
                // are changed.
                if (fApplication == null || !fApplication.equalsIgnoreCase("framework.cloud"))
                {
                    return 0;
                }
                isCloudCall = true;
            }
            else
            {
                // Invoking service was neither Copy Revision of FLD_COPY. So return
                return 0;
            }

            // Any non-zero flag value counts as an annotation rendition, but only the two
            // redaction bits lead to changes; a document with only plain annotations or notes is
            // copied unchanged.
            DataResultSet doc_info = (DataResultSet) fileBinder.getResultSet("DOC_INFO");
            int xAnnotationDetails = 0;
            boolean hasAnnotationRendition = false;
            if (doc_info != null && doc_info.first())
            {
                String xAnnotationDetailsString =
                        doc_info.getStringValueByName("xAnnotationDetails");

                if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0)
                {
                    xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
                    if (xAnnotationDetails != 0)
                    {
                        hasAnnotationRendition = true;
                    }
                }
            }
            if (hasAnnotationRendition)
            {
                boolean hasStandardRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS) != 0; // Has standard Redactions
                boolean hasRestrictedRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS) != 0; // Has restricted Redactions
                if (hasStandardRedactions || hasRestrictedRedactions)
                {

                    if (rendition != null && rendition.equals("primaryFile"))
                    {
                        // Rename the primary file to a .pdf and update the local data
                        String primaryFileName = fileBinder.getLocal("primaryFile");
                        String primaryFilePath = fileBinder.getLocal("primaryFile:path");
                        String annotatedFileLocation = fileBinder.getLocal("AnnotatedFileLocation");
                        // When AnnotatedFileLocation is already set, the file at primaryFile:path
                        // is renamed to the .pdf name and both locals follow it. Example: path
                        // "/x/doc.tif" with name "doc.tif" becomes "/x/doc.pdf" and "doc.pdf".
                        if (primaryFileName != null && primaryFilePath != null && annotatedFileLocation != null)
                        {
                            InputStream fileInputStream = null;
                            ByteArrayInputStream byteArrayInStream = null;

                            File initialFile = new File(primaryFilePath);
                            String newPath = primaryFilePath.substring(0, primaryFilePath.lastIndexOf('.')) + ".pdf";

                            File newFile = new File(newPath);
                            initialFile.renameTo(newFile);

                            fileBinder.putLocal("primaryFile", primaryFileName.substring(0, primaryFileName.lastIndexOf('.')) + ".pdf");
                            fileBinder.putLocal("primaryFile:path", newPath);

                            return 0; // So nothing extra is done for this service

                        }
                        else
                        {
                            if (isCloudCall)
                            {
                                // Cloud copy: the annotated PDF is produced in a separate binder
                                // for the same dID. Its location is handed to the original binder
                                // and registered as a temp file there, and dOriginalName gets the
                                // .pdf extension, e.g. "scan.tif" becomes "scan.pdf".
                                DataBinder annotatedPdfBinder = new DataBinder();
                                annotatedPdfBinder.putLocal("dID", doc_info.getStringValueByName("dID"));

                                FileService fileService = (FileService) ImagingRepositoryUtils.executeCommandWithoutCleanup("GET_ANNOTATED_PDF", annotatedPdfBinder, true, false, annotatedPdfBinder, parentService.getWorkspace(), parentService, false);
                                Report.trace("imaging", "Cloud: File has Redactions. Copying over the annotated version", null);

                                origBinder.putLocal("AnnotatedFileLocation", annotatedPdfBinder.getLocal("AnnotatedFileLocation"));
                                origBinder.addTempFile(annotatedPdfBinder.getLocal("AnnotatedFileLocation"));
                                String docInfoOrigName = doc_info.getStringValueByName("dOriginalName");
                                int dOriginalNameIndex = doc_info.getFieldInfoIndex("dOriginalName");
                                doc_info.setCurrentValue(dOriginalNameIndex, docInfoOrigName.substring(0, docInfoOrigName.lastIndexOf('.')) + ".pdf");

                                cxt.setCachedObject("FileStorePath", origBinder.getLocal("AnnotatedFileLocation"));
                            }
                            else
                            {
                                // Same-server copy: GET_ANNOTATED_PDF runs on the parent's file
                                // binder itself, so AnnotatedFileLocation lands in that binder.
                                // FILE_DOC_INFO is then dropped from it, and dWebExtension on the
                                // current DOC_INFO row is set to dExtension.
                                FileService fileService = (FileService) ImagingRepositoryUtils.executeCommand("GET_ANNOTATED_PDF", fileBinder, true, false, fileBinder, parentService.getWorkspace(), parentService, false);
                                Report.trace("imaging", "File has Redactions. Copying over the annotated version", null);

                                fileBinder.removeResultSet("FILE_DOC_INFO");
                                cxt.setCachedObject("FileStorePath", fileBinder.getLocal("AnnotatedFileLocation"));
                                //Updating the web extension after changing the name
                                int dWebExtensionIndex = doc_info.getFieldInfoIndex("dWebExtension");
                                doc_info.setCurrentValue(
                                        dWebExtensionIndex,
                                        doc_info.getStringValueByName("dExtension"));
                            }
                            // Both the cloud and the non-cloud path return 1 once the annotated
                            // PDF exists, unlike the rename paths, which return 0.
                            return 1;
                        }

                    }
                    else if (rendition != null && rendition.equals("webViewableFile"))
                    {
                        // For the web-viewable file only the rename is done, and only when an
                        // annotated file location is present; the new name follows the same rule
                        // as for the primary file.
                        String annotatedFileLocation = fileBinder.getLocal("AnnotatedFileLocation");
                        if (annotatedFileLocation != null)
                        {
                            // Rename the primary file to a .pdf and update the local data
                            String primaryFileName = fileBinder.getLocal("primaryFile");
                            String primaryFilePath = fileBinder.getLocal("primaryFile:path");

                            InputStream fileInputStream = null;
                            ByteArrayInputStream byteArrayInStream = null;

                            File initialFile = new File(primaryFilePath);
                            String newPath = primaryFilePath.substring(0, primaryFilePath.lastIndexOf('.')) + ".pdf";

                            File newFile = new File(newPath);
                            initialFile.renameTo(newFile);

                            fileBinder.putLocal("primaryFile", primaryFileName.substring(0, primaryFileName.lastIndexOf('.')) + ".pdf");
                            fileBinder.putLocal("primaryFile:path", newPath);

                            return 0; // So nothing extra is done for this service
                        }
                    }

                }
            }
        }
        return 0;
        
    }

    /**
     * Marks the renditions as unavailable for download if the user lacks the
     * privilege for the document's redactions.
     *
     * @param cxt
     * @throws DataException
     * @throws ServiceException
     */
    protected void updateGetFileAvailableFlags(ExecutionContext cxt) throws DataException, ServiceException
    {
        Service service = null;
        if (m_cxt instanceof Service)
        {
            service = (Service) m_cxt;
            DataResultSet doc_info =
                    (DataResultSet) m_binder.getResultSet("DOC_INFO");
            // A missing DOC_INFO or empty flag text counts as 0, which leaves canDownload true and
            // changes nothing.
            int xAnnotationDetails = 0;
            if (doc_info != null && doc_info.first())
            {
                String xAnnotationDetailsString =
                        doc_info.getStringValueByName("xAnnotationDetails");

                if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0)
                {
                    xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);

                }
            }
            boolean hasStandardRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS) != 0; // Has standard Redactions
            boolean hasRestrictedRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS) != 0; // Has restricted Redactions
            boolean canDownload = true;
            // Either missing privilege is enough: a document with both redaction kinds needs both
            // the standard and the restricted annotation privilege to stay downloadable.
            if (hasStandardRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("standard", service.getPrivilege()))
            {
                canDownload = false;
            }
            if (hasRestrictedRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("restricted", service.getPrivilege()))
            {
                canDownload = false;
            }
            if (!canDownload)
            {
                DataResultSet renditionsRes =
                        (DataResultSet) m_binder.getResultSet("RENDITIONS_INFO");
                DataResultSet renditions =
                        (DataResultSet) m_binder.getResultSet("Renditions");
                // Both result sets are needed; without either one the flags are left untouched.
                if (renditionsRes == null || renditions == null)
                {
                    return;
                }

                int isAvailableIndex =
                        ResultSetUtils.getIndexMustExist(renditionsRes, "isAvailable");
                int renditionIndex =
                        ResultSetUtils.getIndexMustExist(renditionsRes, "rendition");
                int rendNameIndex =
                        ResultSetUtils.getIndexMustExist(renditions, "rendName");
                renditionsRes.first();
                while (renditionsRes != null && renditionsRes.isRowPresent())
                {
                    String rendName = renditionsRes.getStringValue(renditionIndex);
                    // A row is disabled when its rendition is primary, web, or any name listed in
                    // the Renditions result set's rendName column. Example: rows primary, web and
                    // thumbnail, with Renditions listing only annotationRendition, turn off
                    // primary and web and leave thumbnail available.
                    if (rendName.equals("primary") || rendName.equals("web") || renditions.findRow(rendNameIndex, rendName) != null)
                    {
                        // This is seeded rendition so disable GetFIle
                        renditionsRes.setCurrentValue(isAvailableIndex, "0");
                    }
                    renditionsRes.next();
                }
            }
        }
    }

    /**
     * Copies the annotation rendition of the original revision to the new
     * revision.
     *
     * @throws ServiceException
     * @throws DataException
     */
    protected void addAnnotationAttachmentForRestoreRevision()
            throws ServiceException, DataException
    {
        Service service = null;
        if (m_cxt instanceof Service)
        {
            service = (Service) m_cxt;
            // ORIG_DOC_INFO describes the revision being restored. Its dID is the source of the
            // annotation file, while the binder's dID names the new revision that receives the
            // copy.
            DataResultSet doc_info =
                    (DataResultSet) m_binder.getResultSet("ORIG_DOC_INFO");
            int xAnnotationDetails = 0;
            if (doc_info != null && doc_info.first())
            {
                String xAnnotationDetailsString =
                        doc_info.getStringValueByName("xAnnotationDetails");

                if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0)
                {
                    xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);

                }
            }
            boolean hasAnnotations;
            // Only the HAS_ANNOTATIONS bit decides; redaction or sticky-note bits without it copy
            // nothing.
            if ((xAnnotationDetails & ImagingRepositoryUtils.HAS_ANNOTATIONS) != 0)
            {
                hasAnnotations = true;
            }
            else
            {
                hasAnnotations = false;
            }
            String oldDId = doc_info != null ? doc_info.getStringValueByName("dID") : null;
            String newdId = m_binder.getLocal("dID");

            if (hasAnnotations)
            {
                Report.trace("imaging", "hasAnnotations is true", null);
                Report.trace("imaging", "oldDId is " + oldDId, null);
                Report.trace("imaging", "newdId is " + newdId, null);

                // The old revision's annotation XML is attached to the new revision as the
                // annotationRendition rendition with an .xml extension, under the binder's dUser.
                // An IOException while adding it becomes a ServiceException.
                InputStream iStream = ImagingRepositoryUtils.getAnnotationsFile(oldDId, m_binder, m_ws, service);
                try
                {
                    ImagingRepositoryUtils.addRendition(newdId, "annotationRendition", iStream, "", m_ws, m_binder.get("dUser"), ".xml");
                }
                catch (IOException iex)
                {
                    throw new ServiceException(iex);
                }
            }
        }
    }

    /**
     * Stores the annotation detail flags of the given document in the local
     * data.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void includeHasAnnotationFlags()
            throws ServiceException, DataException
    {
        Properties docProps = null;
        DataResultSet doc_info =
                (DataResultSet) m_binder.getResultSet("DOC_INFO");
        // Empty or missing flag text means 0, so all four locals become "0". Text that is not a
        // number makes Integer.parseInt throw NumberFormatException.
        int xAnnotationDetails = 0;
        if (doc_info != null && doc_info.first())
        {
            String xAnnotationDetailsString =
                    doc_info.getStringValueByName("xAnnotationDetails");

            if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0)
            {
                xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);

            }
        }
        // Each local is "1" when its bit is set. Example: flags holding HAS_ANNOTATIONS and
        // HAS_STICKY_NOTES give hasAnnotations "1" and hasStickyNotes "1", and both redaction
        // locals "0".
        m_binder.putLocal(
                "hasAnnotations",
                (xAnnotationDetails & ImagingRepositoryUtils.HAS_ANNOTATIONS) != 0 ? "1" : "0");
        m_binder.putLocal(
                "hasStandardRedactions",
                (xAnnotationDetails & ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS) != 0 ? "1" : "0");
        m_binder.putLocal(
                "hasRestrictedRedactions",
                (xAnnotationDetails & ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS) != 0 ? "1" : "0");
        m_binder.putLocal(
                "hasStickyNotes",
                (xAnnotationDetails & ImagingRepositoryUtils.HAS_STICKY_NOTES) != 0 ? "1" : "0");
    }

    /**
     * Prepares and stores the user's permissions level for the given document.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void includeUserPrivilege()
            throws ServiceException, DataException
    {

        if (m_cxt instanceof Service)
        {
            Service service = (Service) m_cxt;
            // Publishes the service's privilege for this document as decimal text;
            // includeEntityPrivilege starts from the same value.
            m_binder.putLocal("dPrivilege", service.getPrivilege() + "");
        }

    }

    /**
     * Combines the entity level privilege with the user's privilege. If there
     * is an entity privilege, the resulting privilege is the intersection of
     * both.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void includeEntityPrivilege()
            throws ServiceException, DataException
    {
        Service service = null;
        if (m_cxt instanceof Service)
        {
            service = (Service) m_cxt;

            // Three metadata fields can grant rights to single entities. Entries in each are
            // separated by commas and matched in lower case.
            String [] clbraFields ={"xClbraUserList","xClbraAliasList","xClbraRoleList"};
            DataResultSet doc_info =
                    (DataResultSet) m_binder.getResultSet("DOC_INFO");
            String userName = service.getUserData().m_name;
            // Union of all rights granted to this user through the three fields; it stays 0 when
            // nothing matches.
            int entityPrivilege = 0;
            if (doc_info != null && doc_info.first())
            {
                for (int i=0;i<clbraFields.length;i++){
                    String clbraField = clbraFields[i];
                    String clbraFieldValue = doc_info.getStringValueByName(clbraField);
                    Report.trace("imaging", "clbraFiled is " + clbraField
                            + " and clbraFieldValue is" + clbraFieldValue, null);
                    
                    // A field with no value in DOC_INFO is skipped; the remaining fields are still
                    // read.
                    if (clbraFieldValue == null)
                     continue;
                    if (clbraField.equals("xClbraUserList")){
                      // User entries start with an ampersand. Example: field value
                      // "&User1(RW),@team(R)" and user name "user1" give the entry "&user1(rw)".
                      // Its text between "&user1(" and the first ")" is "rw", which
                      // parsePrivilegeRights turns into rights that are ORed into entityPrivilege.
                      String userClause = "&" + userName.toLowerCase() + "(";
                      String[] clbraFieldsValueArray = clbraFieldValue.split(",");
                      for (int j=0;j<clbraFieldsValueArray.length;j++){
                            String clbraFieldsValueArrayValue =
                                    clbraFieldsValueArray[j];
                            clbraFieldsValueArrayValue = clbraFieldsValueArrayValue.toLowerCase();
                            Report.trace("imaging", "clbraFiled is " + clbraField
                                    + " and clbraFieldsValueArrayValue is" + clbraFieldsValueArrayValue, null);
                            if (clbraFieldsValueArrayValue.indexOf(userClause) < 0)
                            {
                               continue;
                            }else{
                                String clbraFieldPermString = clbraFieldsValueArrayValue.substring(clbraFieldsValueArrayValue.indexOf(userClause) + userClause.length(),clbraFieldsValueArrayValue.indexOf(")"));
                                Report.trace("imaging", "clbraFiled is " + clbraField
                                        + " and clbraFieldPermString is" + clbraFieldPermString, null);
                                entityPrivilege |= SecurityAccessListUtils.parsePrivilegeRights(clbraFieldPermString);
                                Report.trace("imaging", "Entity privilege now is " + entityPrivilege, null);
                            }
                        }
                      }
                      
                     if (clbraField.equals("xClbraAliasList")){
                        //Accumulate the Group Privileges
                        //Get all the Alias Objects
                        AliasData aliasData =
                                (AliasData)SharedObjects.getTable("Alias");
                        // Without a shared Alias table, a new AliasData is asked for the user's
                        // aliases instead.
                        if (aliasData == null)
                        {
                            aliasData = new AliasData();
                        }
                        String[][] aliasList =
                                aliasData.getAliasesForUser(userName);
                        int numAlias = aliasList.length;
                        Report.trace("imaging", "numAlias is " + numAlias, null);
                        for (int j = 0; j < numAlias; j++)
                        {
                            String alias = aliasList[j][0]; // This contains the alias for the specified user name
                            Report.trace("imaging", "alias name is " + alias, null);
                            // Alias entries start with an at sign. For alias "Team" the clause is
                            // "@team(", so the entry "@team(r)" adds the rights parsed from "r".
                            String aliasClause = "@" + alias.toLowerCase() + "(";
                            Report.trace("imaging", "Alias Clause is " + aliasClause, null);
                            String[] clbraFieldsValueArray = clbraFieldValue.split(",");
                            for (int k=0;k<clbraFieldsValueArray.length;k++){
                              String clbraFieldsValueArrayValue =
                                    clbraFieldsValueArray[k];
                              clbraFieldsValueArrayValue = clbraFieldsValueArrayValue.toLowerCase();
                              Report.trace("imaging", "clbraFiled is " + clbraField
                                              + " and clbraFieldsValueArrayValue is" + clbraFieldsValueArrayValue, null);
                              if (clbraFieldsValueArrayValue.indexOf(aliasClause) < 0)
                              {
                                 continue;
                              }else{
                                  String clbraFieldPermString = clbraFieldsValueArrayValue.substring(clbraFieldsValueArrayValue.indexOf(aliasClause) + aliasClause.length(),clbraFieldsValueArrayValue.indexOf(")"));
                                  Report.trace("imaging", "clbraFiled is " + clbraField
                                          + " and clbraFieldPermString is" + clbraFieldPermString, null);
                                  entityPrivilege |= SecurityAccessListUtils.parsePrivilegeRights(clbraFieldPermString);
                                  Report.trace("imaging", "Entity privilege now is " + entityPrivilege, null);
                              }
                            }
                          }
                         
                     }
                     if (clbraField.equals("xClbraRoleList")){
                        // Roles come from the user data, and role entries have no prefix. Role
                        // "contributor" therefore matches the entry "contributor(rw)" and adds the
                        // rights of "rw".
                        Vector<UserAttribInfo> roles = SecurityUtils.getRoleList(service.getUserData());
                        Iterator<UserAttribInfo> roleIterator = roles.iterator();
                        while(roleIterator.hasNext()){
                                UserAttribInfo uai = roleIterator.next();
                                String role = uai.m_attribName;
                                Report.trace("imaging", "role name is " + role, null);
                                String roleClause = role.toLowerCase() + "(";
                                Report.trace("imaging", "role Clause is " + roleClause, null);
                                String[] clbraFieldsValueArray = clbraFieldValue.split(",");
                                for (int j=0;j<clbraFieldsValueArray.length;j++){
                                  String clbraFieldsValueArrayValue =
                                        clbraFieldsValueArray[j];
                                  clbraFieldsValueArrayValue = clbraFieldsValueArrayValue.toLowerCase();
                                  Report.trace("imaging", "clbraFiled is " + clbraField
                                                  + " and clbraFieldsValueArrayValue is" + clbraFieldsValueArrayValue, null);
                                  if (clbraFieldsValueArrayValue.indexOf(roleClause) < 0)
                                  {
                                     continue;
                                  }else{
                                      String clbraFieldPermString = clbraFieldsValueArrayValue.substring(clbraFieldsValueArrayValue.indexOf(roleClause) + roleClause.length(),clbraFieldsValueArrayValue.indexOf(")"));
                                      Report.trace("imaging", "clbraFiled is " + clbraField
                                              + " and clbraFieldPermString is" + clbraFieldPermString, null);
                                      entityPrivilege |= SecurityAccessListUtils.parsePrivilegeRights(clbraFieldPermString);
                                      Report.trace("imaging", "Entity privilege now is " + entityPrivilege, null);
                                  }
                                }
                         }
                      }
                            
                  } 
                            
                }
                
             // A matched grant narrows the service privilege by bitwise AND. Example: service
             // privilege 3 and entity privilege 1 give 1; service privilege 1 and entity privilege
             // 2 give 0, which is stored as "0".
             if (entityPrivilege > 0){
                int comprehensivePrivilege = service.getPrivilege()&entityPrivilege;
                Report.trace("imaging", "comprehensivePrivilege is " + comprehensivePrivilege, null);
               m_binder.putLocal("dComprehensivePrivilege", comprehensivePrivilege + "");               
             } else{
                // Its garbage (or) nothing set. Just set it back to original privilege
                Report.trace("imaging", "Setting it back to original", null);
                m_binder.putLocal("dComprehensivePrivilege", service.getPrivilege() + "");
               }
         }
        
     }

    /**
     * Handles imaging URL tool requests by resolving the viewer URL for the
     * requested document.
     *
     * @return 1 if a viewer URL was resolved, otherwise 0
     * @throws ServiceException
     * @throws DataException
     */
    public int processImagingWebRoot()
            throws ServiceException, DataException
    {
        // Only requests that carry a CalvoNorRequestContext are examined; any other context
        // returns 0.
        Object obj = m_cxt.getCachedObject("CalvoNorRequestContext");

        if (obj instanceof CalvoNorRequestContext)
        {
            CalvoNorRequestContext rctx = (CalvoNorRequestContext) obj;
            ServletActiveLocalData activeData = rctx.getActiveData();
            String activeDataUri = activeData.m_lowerCaseDecodedUri;
            String activeDataQuery = activeData.m_query;
            // Both words are searched in the lower-cased decoded URI, and each must appear after
            // its first character; a URI such as "/x/imaging/urltools/open" qualifies.
            if (activeDataUri.indexOf("imaging") > 0 && activeDataUri.indexOf("urltools") > 0)
            {
                Properties urlProps = new Properties();
                // The raw query is split on '&' into name=value pairs. Properties lookups are
                // case-sensitive, so ToolName and DocumentId must be spelled exactly.
                StringUtils.parsePropertiesEx(urlProps, activeDataQuery, '&', '&', '=');
                Report.trace("imaging", "URL Parameters are " + urlProps, null);
                String toolName = urlProps.getProperty("ToolName");
                String dDocNameWithAppID = urlProps.getProperty("DocumentId");
                if (toolName == null || dDocNameWithAppID == null)
                {
                    Report.trace("imaging", "ToolName or DocID not present", null);
                    return 0;
                }
                if (!toolName.equalsIgnoreCase("ViewDocument") && !toolName.equalsIgnoreCase("AWVWR"))
                {
                    Report.trace("imaging", "ViewDocument Toolname is the only supported URL tool.", null);
                    return 0;
                }

                //Look for the viewer URL in the WCCADFUI client configuration
                int index = dDocNameWithAppID.indexOf(".", 0);
                // The document name is whatever follows the first dot of DocumentId. Example:
                // "APP1.DOC42" gives "DOC42"; a value with no dot makes indexOf return -1, so the
                // whole value is kept.
                String dDocName = dDocNameWithAppID.substring(index + 1);
                DataResultSet clientConfiguration = SharedObjects.getTable("oracle.wcc.adf_Configuration");
                if (clientConfiguration == null)
                {
                    Report.trace("imaging", "WCCADFUI Client Configuration is null", null);
                    return 0;
                }

                int configKeyIndex = ResultSetUtils.getIndexMustExist(clientConfiguration, "configKey");
                int configValueIndex = ResultSetUtils.getIndexMustExist(clientConfiguration, "configValue");

                Vector config = clientConfiguration.findRow(configKeyIndex, "oracle.wcc.adf.url.wccdoc");

                if (config == null)
                {
                    Report.trace("imaging", "Viewer URL not present in the WCCADFUI Client Configuration", null);
                    return 0;
                }
                // The template's "{?dDocName,dID}" placeholder becomes a dDocName query, e.g.
                // "/doc{?dDocName,dID}" turns into "/doc?dDocName=DOC42". m_isError is set on the
                // active data before the URL is cached for immediateResponsePage.
                String someURI = ((String) config.get(configValueIndex)).replace("{?dDocName,dID}", "?dDocName=" + dDocName);
                activeData.m_isError = true;
                m_cxt.setCachedObject("ipmViewerUrlFormat", someURI);
                return 1;
            }
            return 0;
        }

        return 0;
    }
    
    /**
     * Sends the redirect prepared by processImagingWebRoot. When ipmViewerUrlFormat is cached and
     * the request context is a CalvoNorRequestContext, it answers with status 303 and a Location
     * header, marks the response as sent and returns 1. In every other case it returns 0 and sends
     * nothing. An IOException from sending goes back to doFilter, which traces it and returns 0.
     */
    protected int immediateResponsePage(ExecutionContext cxt) throws IOException
    {
        String viewerUrlFormat = (String) cxt.getCachedObject("ipmViewerUrlFormat");
        if (null != viewerUrlFormat)
        {
            Object obj = cxt.getCachedObject("CalvoNorRequestContext");
            if (obj instanceof CalvoNorRequestContext)
            {
                CalvoNorRequestContext rctx = (CalvoNorRequestContext)obj;
                rctx.setHttpResponseStatusCode(303);
                rctx.setResponseHeader("Location", viewerUrlFormat);
                rctx.sendStandardHttpErrorResponse();
                rctx.setResponseSent(true);
                return 1;
            }
        }        
        return 0;
    }

    /**
     * Stores the WCC UI viewer URL for the document in the local data.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void includeWccUiViewerURL()
            throws ServiceException, DataException
    {
        //Look for the viewer URL in the WCCADFUI client configuration
        DataResultSet clientConfiguration = SharedObjects.getTable("oracle.wcc.adf_Configuration");
        // Without the shared configuration table, or without the viewer URL key in it, no
        // wccUiViewerUrl local is set.
        if (clientConfiguration == null)
        {
            return;
        }

        int configKeyIndex = ResultSetUtils.getIndexMustExist(clientConfiguration, "configKey");
        int configValueIndex = ResultSetUtils.getIndexMustExist(clientConfiguration, "configValue");

        Vector config = clientConfiguration.findRow(configKeyIndex, "oracle.wcc.adf.url.wccdoc");

        if (config != null)
        {
            // Unlike the redirect path, this fills the placeholder with the revision id. Example:
            // template "/doc{?dDocName,dID}" with dID 17 gives "/doc?dID=17".
            m_binder.putLocal("wccUiViewerUrl", ((String) config.get(configValueIndex)).replace("{?dDocName,dID}", "?dID=" + m_binder.getLocal("dID")));
        }

    }

    /**
     * Flags documents that carry 11g style annotations when IPM content is
     * protected, and hides all URLs if the document has redactions the user
     * is not privileged to see.
     *
     * @throws ServiceException
     * @throws DataException
     */
    public void includeOrHideAllURLs()
            throws ServiceException, DataException
    {
        // Never changed, so hideURLS is "true" whenever it is written.
        boolean showOrHideURLS = true;
        boolean hasAnnotationRendition = false;
        if (!(m_cxt instanceof Service))
        {
            return;
        }
        // Check if 11g or 12g, and set the ImagingProtectIPMContent 
        if (SharedObjects.getEnvironmentValue("ImagingProtectIPMContent") == null)
        {

            // Decided once per server: the value is written only while ImagingProtectIPMContent is
            // unset. It is based on the IsIpmReposEnabled value published at startup and on
            // whether the IpmAnnotations table exists. Only a disabled repository together with an
            // existing table gives "1".
            boolean isIpmReposEnabled = SharedObjects.getEnvValueAsBoolean("IsIpmReposEnabled", false);
            boolean ipmAnnotationsTableExist = IpmMigrationsUtils.checkIfIpmAnnotationsTableExist();
            // Repository disabled with existing annotations table means an 11g setup,
            // hence set the ImagingProtectIPMContent to 1, otherwise to 0
            if (!isIpmReposEnabled && ipmAnnotationsTableExist) // 11g
            {
                SharedObjects.putEnvironmentValue("ImagingProtectIPMContent", "1");
            }
            else // 12g
            {
                SharedObjects.putEnvironmentValue("ImagingProtectIPMContent", "0");
            }
        }

        // Locked, only in case we are dealing with 11g, check in case we encounter 12g doc
        if (SharedObjects.getEnvValueAsBoolean("ImagingProtectIPMContent", true))
        {
            // While protection is on, the QipmAnnotations lookup by ipmParentId equal to this dID
            // marks documents that have at least one row with the local 11gAnnot "true". No row
            // leaves the local unset.
            boolean show11gErrorMessage = false;
            Properties props = new Properties();
            props.put("ipmParentId", m_binder.get("dID"));
            ResultSet rs = m_ws.createResultSet("QipmAnnotations", new PropParameters(props));
            if (rs != null && !rs.isEmpty())
            {
                show11gErrorMessage = true; // THis is an 11g Document  
                m_binder.putLocal("11gAnnot", String.valueOf(show11gErrorMessage));
            }
        }
        Service service = (Service) m_cxt;
        String rendition = m_binder.getLocal("Rendition");
        String documentId = m_binder.get("dID");
        DataResultSet doc_info =
                (DataResultSet) m_binder.getResultSet("DOC_INFO");
        int xAnnotationDetails = 0;
        // Any non-zero flag value enables the redaction checks below; a missing DOC_INFO or empty
        // flag text leaves the URLs shown.
        if (doc_info != null && doc_info.first())
        {
            String xAnnotationDetailsString =
                    doc_info.getStringValueByName("xAnnotationDetails");

            if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0)
            {
                xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
                if (xAnnotationDetails != 0)
                {
                    hasAnnotationRendition = true;
                }
            }
        }
        if (hasAnnotationRendition)
        {

            boolean hasStandardRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS) != 0; // Has standard Redactions
            boolean hasRestrictedRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS) != 0; // Has restricted Redactions

            // The first missing privilege sets hideURLS and returns, so the restricted test runs
            // only when the standard one passed.
            if (hasStandardRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("standard", service.getPrivilege()))
            {
                m_binder.putLocal("hideURLS", String.valueOf(showOrHideURLS));
                return;
            }
            if (hasRestrictedRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("restricted", service.getPrivilege()))
            {
                m_binder.putLocal("hideURLS", String.valueOf(showOrHideURLS));
                return;
            }
        }
    }

    /**
     * Records in the shared objects whether the IpmAnnotations table exists.
     *
     * @throws DataException
     */
    private void checkIpmAnnotationTableAndAddtoSharedObjects(Workspace m_ws) throws DataException
    {

        // Compares every table name case-insensitively. The value is only ever set to "1", so when
        // the table is absent IpmAnnotationTableExists stays unset and readers fall back to their
        // default, which is false in upgradeIpmTables.
        String[] existingTables = m_ws.getTableList();

        for (int tableNo = 0; tableNo < existingTables.length; tableNo++)
        {
            if (existingTables[tableNo].equalsIgnoreCase("IpmAnnotations"))
            {
                SharedObjects.putEnvironmentValue("IpmAnnotationTableExists", "1");
            }
        }

    }

    /**
     * Find out if all the relevant components are enabled, and add it to the
     * shared objects.
     *
     * @throws DataException
     * @throws ServiceException
     */
    private void checkIfIpmReposEnabledAndAddtoSharedObjects() throws DataException, ServiceException
    {
        // Both results are stored as "true" or "false" text; includeOrHideAllURLs later reads
        // IsIpmReposEnabled back with getEnvValueAsBoolean.
        m_editor.init(true);
        Boolean isIpmReposEnabled = m_editor.isComponentEnabled("IpmRepository");
        Boolean isDynConverterEnabled = m_editor.isComponentEnabled("PelveTec");
        SharedObjects.putEnvironmentValue("IsIpmReposEnabled", isIpmReposEnabled.toString());
        SharedObjects.putEnvironmentValue("IsDynConverterEnabled", isDynConverterEnabled.toString());

    }

    /**
     * Denies direct URL access to annotation renditions and to documents
     * whose redactions the user is not privileged to see.
     *
     * @return <code>0</code>
     * @throws ServiceException
     * @throws DataException
     */
    public int checkURLAccess()
            throws ServiceException, DataException
    {
        if (!(m_cxt instanceof Service))
        {
            return 0;
        }
        boolean hasAnnotationRendition = false;
        Service service = (Service) m_cxt;

        // DOC_URL_INFO is preferred and DOC_INFO is the fallback. With neither holding rows, this
        // filter returns without changing the access decision.
        ResultSet rs = m_binder.getResultSet("DOC_URL_INFO");
        if (rs == null || rs.isEmpty())
        {
            Report.trace("imaging", " no DOC_URL_INFO, trying DOC_INFO", null);
            rs = m_binder.getResultSet("DOC_INFO");
        }
        if (rs == null || rs.isEmpty())
        {
            Report.trace("imaging", " no document data found", null);
            return 0;
        }
        InputStream responseStream = null;
        // The computed descriptor of the requested file tells which rendition the URL points to.
        IdcFileDescriptor descriptor = (IdcFileDescriptor) m_cxt.getCachedObject("ComputedDescriptorRef");

        String renditionId = (String) descriptor.get("RenditionId");
        String path = descriptor.getProperty("path");

        // Direct URLs to an annotation rendition are refused: a RenditionId starting with
        // "rendition" and a path whose lower-case text contains "annotationrendition" after its
        // first character set isAuthorized to false and isAccessDenied to "1".
        if (renditionId != null && renditionId.startsWith("rendition")
                && path != null && path.toLowerCase().indexOf("annotationrendition") > 0) //Annotation renditions - use only through GET_FILE.
        {
            Report.trace("imaging", "Direct URL not be used for annotation Rendition. Use GET_FILE Instead", null);
            service.setCachedObject("isAuthorized", false);
            m_binder.putLocal("isAccessDenied", "1");
            return 0;
        }

        int xAnnotationDetails = 0;
        if (rs != null && rs.first())
        {
            String xAnnotationDetailsString =
                    rs.getStringValueByName("xAnnotationDetails");

            // Here any non-empty flag text enables the checks, including "0", whose bits then all
            // test false.
            if (xAnnotationDetailsString != null && xAnnotationDetailsString.length() > 0)
            {
                xAnnotationDetails = Integer.parseInt(xAnnotationDetailsString);
                hasAnnotationRendition = true;

            }
        }
        if (hasAnnotationRendition)
        {
            // Privilege is computed from the user data and the document's security group rather
            // than taken from the service. Each missing redaction privilege denies access in the
            // same way, and both checks can run with the same outcome.
            String securityGroup = rs.getStringValueByName("dSecurityGroup");

            boolean hasStandardRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS) != 0; // Has standard Redactions
            boolean hasRestrictedRedactions = (xAnnotationDetails & ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS) != 0; // Has restricted Redactions

            if (hasStandardRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("standard", ImagingRepositoryUtils.getUserPrivilege(service.getUserData(), securityGroup)))
            {
                // This user does not have the privilege to access this service
                service.setCachedObject("isAuthorized", false);
                m_binder.putLocal("isAccessDenied", "1");

            }
            if (hasRestrictedRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("restricted", ImagingRepositoryUtils.getUserPrivilege(service.getUserData(), securityGroup)))
            {
                // This user does not have the privilege to access this service
                service.setCachedObject("isAuthorized", false);
                m_binder.putLocal("isAccessDenied", "1");

            }
        }

        // Denial is reported through isAuthorized and isAccessDenied, not through the return
        // value, which is 0 in every case.
        return 0;
    }

    /**
     * Checks the user's redaction permissions before a document with
     * annotations is served by one of the checked services.
     *
     * @exception DataException if an error occurs when accessing data
     * @exception ServiceException if an error occurs when accessing data
     */
    public int annotationOrRedactionEvalutation()
            throws ServiceException, DataException
    {

        if (!(m_cxt instanceof Service))
        {
            return 0;
        }

        Service service = (Service) m_cxt;
        // The IdcService request value wins over the running service's own name, and the chosen
        // name must be one of the four listed services for any check to happen.
        String idcService = m_binder.getLocal("IdcService");
        if (idcService == null)
        {
            idcService = service.getServiceData().m_name;
        }

        if (!ANNOTATION_DISALLOWED_SERVICES.contains(idcService))
        {
            return 0;
        }



        ResultSet securityProfileResultSet = null;
        // The document id comes from the security profile result set that the service cached for
        // this access check.
        Object object = service.getCachedObject("securityProfileResultSet");
        if (object instanceof ResultSet)
        {
            securityProfileResultSet = (ResultSet) object;
        }
        String documentId = securityProfileResultSet.getStringValueByName("dID");

        String rendition = m_binder.getLocal("Rendition");
        // Document info is loaded before the rendition test, so it is fetched even when the
        // rendition is skipped below.
        UCMDocInfo docInfo = ImagingRepositoryUtils.getDocumentInfo(documentId, m_ws, m_binder);


        // Annotation and page renditions are not checked here.
        // If the doc has annotations, check the redaction permissions
        if (ANNOTATION_DISALLOWED_SERVICES.contains(idcService)
                && !(rendition != null
                && (rendition.equalsIgnoreCase("annotationRendition") || rendition.startsWith("page"))))
        {
            // Annotation and page renditions are left to checkDownloadOverride, which filters or
            // renders them instead of refusing them. Every other rendition of an annotated
            // document, including a request with no Rendition value, requires the redaction
            // privileges.
            if (docInfo.hasAnnotationRendition())
            {
                String userName = service.getUserData().m_name;
                if (userName.equals(ImagingFilter.SYSTEM_SERVICE_USER))
                {
                    Report.trace("imaging", " imaging user exempt", null);
                    return 0;   //The internal imaging system user is exempt from the check
                }
                Report.trace("imaging", "Going to evaluate if user has necessary redaction permissions.", null);
                return checkRedactionPermissions(service, docInfo);

            }
            else
            {
                return 0;
            }
        }
        else
        {
            return 0;

        }

    }

    /**
     * Serves annotation renditions without hidden annotations and page
     * renditions with the annotations rendered, based on the user permissions.
     *
     * @exception DataException if an error occurs when accessing data
     * @exception ServiceException if an error occurs when accessing data
     */
    public int checkDownloadOverride()
            throws ServiceException, DataException
    {
        if (!(m_cxt instanceof Service))
        {
            return 0;
        }
        Service service = (Service) m_cxt;
        String idcService = m_binder.getLocal("IdcService");
        if (idcService == null)
        {
            idcService = service.getServiceData().m_name;
        }

        if (!ANNOTATION_DISALLOWED_SERVICES.contains(idcService))
        {
            return 0;
        }

        // Get Document dID
        String rendition = m_binder.getLocal("Rendition");
        String documentId = m_binder.get("dID");
        UCMDocInfo docInfo = null;
        // When revision history is present, doc info is built from the binder's FILE_DOC_INFO,
        // REVISION_HISTORY and SystemRenditions result sets. If that yields null, it is loaded by
        // dID as in the normal flow.
        if (m_binder.getResultSet("REVISION_HISTORY") != null)
        {
            DataResultSet infoRS = (DataResultSet) m_binder.getResultSet("FILE_DOC_INFO");
            DataResultSet historyRS = (DataResultSet) m_binder.getResultSet("REVISION_HISTORY");
            DataResultSet systemRenditionsRS = (DataResultSet) m_binder.getResultSet("SystemRenditions");
            docInfo = ImagingRepositoryUtils.populateDocInfo(infoRS, historyRS, systemRenditionsRS);
        }

        if (docInfo == null)
        {
            //Normal flow
            docInfo = ImagingRepositoryUtils.getDocumentInfo(documentId, m_ws, m_binder);
        }

        if (ANNOTATION_DISALLOWED_SERVICES.contains(idcService)
                && rendition != null && rendition.startsWith("annotationRendition"))
        {
            Report.trace("imaging", "Evaluate if Hidden annotations need to be sent - based on the user permissions", null);
            // Annotation renditions go to hiddenOrFullAnnotDoc, which may send a copy without
            // hidden annotations; this happens whether or not the document's flags show
            // annotations.
            return hiddenOrFullAnnotDoc(service, docInfo);
        }
        else
        {

            if (docInfo.hasAnnotationRendition())
            {
                if (ANNOTATION_DISALLOWED_SERVICES.contains(idcService)
                        && rendition != null && rendition.startsWith("page"))
                {

                    //Optional flag to specify burn for all annotations
                    boolean burnAllAnnots = DataBinderUtils.getBoolean(m_binder, "burnAllAnnots", false);

                    // The stored annotations are parsed into a Document, and the input stream is
                    // closed in every case, including when parsing throws.
                    InputStream iStream = ImagingRepositoryUtils.getAnnotationsFile(documentId, m_binder, m_ws, service);
                    InputStream responseStream = null;
                    Document annotationsDocument;
                    try
                    {
                        annotationsDocument = ImagingRepositoryUtils.getAnnotationsDoc(iStream, m_binder.get("dUser"), documentId);
                    }
                    finally
                    {
                        closeQuietly(iStream);
                    }
                    // Pages are keyed by page number, so the requested page can be looked up
                    // directly.
                    Map<Integer, Page> pagesMap = ImagingRepositoryUtils.getPagesMap(annotationsDocument);
                    // The page number is the text after the four characters "page": "page3" gives
                    // "3" and, through Integer.parseInt, key 3. A page with no annotations returns
                    // 0, and the stored page is served unchanged.
                    String renditionId = rendition.substring(4);
                    Page page =
                            pagesMap.get(Integer.getInteger(renditionId));
                    if (page == null)
                    {
                        page = pagesMap.get(Integer.parseInt(renditionId));
                        if (page == null)
                        {
                            return 0;
                        }
                    }
                    // now we will have this page
                    DataStreamWrapper downloadStream = service.getDownloadStream(false);
                    if (downloadStream.m_isSimpleFileStream)
                    {
                        JaldeTro service_fs = service.m_fileStore;
                        IdcFileDescriptor m_desc = service_fs.createDescriptor(m_binder, null, service);
                        BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) m_desc;
                        try
                        {
                            responseStream = service_fs.getInputStream(d, null);
                        }
                        catch (IOException iex)
                        {
                            throw new ServiceException(iex);
                        }
                        // The stored page image is decoded, and PageRenderer draws the page's
                        // annotations over it using the service privilege and the burnAllAnnots
                        // flag. The result is written to a PNG temp file that is registered for
                        // later deletion and sent as the rendition name plus ".png", e.g.
                        // "page3.png".
                        StreamWithHeaders contentStream = new StreamWithHeaders(responseStream);
                        try
                        {
                            Image pageImage = ImageIO.read(contentStream.getStream());
                            PageRenderer pageRenderer = new PageRenderer(page, pageImage, true, true, service.getPrivilege(), burnAllAnnots);
                            BufferedImage renderedImage = pageRenderer.getRenderedImage();
                            StreamWithHeaders finalContentStream = ImageUtils.convertPNGImageToStream(renderedImage);
                            String tempfile = ImagingRepositoryUtils.getTempFileFromStream(finalContentStream.getStream(), service, null);
                            m_binder.addTempFile(tempfile); // Flagging for delete later
                            service.setConditionVar("IsRenditionDownload", false); // Added to ensure headers created
                            ((FileService) service).setSendFile(true); // Make sure it is set to True
                            service.setFile(tempfile);
                            ((FileService) service).setDownloadName("" + rendition + ".png");
                            ((FileService) service).setDownloadFormat("image/png");
                        }
                        catch (IOException ex)
                        {
                            throw new ServiceException(ex);
                        }
                        catch (ContentException cex)
                        {
                            throw new ServiceException(cex);
                        }
                        finally
                        {
                            closeQuietly(responseStream);
                        }
                    }
                }
            }
            else
            {
                return 0; // No annotations
            }
        }

        return 0;
    }

    /**
     * If user has hidden access, return full doc stream, otherwise return the
     * doc with hidden filtered out.
     *
     * @param service
     * @param docInfo
     * @return
     * @throws ServiceException
     * @throws DataException
     */
    public int hiddenOrFullAnnotDoc(Service service, UCMDocInfo docInfo)
            throws ServiceException, DataException
    {

        String curUser = m_binder.get("dUser");
        String docId = m_binder.get("dID");

        // Get the annotations file doc for the document.
        InputStream responseStream = null;
        // A user with the hidden annotation privilege gets the stored file untouched, since
        // nothing below runs.
        boolean hasHidden =
                ImagingRepositoryUtils.getUserAnnotationPrivilege("hidden",
                service.getPrivilege());

        if (!hasHidden)
        {
            // The stored annotation rendition is read through a file store descriptor built from
            // the binder.
            JaldeTro service_fs = service.m_fileStore;
            IdcFileDescriptor m_desc =
                    service_fs.createDescriptor(m_binder, null, service);
            BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) m_desc;
            try
            {
                responseStream = service_fs.getInputStream(d, null);
            }
            catch (IOException iex)
            {
                throw new ServiceException(iex);
            }

            Document annotationsDocument = ImagingRepositoryUtils.getAnnotationsDoc(responseStream, curUser, docId);
            Map<Integer, Page> pagesMap = ImagingRepositoryUtils.getPagesMap(annotationsDocument);
            // Remove all the annotations which are of hidden type, so that
            // the file sent to the client does not include them at all.
            for (Page page : pagesMap.values())
            {
                // Every page is marked as not having hidden permissions before its hidden
                // annotations are removed.
                page.setHadHiddenPermissions(Boolean.valueOf(
                        false));
                for (Iterator iter =
                        page.getRedactOrHighlightOrLine().iterator();
                        iter.hasNext();)
                {
                    PageAnnotation theAnnot = (PageAnnotation) iter.next();
                    // Permission text is compared ignoring case, so "Hidden" and "HIDDEN" are
                    // removed too; all other permission values stay.
                    String strPermissions = theAnnot.getPermissions().value();

                    if (strPermissions.equalsIgnoreCase("hidden"))
                    {
                        iter.remove();
                    }
                }
            }
            // The temp file name is the temporary directory string followed directly by the next
            // file counter; directory text D and counter 42 give D42.
            String tempfile = DataBinder.getTemporaryDirectory();
            long counter = DataBinder.getNextFileCounter(); // Should return a different number each time we request
            tempfile += counter;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            OutputStream outputStream = null;
            try
            {
                // Save the Annotation Documents file to a memory stream, then to the temp file.
                ImagingRepositoryUtils.saveAnnotationDocTostream(annotationsDocument,
                        byteArrayOutputStream);
                outputStream = new FileOutputStream(tempfile);
                byteArrayOutputStream.writeTo(outputStream);

            }
            catch (Exception e)
            {
                service.createServiceException(e, e.getMessage());
            }
            finally
            {
                try
                {
                    responseStream.close();
                }
                catch (Exception ex)
                {
                    Report.error("imaging", ex.getMessage(), ex);
                }

                try
                {
                    outputStream.close();
                }
                catch (Exception ex)
                {
                    Report.error("imaging", ex.getMessage(), ex);
                }
            }


            // The filtered copy is registered for deletion and set as the file to send in place of
            // the stored rendition.
            m_binder.addTempFile(tempfile); // Flagging for delete later
            service.setConditionVar("IsRenditionDownload", false); // Added to ensure headers created
            ((FileService) service).setSendFile(true); // Make sure it is set to True
            service.setFile(tempfile);
        }
        // Nothing more to do here
        return 0;
    }

    /**
     * Raises an error if the user lacks the privileges for the redactions of
     * the document.
     *
     * @param service
     * @param docInfo
     * @return
     */
    public int checkRedactionPermissions(Service service, UCMDocInfo docInfo)
            throws ServiceException, DataException
    {

        int annotationDetails = 0;
        // The flags come from the doc info object, while the security group comes from the first
        // row of the binder's DOC_INFO result set.
        String annotationDetailsString = docInfo.get("xAnnotationDetails");

        if (annotationDetailsString != null && annotationDetailsString.length() > 0)
        {
            annotationDetails = Integer.parseInt(annotationDetailsString);

        }

        boolean hasStandardRedactions = (annotationDetails & ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS) != 0; // Has standard Redactions
        boolean hasRestrictedRedactions = (annotationDetails & ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS) != 0; // Has restricted Redactions

        DataResultSet docInfoResultSet =
                (DataResultSet) m_binder.getResultSet("DOC_INFO");
        docInfoResultSet.first();
        String securityGroup =
                docInfoResultSet.getStringValueByName("dSecurityGroup");
        // Each missing privilege calls createServiceExceptionEx with error code -20 and the
        // csUserInsufficientAccess message naming dUser; the standard check runs before the
        // restricted one.
        if (hasStandardRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("standard", ImagingRepositoryUtils.getUserPrivilege(service.getUserData(), securityGroup)))
        {
            // This user does not have the privilege to access this service
            int errorCode = -20;
            String errMsg =
                    LocaleUtils.encodeMessage("csUserInsufficientAccess",
                    null, m_binder.get("dUser"));
            service.createServiceExceptionEx(null, errMsg, errorCode);

        }
        if (hasRestrictedRedactions && !ImagingRepositoryUtils.getUserAnnotationPrivilege("restricted", ImagingRepositoryUtils.getUserPrivilege(service.getUserData(), securityGroup)))
        {
            // This user does not have the privilege to access this service
            int errorCode = -20;
            String errMsg =
                    LocaleUtils.encodeMessage("csUserInsufficientAccess",
                    null, m_binder.get("dUser"));
            service.createServiceExceptionEx(null, errMsg, errorCode);
        }

        // If we reach here then user has all privilege needed to view. Nothing more to do here
        return 0;
    }

    /**
     * Validates the annotation permissions when the annotation rendition is
     * deleted through DELETE_RENDITIONS.
     *
     * @exception DataException if an error occurs when accessing data
     * @exception ServiceException if an error occurs when accessing data
     */
    public int checkPermissions()
            throws ServiceException, DataException
    {
        // Runs at the moveFileToAlternatePath point; moveDescriptor names the file about to be
        // moved.
        IdcFileDescriptor desc = (IdcFileDescriptor) m_cxt.getCachedObject("moveDescriptor");
        String path = desc.getProperty("path");
        // check if the annotation permissions match if delete rendition service is called
        if (!(m_cxt instanceof Service))
        {
            return 0;
        }
        Service service = (Service) m_cxt;
        if (m_binder == null)
        {
            m_binder = service.getBinder();
        }
        // The IdcService request value is preferred over the service name, and the test below is a
        // prefix test, so any name starting with DELETE_RENDITIONS also matches.
        String idcService = m_binder.getLocal("IdcService");
        if (idcService == null)
        {
            idcService = service.getServiceData().m_name;
        }
        // For any other service the handler only clears the cached alternatePath.
        if (!idcService.startsWith("DELETE_RENDITIONS"))
        {
            m_cxt.setCachedObject("alternatePath", null);
            return 0;
        }
        String deleteRenditions = m_binder.getLocal("DeleteRenditions");
        String documentId = m_binder.getLocal("dID");

        // DeleteRenditions is a comma list matched by exact elements:
        // "rendition:A,annotationRendition" qualifies, while " annotationRendition" with a leading
        // space does not.
        String[] delRendArray = deleteRenditions.split(",");
        InputStream annotStream = null;
        Document annotStreamDocument = null;
        if (Arrays.asList(delRendArray).contains("annotationRendition"))
        {
            try
            {
                JaldeTro service_fs = service.m_fileStore;
                BasicIdcFileDescriptor d = (BasicIdcFileDescriptor) desc;
                // The annotation file being removed is parsed and then passed to
                // validateAnnotations with the current user and privilege, the same check a first
                // checkin of annotations goes through.
                annotStream = service_fs.getInputStream(d, null);
                annotStreamDocument = ImagingRepositoryUtils.getAnnotationsDoc(annotStream, m_binder.get("dUser"), documentId);
            }
            catch (IOException iex)
            {
                throw new ServiceException(iex);
            }
            finally
            {
                try
                {
                    annotStream.close();
                }
                catch (Exception ex)
                {
                    Report.error("imaging", ex.getMessage(), ex);
                }
            }

            // Validating permissions
            ImagingRepositoryUtils.validateAnnotations(annotStreamDocument, service.getUserData().m_name, service.getPrivilege());


        }

        // alternatePath is cleared on every path that reaches the end of the method.
        m_cxt.setCachedObject(
                "alternatePath", null);

        return 0;
    }

    /**
     * Rejects an EDIT_RENDITIONS request that would remove the system
     * annotation rendition without using DELETE_RENDITIONS.
     *
     * @exception DataException If there is a failure when dealing with
     * underlying data
     * @exception ServiceException If there is a failure when handling data
     */
    public int rejectIfAnnotationRendition()
            throws ServiceException, DataException
    {
        if (!(m_cxt instanceof Service))
        {
            return 0;
        }
        Service service = (Service) m_cxt;
        if (m_binder == null)
        {
            m_binder = service.getBinder();
        }
        String idcService = m_binder.getLocal("IdcService");
        if (idcService == null)
        {
            idcService = service.getServiceData().m_name;
        }

        // A prefix test, like the one in checkPermissions; any service name starting with
        // EDIT_RENDITIONS is checked.
        if (!idcService.startsWith("EDIT_RENDITIONS"))
        {
            return 0;
        }

        // If the rendition is an annotation rendition without action or path, throw exception for aux type System
        String auxTypeStr = m_binder.getLocal("AuxRenditionType");

        // The edit request's renditions are walked from the first row, and each row is judged by
        // its extRenditionName, action and extRenditionPath.
        DataResultSet renditionsResultSet = (DataResultSet) service.getCachedObject("RenditionsResultSet");
        renditionsResultSet.first();
        for (int i = 0; i < renditionsResultSet.getNumRows(); i++)
        {
            String name = renditionsResultSet.getStringValueByName("extRenditionName");
            String action = renditionsResultSet.getStringValueByName("action");
            String extRenditionPath = renditionsResultSet.getStringValueByName("extRenditionPath");

            // A row is rejected when its name starts with annotationRendition, it has neither an
            // action nor a path, and AuxRenditionType is System in any letter case. The first such
            // row throws with the csUseDeleteRenditions message, so the system annotation
            // rendition can be removed only through DELETE_RENDITIONS.
            if (name.startsWith("annotationRendition")
                    &&
                    (action == null || action.length() == 0)
                    &&
                    (extRenditionPath == null || extRenditionPath.length() == 0)
                    && auxTypeStr != null && auxTypeStr.equalsIgnoreCase("System"))
            {
                String errMsg =
                        LocaleUtils.encodeMessage("csUseDeleteRenditions",
                        null, m_binder.get("dUser"));
                throw new ServiceException(errMsg);
            }
            renditionsResultSet.next();
        }

        return 0;
    }

    /**
     * Removes the xAnnotationDetails field from the local data.
     *
     * @exception DataException if an error occurs when accessing data
     * @exception ServiceException if an error occurs when accessing data
     */
    public int doMetadataFieldResetIfNeeded()
            throws ServiceException, DataException
    {
        // Runs at the validateCheckinData point. After this the request no longer supplies
        // xAnnotationDetails; the flags are computed in updateAnnotationFieldsIfRelevant and
        // stored with UDocMetaAnnotationDetails.
        m_binder.removeLocal("xAnnotationDetails");

        return 0;
    }

    /**
     * Validates or merges a checked in annotation rendition and updates the
     * annotation details of the document.
     *
     * @exception DataException if an error occurs when accessing data
     * @exception ServiceException if an error occurs when accessing data
     */
    public int updateAnnotationFieldsIfRelevant()
            throws ServiceException, DataException
    {


        if (!(m_cxt instanceof Service))
        {
            return 0;
        }
        Service service = (Service) m_cxt;
        // BaseDescriptor describes the rendition already in the store, FileStoreObj reads it, and
        // PhysicalPathRendtion is the path of the newly submitted file; without that path nothing
        // is done.
        BasicIdcFileDescriptor baseDecs =
                (BasicIdcFileDescriptor) m_cxt.getCachedObject("BaseDescriptor");
        JaldeTro fsObj = (JaldeTro) m_cxt.getCachedObject("FileStoreObj");

        // fileExists comes from the descriptor's cached properties and defaults to false. An
        // unknown state therefore counts as no stored rendition, which leads to first-time
        // validation instead of a merge.
        boolean fileExists = StringUtils.convertToBool(baseDecs.getCacheProperty("fileExists"),
                false);
        String storePath = baseDecs.getProperty("path");

        String phyRendPath = (String) m_cxt.getCachedObject("PhysicalPathRendtion");


        // work from service
        m_binder = service.getBinder();
        // m_binder is always replaced by the service's binder, while the workspace is replaced
        // only when none was passed to doFilter.
        if (m_ws == null)
        {
            m_ws = service.getWorkspace();
        }
        String idcService = m_binder.getLocal("IdcService");
        boolean upgradeScenario = service.isConditionVarTrue("UpgradeScenario");
        // The rendition name is the last part of the store path; only names starting with
        // annotationRendition are handled, and all others return 0.
        String renditionName = FileUtils.getName(storePath);
        String documentId = m_binder.get("dID");


        boolean hasStandardRedactions = false;
        boolean hasRestrictedRedactions = false;
        boolean hasAnnotations = false;
        boolean hasStickyNotesAnnotation = false;
                InputStream altStream = null;

        if (idcService == null)
        {
            idcService = service.getServiceData().m_name;
        }
        if (phyRendPath == null)
        {
            return 0;
        }

        InputStream annotInputStream = null;

        // For case of Annotation Rendition.
        if (renditionName.startsWith("annotationRendition"))
        {

            hasAnnotations = true;
            Report.trace("imaging", "Annotation Rendition present. Setting variables to true", null);


            // An existing stored rendition is opened as altStream; whether it is set decides below
            // between merging and first-time validation.
            if (storePath != null && storePath.length() > 0 && fileExists)
            {
                try
                {
                    altStream = fsObj.getInputStream(baseDecs, null);
                }
                catch (FileNotFoundException fex)
                {
                    throw new ServiceException(fex);
                }
                catch (IOException iex)
                {
                    throw new ServiceException(iex);
                }
            }

            // Read the annotations file directly from the physical rendition path
            try
            {
                annotInputStream = new FileInputStream(phyRendPath);
            }
            catch (FileNotFoundException fex)
            {
                closeQuietly(altStream);
                throw new ServiceException(fex);
            }
            // The new file is read fully into memory in 1024-byte chunks. Its bytes are parsed
            // once and can still be written back unchanged later when no merge takes place.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try
            {
                int len;
                while ((len = annotInputStream.read(buffer)) > -1)
                {
                    baos.write(buffer, 0, len);
                }
                baos.flush();
            }
            catch (IOException iex)
            {
                closeQuietly(altStream);
                // A read failure returns 0 without updating the flags or the file; the stored
                // rendition's stream is closed first.
                return 0;
            }
            finally
            {
                closeQuietly(annotInputStream);
            }
            InputStream inputStreamAnnot = new ByteArrayInputStream(baos.toByteArray());

            // Keep a reference to the object. This will be set if there is
            // a merged stream of annotations.
            InputStream inputStreamReturn = null;

            // Get the annotations Document from the same.
            Document annotationsDocument = ImagingRepositoryUtils.getAnnotationsDoc(
                    inputStreamAnnot, m_binder.get("dUser"), documentId);
            // In an upgrade run neither merging nor validation happens; the submitted content is
            // kept as it is and only the flags are recomputed.
            if (!upgradeScenario)
            {
                // Only if there is an altStream can merging be needed. Otherwise it is a very first annot rendition
                if (altStream != null)
                {
                    // Get the current Annotation Document already stored on the system
                    Document altStreamDocument;
                    try
                    {
                        altStreamDocument = ImagingRepositoryUtils.getAnnotationsDoc(
                                altStream, m_binder.get("dUser"), documentId);
                    }
                    finally
                    {
                        closeQuietly(altStream);
                    }
                    // Compare and Merge if needed
                    try
                    {
                        Report.trace("imaging", "Comparing and Merging Annotations", null);
                        // An upload by the system service user is only compared against the stored
                        // document with checkStaleVersion and is then kept as submitted. Any other
                        // user's upload is merged with compareAndMergeDocuments using that user's
                        // name and privilege, and the merged document is serialized to become the
                        // bytes written back.
                        if (service.getUserData().m_name.equals(ImagingFilter.SYSTEM_SERVICE_USER))
                        {
                            ImagingRepositoryUtils.checkStaleVersion(altStreamDocument, annotationsDocument);
                        }
                        else
                        {

                            annotationsDocument = ImagingRepositoryUtils.compareAndMergeDocuments(altStreamDocument, annotationsDocument, service.getUserData().m_name, service.getPrivilege());
                            // Save the Annotation Documents file to a memory stream.
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            try
                            {
                                ImagingRepositoryUtils.saveAnnotationDocTostream(annotationsDocument,
                                        byteArrayOutputStream);

                                inputStreamReturn = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
                            }
                            catch (Exception e)
                            {
                                service.createServiceException(e, e.getMessage());
                            }
                            finally
                            {
                                try
                                {
                                    inputStreamAnnot.close();
                                }
                                catch (Exception ex)
                                {
                                    Report.error("imaging", ex.getMessage(), ex);
                                }

                                try
                                {
                                    altStream.close();
                                }
                                catch (Exception ex)
                                {
                                    Report.error("imaging", ex.getMessage(), ex);
                                }

                                try
                                {
                                    byteArrayOutputStream.close();
                                }
                                catch (Exception ex)
                                {
                                    Report.error("imaging", ex.getMessage(), ex);
                                }
                            }

                        }
                    }
                    catch (ServiceException siex)
                    {
                        throw siex;
                    }
                }
                else
                {
                    //This is the first rendition. Only validate content. No point in merging
                    //Since there is no existing content.
                    // Throws a service exception if the data is not validated.
                    try
                    {
                        Report.trace("imaging", "First Annotation Document. Validating the annotations", null);
                        ImagingRepositoryUtils.validateAnnotations(annotationsDocument,
                                service.getUserData().m_name, service.getPrivilege());
                    }
                    catch (ServiceException siex)
                    {
                        throw siex;
                    }
                }
            }

            closeQuietly(altStream);

            // If the inputStreamReturn is not null
            // this is a merged annot.
            if (inputStreamReturn == null)
            {
                // Without a merged result, the submitted bytes are written back as they arrived.
                inputStreamReturn = new ByteArrayInputStream(
                        baos.toByteArray());
            }


            // The flags are scanned on the final document, merged or not. A Redact annotation sets
            // the standard or restricted flag by its permission text, a note annotation sets the
            // sticky-note flag, and the scan stops once all three are set.
            Map<Integer, Page> pagesMap = ImagingRepositoryUtils.getPagesMap(
                    annotationsDocument);
            for (Page page : pagesMap.values())
            {
                for (Iterator iter = page.getRedactOrHighlightOrLine().iterator();
                        iter.hasNext();)
                {
                    PageAnnotation annot = null;
                    annot = (PageAnnotation) iter.next();

                    if (annot.getType().getId().equalsIgnoreCase("Redact"))
                    {

                        if (annot.getPermissions().value().equalsIgnoreCase("standard"))
                        {
                            // Once a redaction kind has been recorded, later redactions of that
                            // kind skip straight to the next annotation without reaching the stop
                            // test.
                            if (hasStandardRedactions)
                            {
                                continue;
                            }
                            hasStandardRedactions = true;
                        }
                        if (annot.getPermissions().value().equalsIgnoreCase(
                                "restricted"))
                        {
                            if (hasRestrictedRedactions)
                            {
                                continue;
                            }
                            hasRestrictedRedactions = true;
                        }


                    }
                    else
                    {
                        // Keep track of a sticky note annotation
                        if (!hasStickyNotesAnnotation && annot.getType().getId().equalsIgnoreCase("note"))
                        {
                            hasStickyNotesAnnotation = true;
                        }
                    }
                    if (hasStandardRedactions && hasRestrictedRedactions & hasStickyNotesAnnotation)
                    {
                        // Since all the Annotations are already hit.
                        // Break from here.
                        break;
                    }
                }
                if (hasStandardRedactions && hasRestrictedRedactions & hasStickyNotesAnnotation)
                {
                    // Since all annotations are already hit. Break from here.
                    break;
                }
            }
            // 0 - No annotations
            // 1 - Has regular annotations
            // 2 - Has Redactions
            // 4 - Has Redactions with restricted clearance
            // 8 - Has sticky notes
            // other combinations could be there.
            int annotationDetails = 0;
            // hasAnnotations is always true in this branch, so HAS_ANNOTATIONS is always set.
            // Example: one standard redaction plus one note give HAS_ANNOTATIONS |
            // HAS_STANDARD_REDACTIONS | HAS_STICKY_NOTES.
            if (hasAnnotations)
            {
                annotationDetails |= ImagingRepositoryUtils.HAS_ANNOTATIONS;
            }
            if (hasStandardRedactions)
            {
                annotationDetails |= ImagingRepositoryUtils.HAS_STANDARD_REDACTIONS;
            }
            if (hasRestrictedRedactions)
            {
                annotationDetails |= ImagingRepositoryUtils.HAS_RESTRICTED_REDACTIONS;
            }
            if (hasStickyNotesAnnotation)
            {
                annotationDetails |= ImagingRepositoryUtils.HAS_STICKY_NOTES;
            }
            // The flags are written for this dID through the UDocMetaAnnotationDetails query on
            // the workspace, before the file is written back.
            String query = "UDocMetaAnnotationDetails";
            DataBinder queryBinder = new DataBinder();
            queryBinder.putLocal("dID", documentId);
            queryBinder.putLocal("annotationDetails", annotationDetails + "");
            m_ws.execute(query, queryBinder);

            // Save the resulting annotations stream over the physical rendition path
            ImagingRepositoryUtils.getTempFileFromStream(
                    inputStreamReturn, service, phyRendPath);
            // The chosen stream, merged or original, is written over the physical rendition path;
            // 1 is returned only for annotation renditions that get this far.
            return 1;
        }
        else
        {
            return 0;
        }
    }

    /** Closes the stream when there is one; a failure to close is logged. */
    static void closeQuietly(InputStream stream)
    {
        if (stream == null)
        {
            return;
        }
        try
        {
            stream.close();
        }
        catch (IOException ex)
        {
            Report.error("imaging", ex.getMessage(), ex);
        }
    }

    /**
     * Returns a fixed release info string whatever the argument is.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 171973 $";
    }
}
