/*
 * Implements service actions for a folder hierarchy, all working through the inherited m_binder,
 * m_service and m_workspace. Reindexing walks a folder tree depth-first and moves released
 * revisions of its files back to release state U. Soft-link loading runs in order:
 * prepareLoadSoftLinksForDocument resolves a dID from dDocName, loadSoftLinksForDocument builds a
 * SoftLinks result set from the DOC_INFO row, and constructSoftLinkTableRows renders that set into
 * HTML rows. The pre-checkin action turns a CONTENTS list of relative paths into a
 * REQUIRES_METADATA_PROMPT table of two-character flags plus requested extra fields. Several
 * methods swap the binder's local data for a scratch Properties and restore it afterwards.
 */
package zendatra.folders;
import zendatra.common.IdcCharArrayWriter;
import zendatra.common.LocaleUtils;
import zendatra.common.PathUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataResultSetIterableOnSimpleParameters;
import zendatra.data.FieldInfo;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.IdcServiceAction;
import zendatra.server.PageMerger;
import zendatra.server.ServiceHandler;
import zendatra.shared.SecurityUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class FoldersServiceHandler extends ServiceHandler
{
    // //// internally stored variables
    public boolean m_isScheduledJob = false;

    /**
     * The dialog id is the first parameter of the current service action.
     */
    @IdcServiceAction
    public void constructDialog()
            throws ServiceException, DataException
    {
        String dlgId = m_currentAction.getParamAt(0);
        constructStandardDialog(dlgId);
    }

    /**
     * Does nothing while m_isScheduledJob is true, so a scheduled run builds no dialog; otherwise
     * FoldersServiceUtils fills m_binder.
     */
    public void constructStandardDialog(String dlgId)
            throws ServiceException, DataException
    {
        // if it's a scheduled job, we don't bother
        if (m_isScheduledJob == true)
        {
            return;
        }

        FoldersServiceUtils.constructStandardDialog(dlgId, m_binder, m_service);

        return;
    }

    /**
     * Only users with the admin role get past the check; for others a csFldInsufficientPrivileges
     * message is passed to createServiceException. The starting folder comes from fFolderGUID in
     * the binder.
     */
    @IdcServiceAction
    public void reindexFolderContents()
            throws DataException, ServiceException
    {
        // security check -- admins only
        UserData userData = m_service.getUserData();
        if (SecurityUtils.isUserOfRole(userData, "admin") == false)
        {
            String msg = LocaleUtils.encodeMessage("csFldInsufficientPrivileges", null);
            m_service.createServiceException(null, msg);
        }

        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        // get folder ID
        String folderGUID = m_binder.get("fFolderGUID");

        // load in folder-item info
        int flags = 65792;
        // Items are looked up by a typed identifier of the form fFolderGUID:<guid>, and the
        // retrieved item's m_id is what the recursion receives.
        FolderItem folder = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);

        reindexFolderContentsRecursive(folder.m_id, baseFolders);

        return;
    }

    /**
     * Handles one folder and then recurses into its real child folders, so recursion depth equals
     * the nesting depth of the tree. Files get one batch update per folder instead of one
     * statement per file, and shortcut folders are never followed.
     */
    protected void reindexFolderContentsRecursive(
        String folderGUID,
        BaseFolders baseFolders)
            throws DataException, ServiceException
    {
        DataResultSet files;
        DataResultSet folders;

        int flags = 1280;
        FolderItem folderItem = baseFolders.retrieveItemFromIdentifier("fFolderGUID:" + folderGUID, flags);

        // set the flags for the file query
        flags = 133184;
        files = folderItem.retrieveChildrenAsDataResultSet(flags);

        // get the files into an array so we don't screw with cursor position in the resultset
        if (files.getNumRows() > 0)
        {
            FieldInfo docNameField = new FieldInfo();
            files.getFieldInfo("dDocName", docNameField);

            // A HashSet sends each dDocName only once, even when several child rows share it;
            // children A, A and B yield the set {A, B}.
            Collection docNames = new HashSet();
            files.first();
            while (files.isRowPresent())
            {
                docNames.add(files.getStringValue(docNameField.m_index));
                files.next();
            }

            // Asks for dReleaseState='U' on Revisions rows whose dDocName is in the set and whose
            // state is Y or I; rows in any other state are left as they are.
            FoldersSqlUtils.batchUpdateRows("Revisions", "dReleaseState='U'", "dReleaseState='Y' OR dReleaseState='I'", "dDocName", docNames, m_workspace);

            docNameField = null;
            docNames = null;
        }

        files = null;

        // set the flags for the child folder query
        flags = 1088;
        // A second child query with different flags returns the subfolders, shortcuts included,
        // which the loop below filters.
        folders = folderItem.retrieveChildrenAsDataResultSet(flags);

        // OK, now, we have to rerun this function on all child
        // folders. That function will continue down the
        // hierarchy. We also throw out shortcuts.
        if (folders.getNumRows() > 0)
        {
            // build an array of folders GUIDs, throwing out shortcuts
            String[] fieldNames = new String[2];
            fieldNames[0] = "fFolderGUID";
            fieldNames[1] = "fTargetGUID";
            FieldInfo[] fis = ResultSetUtils.createInfoList(folders, fieldNames, true);

            // All GUIDs are collected before any recursive call, so recursion never starts while
            // this result set is still being iterated.
            Collection<String> folderGUIDs = new HashSet<String>();
            folders.first();
            while (folders.isRowPresent() == true)
            {
                // A row whose fTargetGUID is non-empty points at another folder; only rows with an
                // empty target are recursed into.
                String targetGUID = folders.getStringValue(fis[1].m_index);

                // ditch shortcuts
                if (targetGUID.length() == 0)
                {
                    folderGUIDs.add(folders.getStringValue(fis[0].m_index));
                }
                folders.next();
            }

            // we don't need this.
            folders = null;

            for (String thisGUID : folderGUIDs)
            {
                reindexFolderContentsRecursive(thisGUID, baseFolders);
            }

            // eliminate all references to this
            folderGUIDs = null;
        }
        return;
    }

    /**
     * Acts only when dDocName is given and dID is empty. In that case it fills dID with the latest
     * revision ID for the name from QlatestIDByName. If dDocName is absent or dID is already set,
     * nothing changes.
     */
    public void prepareLoadSoftLinksForDocument()
        throws ServiceException, DataException
    {
        String dDocName = m_binder.getAllowMissing("dDocName");
        String dID = m_binder.getAllowMissing("dID");

        if (dDocName != null && dDocName.length() > 0)
        {
            boolean isValidDocName = false;

            if (dID == null || dID.length() == 0)
            {
                // see if it's a valid docName
                Workspace workspace = m_service.getWorkspace();
                ResultSet rset;
                rset = workspace.createResultSet("QlatestIDByName", m_binder);
                // A null or empty result, or a first row with an empty dID, leaves isValidDocName
                // false and produces the csFldInvalidContentID message naming the dDocName.
                if (rset != null && rset.first() == true)
                {
                    dID = rset.getStringValueByName("dID");
                    if (dID != null && dID.length() > 0)
                    {
                        // Put into local data so later steps of the same service see the resolved
                        // dID.
                        m_binder.putLocal("dID", dID);
                        isValidDocName = true;
                    }
                }
                if (isValidDocName == false)
                {
                    String msg = LocaleUtils.encodeMessage("csFldInvalidContentID", null, dDocName);
                    m_service.createServiceException(null, msg);
                }
            }
        }
        return;
    }

    /**
     * Expects DOC_INFO in the binder and reads dDocName from its first row. It adds SoftLinks,
     * whose columns are those of the soft-file query followed by a final path column, with one row
     * per link the user may access that is not in the trash.
     */
    @IdcServiceAction
    public void loadSoftLinksForDocument()
        throws ServiceException, DataException
    {
        DataResultSet drset;
        DocumentAccessSecurity das =
            m_service.getSecurityImplementor().getDocumentAccessSecurity();
        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);

        DataResultSet docInfo = (DataResultSet)m_binder.getResultSet("DOC_INFO");
        docInfo.first();
        FieldInfo docNamefieldInfo = new FieldInfo();
        docInfo.getFieldInfo("dDocName", docNamefieldInfo);
        String dDocName = docInfo.getStringValue(docNamefieldInfo.m_index);

        Map args = new HashMap();
        args.put("dDocName", dDocName);

        // MapParameters holding only dDocName means the query sees that single value rather than
        // the whole binder.
        ResultSet rset = m_workspace.createResultSet("QfldSoftFileByDocName", new MapParameters(args));
        drset = new DataResultSet();
        drset.copy(rset);

        // Create soft links result set.
        DataResultSet softLinks = new DataResultSet();
        // The column layout is copied before the columns are renamed below, so SoftLinks keeps the
        // query's own column names.
        softLinks.copyFieldInfo(rset);

        // Map the folder columns to their real columns
        Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
        FoldersUtils.renameResultSetColumns(rset, t, "fFoldersColumn", "fRealColumn");

        FieldInfo pathField = new FieldInfo();
        pathField.m_name = "path";
        List newFields = new ArrayList();
        newFields.add(pathField);
        softLinks.mergeFieldsWithFlags(newFields, 2);
        int numFields = softLinks.getNumFields();

        drset.first();
        while (drset.isRowPresent())
        {
            // Checks access against the current row of drset, and each rejected row advances the
            // cursor before continuing so the loop cannot stall.
            boolean hasAccess = das.checkAccess(m_service, m_binder, drset, 1);

            // we do not want it if user has no access or if it is in the trash.
            if (!hasAccess || drset.getStringValueByName("fIsInTrash").equals("1"))
            {
                drset.next();
                continue;
            }
            Parameters params = new DataResultSetIterableOnSimpleParameters(drset, true);
            // The FolderItem is built from the current row's values and marked as existing because
            // it comes from a stored row, not a retrieval.
            FolderItem file = baseFolders.constructItem(params, 2048);
            file.m_doesExist = true;
            DataResultSet fileInfo = file.constructResultSet();
            FoldersUtils.undoRenameResultSetColumns(fileInfo, t, "fFoldersColumn", "fRealColumn");
            // add it to the list, but we want path from fFolders not the foldersselectfields
            String path = file.getPath();
            // add the value for path
            List l = new ArrayList(numFields);
            // Every column except the last is filled from the item by column name, and the path is
            // appended last, so this relies on path being the final column after the merge.
            for (int i = 0; i < numFields - 1; i++)
            {
                String fieldName = softLinks.getFieldName(i);
                String fieldValue = file.get(fieldName);
                l.add(fieldValue);
            }
            l.add(path);
            softLinks.addRowWithList(l);
            drset.next();
        }
        m_binder.addResultSet("SoftLinks", softLinks);
    }

    /**
     * Needs the SoftLinks set from loadSoftLinksForDocument. It renders one
     * fld_folder_path_internal include per row into a single buffer and stores the trimmed text as
     * softLinkTableRows. Setting constructSoftLinkTableRows to false in local data skips it; the
     * default is true.
     */
    @IdcServiceAction
    public void constructSoftLinkTableRows()
        throws ServiceException, DataException
    {
        boolean constructRows = DataBinderUtils.getLocalBoolean(m_binder, "constructSoftLinkTableRows", true);
        if (!constructRows)
        {
            return;
        }

        Properties p = m_binder.getLocalData();
        // The new Properties uses the old data as defaults, so reads still see the request values
        // while linkifyPath, fldPath and lastPathElementFileGUID land only in the scratch layer.
        m_binder.setLocalData(new Properties(p));
        m_binder.putLocal("linkifyPath", "1");
        IdcCharArrayWriter str = new IdcCharArrayWriter();
        PageMerger pm = m_service.getPageMerger();
        try
        {
            DataResultSet softLinks = (DataResultSet)m_binder.getResultSet("SoftLinks");
            int pathIndex = softLinks.getFieldInfoIndex("path");
            int fileGUIDIndex = softLinks.getFieldInfoIndex("fFileGUID");
            // Both includes are evaluated once before the row loop, so whatever they define is
            // already in place for every row render.
            pm.evaluateResourceInclude("define_layout_image_files");
            pm.evaluateResourceInclude("fld_images_definition");
            for (softLinks.first(); softLinks.isRowPresent(); softLinks.next())
            {
                String path = softLinks.getStringValue(pathIndex);
                String fileGUID = softLinks.getStringValue(fileGUIDIndex);
                // These two locals change per row, and they are what the row include receives as
                // the path and the file GUID of its last element.
                m_binder.putLocal("fldPath", path);
                m_binder.putLocal("lastPathElementFileGUID", fileGUID);
                pm.evaluateResourceIncludeToWriter("fld_folder_path_internal", str);
            }
        }
        catch (IOException e)
        {
            throw new ServiceException(e);
        }
        finally
        {
            pm.releaseAllTemporary();
        }
        // Restoring the original data drops the per-row scratch values; the rendered rows are then
        // added as the only new local.
        m_binder.setLocalData(p);
        m_binder.putLocal("softLinkTableRows", str.toString().trim());
    }

    /**
     * The base folder comes from folderPath, falling back to path. Each CONTENTS row, column 0, is
     * a path relative to it, and the output row has FLAG = exists digit + prompt digit, a filtered
     * trigger value, then the requested extra fields. For example, 01 means a new item that needs
     * a metadata prompt, and 10 an existing item without one.
     */
    @IdcServiceAction
    public void getFFRequiredMetadataPromptSet()
        throws ServiceException, DataException
    {   
        String basePath=m_binder.getLocal("folderPath");
        if (basePath == null)
        {
            basePath=m_binder.getLocal("path");
        }
        if (basePath == null)
        {
            m_binder.putLocal("StatusReason","csFldPreCheckinPathMissing");
            m_service.createServiceExceptionEx(null,"!csFldPreCheckinPathMissing",-1);
        }
        ResultSet contents = m_binder.getResultSet("CONTENTS");
        if (contents == null)
        {
            m_binder.putLocal("StatusReason","csFldPreCheckinCONTENTSMissing");
            m_service.createServiceExceptionEx(null,"!csFldPreCheckinCONTENTSMissing",-1);
        }

        ArrayList requiresMetadataPromptCols = new ArrayList();
        requiresMetadataPromptCols.add("FLAG");
        requiresMetadataPromptCols.add("DP_TRIGGER_VALUE");
        ArrayList extraInfoFields = getValidExtraInfoFields(m_binder.getResultSet("EXTRA_INFO_FIELDS"));
        requiresMetadataPromptCols.addAll(extraInfoFields);

        // The columns are FLAG and DP_TRIGGER_VALUE, then only the extra fields that
        // getValidExtraInfoFields accepted, so the row width is 2 plus that list's size.
        DataResultSet requiresMetadataPrompt = new DataResultSet((String[])((String[])requiresMetadataPromptCols.toArray(new String[1])));

        BaseFolders baseFolders = FoldersServiceUtils.getOrCreateBaseFoldersObject(m_service);


        // Whichever key supplied the base path, it is written to path before the folder lookup.
        m_binder.putLocal("path",basePath);
        FolderItem baseFolder=getFolderItemByPath(baseFolders);

        if (baseFolder != null && !contents.isEmpty())
        {
            String triggerField = DocProfileManager.getTriggerField();
            boolean hasTriggerField = ((triggerField!=null) && (triggerField.trim().length() > 0 ));

            contents.first();

            // CONTENTS is known to be non-empty here, so the body runs at least once, and it stops
            // when next() reports no further row.
            while(true)
            {
                String exists="1";
                String prompt="1";
                String dptrigger="";
                String itemPath = contents.getStringValue(0);
                List itemList = PathUtils.makeListFromPath(itemPath);
                String file=null;
                // A trailing slash marks a folder entry. Otherwise the last path element is taken
                // as the file name and removed, so itemList holds only folder names: if
                // a/b/doc.txt splits into a, b and doc.txt, doc.txt becomes the file.
                if (itemPath.charAt(itemPath.length()-1) != '/')
                {
                    file = (String)itemList.remove(itemList.size()-1);
                }
                Report.trace("foldersdisprompt","item = "+itemPath +
                        "  [ "+(file==null?"folder":"FILE")+" ]",null);
                int size=itemList.size();
                FolderItem folder=baseFolder;
                FolderItem lowestExistingFolder = baseFolder;
                DataBinder queryBinder = new DataBinder();
                // Starts from the base folder's manual prompt setting, normalized to "1" or "0";
                // each folder found on the walk overwrites it, so the deepest existing folder
                // decides.
                prompt = folder.getFieldValue("fPromptForMetadata");
                prompt = (prompt != null && prompt.equals("1") ? "1":"0");

                // The trigger value is overwritten only when a folder has a metadata row for the
                // profile trigger field, so the deepest folder that has a value wins and others
                // inherit it.
                if( hasTriggerField == true )
                {
                    queryBinder.putLocal( "fFolderGUID", folder.m_id );
                    queryBinder.putLocal( "fFieldName", triggerField );
                    ResultSet rset = m_workspace.createResultSet("QfldFolderMetaByFieldName", queryBinder);
                    if (rset.isRowPresent())
                    {
                        dptrigger = ResultSetUtils.getValue( rset, "fFieldValue" );
                    }
                }
                int retrieveFlags = 1280;
                for(int i=0;i<size;i++)
                {
                    // When a path element is missing, folder becomes null, exists becomes "0" and
                    // the walk stops. lowestExistingFolder keeps the last folder that was found.
                    folder=folder.retrieveChild((String)itemList.get(i),retrieveFlags);
                    if (folder == null)
                    {
                        exists="0";
                        break;
                    }
                    prompt = folder.getFieldValue("fPromptForMetadata");
                    prompt = (prompt != null && prompt.equals("1") ? "1":"0");

                    if( hasTriggerField == true )
                    {
                        queryBinder.putLocal( "fFolderGUID", folder.m_id );
                        queryBinder.putLocal( "fFieldName", triggerField );
                        ResultSet rset = m_workspace.createResultSet("QfldFolderMetaByFieldName", queryBinder);
                        if (rset.isRowPresent())
                        {
                            dptrigger = ResultSetUtils.getValue( rset, "fFieldValue" );
                        }
                    }
                    lowestExistingFolder = folder;
                }
                Report.trace("foldersdisprompt","Prompting set manually on folder: "+prompt.equals("1"),null);
                Vector extraInfoFieldValues = null;
                if(file!=null)
                {
                    if (exists.equals("1"))
                    {
                        // A file is looked up only when its whole folder chain exists, and extra
                        // field values are read only for a file that was found.
                        FolderItem content = folder.retrieveChild(file,67840);
                        exists = (content==null ? "0" : "1");
                        if (exists.equals("1"))
                        {
                            extraInfoFieldValues = getExtraInfoFieldValues(extraInfoFields, content);
                        }
                    }
                }
                // Automatic calculation applies only to a new file whose deepest existing folder
                // has no manual prompt, and it is based on that folder and the inherited trigger
                // value.
                boolean autoCalculatePrompt= ((file != null) && exists.equals("0") && prompt.equals("0"));
                Report.trace("foldersdisprompt","autoCalculatePrompt = "+autoCalculatePrompt,null);
                if( dptrigger == null )
                {
                    dptrigger = "";
                }

                if(autoCalculatePrompt == true)
                {
                    prompt = (isPromptDialogNeeded(baseFolders,lowestExistingFolder,dptrigger) ? "1":"0");
                }
                // Unless allowPromptForExistingItem is true, existing items never prompt, whatever
                // was computed above.
                if (!StringUtils.convertToBool(m_binder.getLocal("allowPromptForExistingItem"), false))
                {
                    prompt = exists.equals("1") ? "0" : prompt;
                }

                String dDocType = null;
                if (folder != null)
                {
                    dDocType = folder.getFieldValue("dDocType");
                }

                // With ForceDocTypeChoice on and no dDocType on the final folder, a new item
                // always prompts. This includes a missing folder chain, where folder is null and
                // dDocType stays null.
                if (SharedObjects.getEnvValueAsBoolean("ForceDocTypeChoice", false) 
                        && ((dDocType == null) || dDocType.isEmpty()))
                {
                    prompt = exists.equals("0") ? "1" : prompt;
                }                

                String flag=exists+prompt;

                Properties p = new Properties();
                p.put("folderPath", basePath);
                // For flags
                p.put("relative_path",itemPath);
                p.put("flag", flag);
                // For unlocking
                p.put("dp_trigger_value", dptrigger);
                // The script sees only these four values as local data, and its trimmed output
                // replaces the raw trigger value in the row.
                String filtered_dptrigger = evaluateFoldersUnlockDisProfileScript( p );

                Vector row = new Vector();
                row.add(flag);
                row.add(filtered_dptrigger);
                // Padding keeps every row as wide as the column list, even when the file does not
                // exist and no values were read.
                row.addAll(makeSureVectorIsSizeN(extraInfoFields.size(), extraInfoFieldValues));
                requiresMetadataPrompt.addRow(row);

                Report.trace("foldersdisprompt","___ "+(prompt.equals("1") ? "*PROMPT*":"no prompt"),null);
                if (!contents.next())
                {
                    break;
                }
            }
        }

        m_binder.removeResultSet("CONTENTS");
        m_binder.addResultSet("REQUIRES_METADATA_PROMPT",requiresMetadataPrompt);
        // Local data and field types are replaced with empty ones after the result is added, so
        // the response carries only result sets from this step onward.
        m_binder.setLocalData(new Properties());
        m_binder.setFieldTypes(new HashMap());
    }

    /**
     * Copies the stored webview preference into local data only when it is non-empty; otherwise no
     * webview local is set.
     */
    @IdcServiceAction
    public void fldLoadUserConfig()
        throws ServiceException, DataException
    {
        String webViewVal = FoldersServiceUtils.getFldWebViewValue(m_service);
        if (webViewVal != null && !webViewVal.isEmpty())
        {
            m_binder.putLocal("webview", webViewVal);
        }
    }

    /**
     * A non-empty webview produces an updateKeys topic string, and an empty one a deleteKeys
     * string; a null value sets no topic at all.
     */
    @IdcServiceAction
    public void fldSaveUserConfig()
        throws ServiceException, DataException
    {
        String webViewVal = m_binder.get("webview");
        if (webViewVal != null && !webViewVal.isEmpty())
        {
            m_binder.putLocal("numTopics", "1");
            m_binder.putLocal("topicString1", "updateKeys:pne_frameworkFolders:webview:" + webViewVal);
        }
        if (webViewVal != null && webViewVal.isEmpty())
        {
            m_binder.putLocal("numTopics", "1");
            m_binder.putLocal("topicString1", "deleteKeys:pne_frameworkFolders:webview");
        }
    }

    /**
     * Pads with empty strings up to n and never shortens. A null argument becomes a new empty
     * vector, and a non-null one is changed in place and returned: n=3 and [x] give [x, "", ""].
     */
    Vector makeSureVectorIsSizeN(int n, Vector v)
    {
        if(v == null)
        {
            v = new Vector();
        }
        for(int i = v.size(); i < n; i++)
        {
            v.add("");
        }
        return v;
    }


    /**
     * While the include is evaluated, p is the binder's entire local data. The finally block
     * restores the caller's data and releases temporary merger state even when evaluation fails,
     * and any failure is rethrown as a ServiceException carrying only the message.
     */
    protected String evaluateFoldersUnlockDisProfileScript(Properties p)
        throws ServiceException, DataException
    {
        String result = "";
        Properties old = m_binder.getLocalData();
        m_binder.setLocalData(p);
        try
        {
            result = m_service.getPageMerger().evaluateScriptReportError("<$include folders_unlock_dis_profile$>");
        }
        catch(Exception ex)
        {
            throw new ServiceException(ex.getMessage());
        }
        finally
        {
            m_service.getPageMerger().releaseAllTemporary();
            m_binder.setLocalData(old);
        }
        return result.trim();
    }


    /**
     * Reads column 0 of every row. The four names getcontentlength, getcontenttype,
     * getlastmodified and creationdate are always accepted, and any other name must pass
     * isDocInfoField. Rejected names are logged with csInvalidPreCheckinField and dropped, and a
     * null or empty set gives an empty list.
     */
    protected ArrayList getValidExtraInfoFields(ResultSet extraInfoFieldsRequested)
    {
        ArrayList extraInfoFields = new ArrayList();
        if(extraInfoFieldsRequested == null
           || extraInfoFieldsRequested.isEmpty())
        {
            return extraInfoFields;
        }
        extraInfoFieldsRequested.first();
        do
        {
            String field = extraInfoFieldsRequested.getStringValue(0);
            if(field.equals("getcontentlength")
               || field.equals("getcontenttype")
               || field.equals("getlastmodified")
               || field.equals("creationdate")
               || isDocInfoField(field))
            {
                extraInfoFields.add(field);
            }
            else
            {
                Report.warning(null,null,"csInvalidPreCheckinField",new Object[]{field});
            }
        } while(extraInfoFieldsRequested.next());
        return extraInfoFields;
    }

    /**
     * Answers whether a name is a column of REVISIONS, DOCUMENTS, DOCMETA or REVCLASSES. Each
     * answer, including false, is cached in a shared map under FldPreCheckin, so a name is probed
     * at most once while that map lives.
     */
    protected boolean isDocInfoField(String field)
    {
        // lookup field, see if it's a valid db table field
        HashMap fields = (HashMap)SharedObjects.getObject("FldPreCheckin","ValidPreCheckinExtraInfoFields");
        if(fields == null)
        {
            fields = new HashMap();
            SharedObjects.putObject("FldPreCheckin","ValidPreCheckinExtraInfoFields",fields);
        }
        Boolean fieldIsValid = (Boolean)fields.get(field);
        if(fieldIsValid == null)
        {
            // only plain column names may be put into the probe query
            if(field == null || !field.matches("[A-Za-z_][A-Za-z0-9_]*"))
            {
                fieldIsValid = new Boolean(false);
            }
            else
            {
                String[] ss = new String[]{"REVISIONS","DOCUMENTS","DOCMETA","REVCLASSES"};
                for(String table : ss)
                {
                    try
                    {
                        // WHERE 1=0 returns no rows, so success only shows that the column
                        // resolves in that table; a DataException moves on to the next table.
                        m_workspace.createResultSetSQL("SELECT "+field+" FROM "+table+" WHERE 1=0");
                        fieldIsValid = new Boolean(true);
                        break;
                    }
                    catch(DataException ex)
                    {
                        // eat & continue
                    }
                }
            }
            if(fieldIsValid == null)
            {
                fieldIsValid = new Boolean(false);
            }
            fields.put(field,fieldIsValid);
        }

        return fieldIsValid;
    }

    /**
     * Builds a comma-separated select list, translating the four special names to dFileSize,
     * dFormat, dInDate and dCreateDate. A name equal to did in any case becomes Documents.dID, and
     * other names pass through unchanged; for example, getcontentlength and did give
     * dFileSize,Documents.dID.
     */
    protected String getExtraInfoFieldSelectFields(ArrayList<String> extraInfoFields)
    {
        if(extraInfoFields == null || extraInfoFields.isEmpty())
        {
            return "Documents.dID";
        }

        String selectFields = null;
        for(String field : extraInfoFields)
        {
            // The first pass turns null into an empty string, so the list never starts with a
            // comma.
            selectFields = selectFields == null ? "" : selectFields+",";
            if(field.equals("getcontentlength"))
            {
                selectFields += "dFileSize";
            }
            else if(field.equals("getcontenttype"))
            {
                selectFields += "dFormat";
            }
            else if(field.equals("getlastmodified"))
            {
                selectFields += "dInDate";
            }
            else if(field.equals("creationdate"))
            {
                selectFields += "dCreateDate";
            }
            else
            {
                if(field.equalsIgnoreCase("did"))
                {
                    selectFields += "Documents.dID";
                }
                else
                {
                    selectFields += field;
                }
            }
        }
        return selectFields;
    }

    /**
     * Maps a lowercase field name to a pair: a select expression, and either a SimpleDateFormat
     * for rendering the value or null when no formatting applies.
     */
    static Map<String,Object[]> mappedExtraInfoFields;

    /**
     * Builds the map lazily on first use and returns the same instance afterwards.
     */
    static Map<String,Object[]> getMappedExtraInfoFields()
    {
        if(mappedExtraInfoFields == null)
        {
            initMappedExtraInfoFields();
        }
        return mappedExtraInfoFields;
    }

    static void initMappedExtraInfoFields()
    {
        mappedExtraInfoFields = new HashMap();

        // GMT is literal text in this pattern, and Locale.US fixes the English day and month
        // names.
        Object[] getlastmodified_field_format = new Object[]{"dDocLastModifiedDate AS getlastmodified",new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)};
        mappedExtraInfoFields.put("getlastmodified",getlastmodified_field_format);

        // Z is literal text in the pattern, and this formatter uses the default locale.
        Object[] creationdate_field_format = new Object[]{"dDocCreatedDate AS creationdate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")};
        mappedExtraInfoFields.put("creationdate",creationdate_field_format);

        Object[] getcontentlength_field_format = new Object[]{"dFileSize AS getcontentlength", null};
        mappedExtraInfoFields.put("getcontentlength",getcontentlength_field_format);

        Object[] getcontenttype_field_format = new Object[]{"dFormat AS getcontenttype", null};
        mappedExtraInfoFields.put("getcontenttype",getcontenttype_field_format);

        Object[] did_field_format = new Object[]{"Documents.dID AS did", null};
        mappedExtraInfoFields.put("did", did_field_format);

        // These two expressions carry no AS alias, unlike the entries above.
        Object[] docname_field_format = new Object[]{"Revisions.dDocName", null};
        mappedExtraInfoFields.put("ddocname", docname_field_format);

        Object[] revclassid_field_format = new Object[]{"Revisions.dRevClassID", null};
        mappedExtraInfoFields.put("drevclassid", revclassid_field_format);
    }

}
