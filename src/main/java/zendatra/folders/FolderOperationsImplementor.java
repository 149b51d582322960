/*
 * Creates, stores, copies, moves, updates, deletes, overrides and validates folder and file items,
 * and decides which of a parent's metadata and security values a child inherits. Every method
 * works through the framework, workspace, request binder and service captured by init, so init
 * must run first and all later calls share that request state. Most operations push request or
 * parent values onto an item as override field values, run named queries or nested services, and
 * then restore the service's binder. Copy and move split into a quota step (copyItemFrom,
 * moveItemFrom) and a placement step (copyItemInto, moveItemInto). overrideItem recurses over
 * children through the framework's copy, move, delete and update calls.
 */
package zendatra.folders;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.TableUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.IdcDataSourceUtils;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.folders.trash.TrashFolderUtils;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.EntityValue;
import zendatra.server.Service;
import zendatra.server.jobs.ScheduledJobManager;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcException;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class FolderOperationsImplementor implements FolderOperationsInterface
{
    /**
     * Framework this implementor serves; set by init and used for quota checks, item sizes,
     * propagation and retrieval. updateMetaData also swaps its binder for the duration of each
     * revision update.
     */
    public BaseFolders m_framework;
    /**
     * Workspace taken from the framework; the named queries in this class run on it, except the
     * older-revisions security update in updateMetaData, which uses the service's workspace.
     */
    public Workspace m_workspace;
    /**
     * Request binder shared with the framework. Its local data supplies parameters such as
     * autoPropagate, isSyncRequired, fInhibitPropagation and PermanentDelete, and several methods
     * also write values back into it.
     */
    public DataBinder m_binder;
    /**
     * Service running the request; supplies the user, condition variables and cached objects, and
     * is the parent of every nested service call made here.
     */
    public Service m_service;

    /**
     * Must be called before any other method, since every other method reads these four fields.
     * The shared inheritable field-name sets are refreshed only when the metadata set has never
     * been loaded, so later instances reuse the existing static sets.
     */
    @Override
    public void init(BaseFolders framework) throws DataException, ServiceException
    {
        m_framework = framework;
        m_workspace = framework.m_ws;
        m_binder = framework.m_binder;
        m_service = framework.m_service;

        if(BaseFolders.m_inheritMetadataFieldNames == null) {
            BaseFolders.refreshInheritMetaFields(BaseFolders.F_REFRESH_METADATA |
                                                 BaseFolders.F_REFRESH_SECURITY);
        }
    }

    /**
     * Decides which of the parent's inheritable fields the item takes, and pushes a filtered copy
     * of the parent's top override values onto the item. Candidates come from the parent's
     * inheritParams list, or from the full shared sets when there is no list and autoPropagate is
     * set. Exclusions are removed next, and the item's inhibit value then chooses how the security
     * and metadata sets are applied.
     */
    @Override
    public void applyInhibitPropagationToItem(FolderItem item, int flags)
                throws DataException, ServiceException
    {
        // The parent's top override binder is the source of everything pushed onto the item below.
        FolderItem parentItem = item.getParent(flags);
        // The computed value is stored on the item so later code, such as copyItemInto's check of
        // m_inhibitPropagation, sees the effective setting.
        int fInhibitPropagation =
            FoldersUtils.getInhibitPropagation(item, item.m_type, m_binder);
        item.m_inhibitPropagation = fInhibitPropagation;
        // A value of 17 has both the 0x10 and the 1 bit set, so neither branch at the end could
        // apply. Returning here leaves the item with no pushed override values and no inherited
        // names.
        if(fInhibitPropagation == 17)
            return;

        if(Report.m_verbose == true) {
            Report.trace("frameworkfolders",
                         "applyInhibitPropagationToItem - Adding inherit fields to " + item.getQualifiedName(), null);
        }

        // get the fields the parent wants to inherit
        Set<String> inheritSecurityFields = new HashSet<String>();
        // Two separate sets let the inhibit bits below accept or drop security fields and metadata
        // fields independently.
        Set<String> inheritMetaFields = new HashSet<String>();

        // doing a clone so that the parent's override values stay intact
        DataBinder pushBinder = new DataBinder();
        // A clone rather than the parent's own binder, so that removing locals and rewriting
        // inheritParams below never changes the parent's override values.
        pushBinder.copyLocalDataStateClone((DataBinder)parentItem.m_overrideFieldValues.peek());

        // An explicit inheritParams list takes priority. Each name goes into the security set, the
        // metadata set or both, depending on which shared set lists it; a name in neither is
        // ignored.
        List inheritParamsList = FoldersUtils.getInheritParamsList(pushBinder);
        if(inheritParamsList != null && inheritParamsList.size() > 0) {
            for(int paramNo = 0; paramNo < inheritParamsList.size(); paramNo++) {
                String param = (String) inheritParamsList.get(paramNo);
                if(BaseFolders.m_inheritFoldersSecurityFieldNames.contains(param)) {
                    inheritSecurityFields.add(param);
                }
                if(BaseFolders.m_inheritMetadataFieldNames.contains(param)) {
                    // The three collaboration list fields carry access lists. A user without admin
                    // rights on the item may still propagate them, but only with edit rights on
                    // the item and a passing hasEntityPrivilege check (value 8) over the entities
                    // built from the item's values.
                    if( (param.equalsIgnoreCase("xClbraUserList") || 
                         param.equalsIgnoreCase("xClbraAliasList") || 
                         param.equalsIgnoreCase("xClbraRoleList"))  &&
                         !item.hasAdminPermissions(0) ) {

                        UserData userData = m_service.getUserData();
                        Report.trace("frameworkfolders", String.format("applyInhibitPropagationToItem - propagating ACL value (%s) but user \"%s\" lacks have " +
                               "ADMIN permissions on \"%s\". Verifying that user has edit permissions on the " +
                               "item and ADMIN on ACL", param, userData.m_name, item.getQualifiedName()), null);
                        DocumentAccessSecurity das = m_service.getSecurityImplementor().getDocumentAccessSecurity();
                        List<EntityValue> entityValues = FoldersSecurityUtils.fldCreateEntityList();
                        // The entity list is filled from a one-row result set of the item's
                        // current field values, the form that populateEntityList reads.
                        Properties props = new Properties();
                        props.putAll(item.getAllFieldValuesAsMap());
                        ResultSet rset = ResultSetUtils.createResultSetFromProperties(props); 
                        das.populateEntityList(entityValues, null, rset, false, true);
                        // When both checks pass nothing happens here and the field is accepted
                        // below. Otherwise the whole propagation stops with an error naming the
                        // user and the item.
                        if(item.hasEditPermissions(0) &&
                            das.hasEntityPrivilege(userData.m_name, entityValues, 8)) {
                        } else {
                             String errMsg = LocaleUtils.encodeMessage("csFldUnableToPropagateAclToSubfolder", null, 
                                                                        userData.m_name, item.getQualifiedName());
                             throw new ServiceException(errMsg);
                        } 
                    }
                    // Every name listed as inheritable metadata is added, including the
                    // collaboration lists once their checks have passed.
                    inheritMetaFields.add(param);
                }
            }
        } else if((inheritParamsList == null) && DataBinderUtils.getBoolean(m_binder, "autoPropagate", false)) {
            inheritSecurityFields = new HashSet<String>(BaseFolders.m_inheritFoldersSecurityFieldNames);
            inheritMetaFields = new HashSet<String>(BaseFolders.m_inheritMetadataFieldNames);
        }

        // Exclusions win over inclusions: any name in the exclude list is dropped from both sets,
        // however they were filled.
        List inheritExcludeParamList = FoldersUtils.getInheritExcludeParamList(pushBinder);
        for(int exParamNo = 0; exParamNo < inheritExcludeParamList.size(); exParamNo++) {
            String excludeParam = (String)inheritExcludeParamList.get(exParamNo);
            inheritSecurityFields.remove(excludeParam);
            inheritMetaFields.remove(excludeParam);
        }

        // Value 0 inherits both sets unchanged and records every remaining name as inherited on
        // the item.
        if(fInhibitPropagation == 0) {
            // if its not inhibiting anything then don't bother to add in inhibit fields
            updateOverrideFieldValuesForInhibition(item, inheritSecurityFields, inheritMetaFields, pushBinder, "inhibitNone");
            item.addInheritedFieldNames(inheritSecurityFields);
            item.addInheritedFieldNames(inheritMetaFields);
            if(Report.m_verbose == true) {
                Report.trace("frameworkfolders",
                             "applyInhibitPropagationToItem - Added " + inheritSecurityFields.size() +
                             " security fields for inherit.", null);
                Report.trace("frameworkfolders",
                             "applyInhibitPropagationToItem - Added " + inheritMetaFields.size() +
                             " metadata fields for inherit.", null);
            }
            return;
        }

        // item has set inhibit
        if((fInhibitPropagation & 0x10) == 0 && (flags & 0x200000) == 0) {
            // item clears inhibit meta for propagation
            updateOverrideFieldValuesForInhibition(item, inheritSecurityFields, inheritMetaFields, pushBinder, "inhibitMeta");
            // Reached when bit 0x10 of the item's value and bit 0x200000 of flags are both clear.
            // Only security names are recorded, and the helper has already removed plain metadata
            // values from the pushed binder. Example: value 1 takes this branch only, because its
            // bit 1 blocks the next branch.
            item.addInheritedFieldNames(inheritSecurityFields);
            if(Report.m_verbose == true) {
                Report.trace("frameworkfolders",
                             "applyInhibitPropagationToItem - Added " + inheritSecurityFields.size() +
                             " security fields for inherit.", null);
            }
        }
        // Reached when bit 1 of the item's value and bit 0x400000 of flags are both clear. Only
        // metadata names are recorded, after the helper has removed security-backed ones. Example:
        // value 16 takes this branch only, because its 0x10 bit blocked the previous one.
        if((fInhibitPropagation & 1) == 0 && (flags & 0x400000) == 0) {
            // item clears inhibit secure for propagation
            updateOverrideFieldValuesForInhibition(item, inheritSecurityFields, inheritMetaFields, pushBinder, "inhibitSecurity");
            item.addInheritedFieldNames(inheritMetaFields);
            if(Report.m_verbose == true) {
                Report.trace("frameworkfolders",
                                "applyInhibitPropagationToItem - Added " + inheritMetaFields.size() +
                                " metadata fields for inherit.", null);
            }
        }
    }

    // generic method that needs information to only push in metafields and security fields that
    // the user specifies and then sets the inheritParams appropriately
    private void updateOverrideFieldValuesForInhibition(FolderItem item, Set<String> inheritSecurityFields, Set<String> inheritMetaFields, DataBinder pushBinder,
            String inhibitionLevel) {
        // Builds a comma-separated inheritParams value from the names that survive the chosen
        // level, then pushes the binder onto the item. Example: for inhibitNone with security set
        // {s1} and metadata set {m1, m2}, the loops build "s1,m1,m2," and the trim below gives
        // "s1,m1,m2". The order within each set follows set iteration.
        String updatedInheritParams = "";
        // Rows map a document column (fRealColumn) to a folder security column (fFoldersColumn). A
        // metadata field found in fRealColumn counts as security-backed.
        Table securityFieldMap = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");
        Iterator<String> metaFieldItr = inheritMetaFields.iterator();
        if("inhibitNone".equals(inhibitionLevel)) {
            for(String fieldName : inheritSecurityFields) {
                updatedInheritParams+=fieldName+",";
            }
            for(String fieldName : inheritMetaFields) {
                updatedInheritParams+=fieldName+",";
            }
        } else if("inhibitSecurity".equals(inhibitionLevel)) {
            // For inhibitSecurity, security-backed metadata fields are removed from the metadata
            // set itself. Both their document and folder column values are dropped from the pushed
            // binder. All other metadata names go into inheritParams; security names never do at
            // this level.
            while(metaFieldItr.hasNext()) {
                String metaFldName = metaFieldItr.next();
                String securityFldName = TableUtils.findValue(securityFieldMap, "fRealColumn", metaFldName, "fFoldersColumn");
                if(securityFldName != null) {
                    // Removing through the iterator also shrinks the caller's set, so the caller's
                    // later addInheritedFieldNames records only plain metadata fields.
                    metaFieldItr.remove();
                    pushBinder.removeLocal(metaFldName);
                    pushBinder.removeLocal(securityFldName);
                } else {
                    updatedInheritParams+=metaFldName+",";
                }
            }
        } else if ("inhibitMeta".equals(inhibitionLevel)) {
            // For inhibitMeta, plain metadata values are dropped from the pushed binder but their
            // names stay in the set. Only security names go into inheritParams.
            while(metaFieldItr.hasNext()) {
                String metaFldName = metaFieldItr.next();
                String securityFldName = TableUtils.findValue(securityFieldMap, "fRealColumn", metaFldName, "fFoldersColumn");
                if(securityFldName == null) {
                    pushBinder.removeLocal(metaFldName);
                }
            }
            for(String fieldName : inheritSecurityFields) {
                updatedInheritParams+=fieldName+",";
            }
        }
        // Guarded so that an empty result stays empty instead of failing in substring on a
        // zero-length string.
        if(!updatedInheritParams.isEmpty())
            updatedInheritParams = updatedInheritParams.substring(0, updatedInheritParams.length()-1); // get rid of trailing ,

        // Always overwritten, so the pushed binder never keeps the parent's original inheritParams
        // list.
        pushBinder.putLocal("inheritParams", updatedInheritParams);

        // push the modified value of override field sets so that fieldvalues will reflect the inheritance
        item.pushOverrideFieldValues(pushBinder);
    }

    /**
     * Only the quota part of a copy. Unless bit 0x20 of the source flags is set, the source's size
     * from getItemSize with flags 0 is checked against the target. No data moves here;
     * copyItemInto creates the copy.
     */
    @Override
    public void copyItemFrom(FolderItem source, FolderItem target, int sourceFlags,
                             int targetFlags) throws DataException, ServiceException
    {
        if((sourceFlags & 0x20) == 0) {
            long sizeIncrement = m_framework.getItemSize(source, 0);
            m_framework.checkQuota(null, target, sizeIncrement, "copy", 0);
        }
    }


    /**
     * Creates the copy of the source under the destination folder through nested services and
     * returns the new item. A file may first get a new content revision through COPY_REVISION. A
     * folder then goes through FLD_CREATE_FOLDER, and a file with no new revision becomes a link
     * through FLD_CREATE_FILE. The binder for these calls is built from the source's f-fields, the
     * destination's security values and the current user.
     */
    @Override
    public FolderItem copyItemInto(FolderItem source, FolderItem target, int sourceFlags,
                                   int targetFlags) throws DataException, ServiceException {
        DataBinder binder = m_binder;
        // The copy's parameters are collected in a fresh binder for a dummy service, apart from
        // the request binder.
        DataBinder nestedBinder = new DataBinder();
        Service nestedService = FoldersServiceUtils.createDummyService(nestedBinder,
            m_service.getWorkspace(), m_service.getUserData());

        // The request's value wins; otherwise the source's stored value is used, else "0".
        String fInhibitPropagation = binder.getLocal("fInhibitPropagation");
        if(fInhibitPropagation == null) {
            fInhibitPropagation =
                (source.getFieldValue("fInhibitPropagation") != null) ? source.getFieldValue("fInhibitPropagation") : Integer.toString(0);
        }
        boolean isSyncRequired = DataBinderUtils.getBoolean(binder, "isSyncRequired", false);

        boolean isLeafSource = source.m_isLeaf;
        boolean isLeafTarget = target.m_isLeaf;
        // Bit 0x40 of the source flags asks to revise an existing duplicate instead of creating a
        // file link. The choice may still change once the new content ID is calculated.
        boolean doReviseDuplicates = ((sourceFlags & 0x40) != 0);
        boolean doCreateFileLink = (!doReviseDuplicates);

        // The destination is the target itself when it is an existing folder. Otherwise, as for a
        // new name or a file target, the destination is the target's parent and the target
        // supplies the new name.
        FolderItem targetFolder = ((!isLeafTarget) && target.m_doesExist) ? target
            : target.getParent(0);

        String newName = null;
        // Example: copying to a not-yet-existing folder target named "B" gives the target's parent
        // as the destination and "B" as newName. An empty name counts as no rename.
        if(!targetFolder.equals(target)) {
            String varName = isLeafTarget ? "fFileName" : "fFolderName";
            newName = target.get(varName);
            if(newName != null && newName.length() == 0)
                newName = null;
        }

        // Set on every nested call that uses this binder, including COPY_REVISION and the later
        // create.
        nestedBinder.putLocal("SkipParentFolderReadOnlyValidation", "1");

        // Create a map of security values that should override
        // corresponding values in the reference folder. For a certain
        // category of the fields, if they are not specified, use the
        // default values from the current user. The other fields are
        // specified with values from reference.
        //
        Map<String, String> securityValues = new HashMap<String, String>();
        // Each row pairs a folder security column with its document column. The table is read here
        // for the destination's values and again below to write document fields.
        Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");

        int numRows = t.getNumRows();
        int[] cols = TableUtils.getIndexList(t, new String[] {
            "fFoldersColumn", "fRealColumn"
        });
        // A non-numeric value parses to 0. The destination's security values are copied only when
        // bit 0x10 is clear, for example for 0 or 1 but not for 16 or 17.
        int fInhibitPropagationInt = NumberUtils.parseInteger(fInhibitPropagation, 0);
        if((fInhibitPropagationInt & 0x10) == 0) {
            for(int i = 0; i < numRows; i++) {
                String foldersColumn = t.getString(i, cols[0]);
                String value = targetFolder.get(foldersColumn);
                if(value != null) {
                    securityValues.put(foldersColumn, value);
                }
            }
        }

        // The copying user always becomes fOwner, replacing any owner taken from the destination
        // folder.
        securityValues.put("fOwner", m_service.getUserData().m_name);

        // With UseEntitySecurity off, the three list fields map to null, so the later loops remove
        // them from the nested binder instead of copying them.
        if(SharedObjects.getEnvValueAsBoolean("UseEntitySecurity", false) == false) {
            securityValues.put("fClbraUserList", null);
            securityValues.put("fClbraAliasList", null);
            securityValues.put("fClbraRoleList", null);
        }

        String dDocName = null;
        String fFileGUID = null;
        String fileType = null;
        boolean copyContentItem = false;

        if(isLeafSource) {
            fileType = source.get("fFileType");
            // Owner files always get a new content revision. Other file types get one only when
            // copySoftFilesToNewFiles is set in the request.
            copyContentItem = ((fileType != null) && fileType.equals("owner")) ? true
                : DataBinderUtils.getLocalBoolean(binder, "copySoftFilesToNewFiles", false);

            if(copyContentItem) {
                // first copy the security values into the nestedBinder
                for(int i = 0; i < numRows; i++) {
                    String foldersColumn = t.getString(i, cols[0]);
                    String docColumn = t.getString(i, cols[1]);
                    String docValue = securityValues.get(foldersColumn);
                    if(docValue != null) {
                        nestedBinder.putLocal(docColumn, securityValues.get(foldersColumn));
                    } else {
                        nestedBinder.removeLocal(docColumn);
                    }
                }
                nestedBinder.putLocal("dDocName", source.get("dDocName"));

                // Add dID
                String dID = FoldersUtils.getdIDForFile(source, m_workspace);
                if(dID != null) {
                    nestedBinder.putLocal("dID", dID);
                } else {
                    ResultSet rset = m_workspace.createResultSet("QlatestIDByName", nestedBinder);
                    DataResultSet drset = new DataResultSet();
                    drset.copy(rset);
                    dID = drset.getStringValue(0);
                    nestedBinder.addResultSet("LatestID", drset);
                }

                nestedBinder.putLocal("dUser", m_service.getUserData().m_name);

                String oldDocName = source.get("dDocName");
                Report.trace("frameworkfolders",
                    "Copy - Copying revision for  " + oldDocName + "(" + dID + ")", null);

                // A null result, or any result without a usable duplicate name, leads to filing
                // the new revision under the destination folder.
                String newDocName = FoldersUtils.calculateCopyFileContentID(m_workspace,
                    nestedBinder, source, target, sourceFlags, targetFlags, oldDocName);

                if(newDocName != null) {
                    nestedBinder.putLocal("newDocName", newDocName);

                    // if ReviseDuplicatesDocName has been set, the copy
                    // revises that document instead of creating a file link.
                    String reviseDuplicateDocName = nestedBinder.getLocal("ReviseDuplicatesDocName");

                    // A duplicate is revised only when bit 0x40 was set and the calculation left a
                    // non-empty ReviseDuplicatesDocName. In that case no parent is set for the
                    // revision.
                    if(doReviseDuplicates && reviseDuplicateDocName != null && reviseDuplicateDocName.length() > 0) {
                        doCreateFileLink = false;
                        nestedBinder.putLocal("isReviseDuplicate", "1");
                    } else {
                        doCreateFileLink = true;
                    }
                } else {
                    doCreateFileLink = true;
                }

                if(doCreateFileLink) {
                    // file the new revision under the target folder
                    nestedBinder.putLocal("fParentGUID", targetFolder.m_id);
                }
                // The revision takes the source's own inhibit value. The request-level value is
                // applied afterwards for the item create.
                nestedBinder.putLocal("fInhibitPropagation", (source.getFieldValue("fInhibitPropagation") != null) ? source.getFieldValue("fInhibitPropagation") : Integer.toString(0));

                // The source document's dDocFunction and dDocClass are carried over to the new
                // revision. DOC_INFO is then removed so it does not travel into the later create
                // call.
                FoldersUtils.loadDocMeta("DOC_INFO", "dDocName", oldDocName, nestedBinder, m_workspace);
                ResultSet docInfo = nestedBinder.getResultSet("DOC_INFO");
                if(docInfo != null) {
                    nestedBinder.putLocal("dDocFunction", docInfo.getStringValueByName("dDocFunction"));
                    nestedBinder.putLocal("dDocClass", docInfo.getStringValueByName("dDocClass"));
                    nestedBinder.removeResultSet("DOC_INFO");
                }
                // The service that ran COPY_REVISION replaces the dummy one and is reused below.
                // Its dDocName and fFileGUID identify the new content.
                nestedService = FoldersUtils.executeNestedService(m_service, nestedBinder, "COPY_REVISION");
                dDocName = nestedBinder.get("dDocName");
                fFileGUID = nestedBinder.getLocal("fFileGUID");
            }
        }

        // From here on the binder is reused for the item create, so the user and the request's
        // inhibit value are set again after the revision call.
        nestedBinder.putLocal("dUser", m_service.getUserData().m_name);
        nestedBinder.putLocal("fInhibitPropagation", fInhibitPropagation);

        // Copy the source item's "f" fields, except those listed in
        // the inhibit table for folders or files.
        Table inhibitTable = null;
        // Folders and files use separate inhibit tables. A leaf whose type is not 2 gets no table,
        // so none of its f-fields are copied.
        if(!isLeafSource) {
            inhibitTable = ResourceContainerUtils.getDynamicTableResource("FldFolderCopyInhibitMetadata");
        } else if(source.m_type == 2) {
            inhibitTable = ResourceContainerUtils.getDynamicTableResource("FldFileCopyInhibitMetadata");
        }

        if(inhibitTable != null) {
            Map<String, String> fields = source.getAllFieldValuesAsMap();
            for(String fieldName : fields.keySet()) {
                // Copies only field names starting with "f" that are not column names of the
                // inhibit table. For example, a field fX is copied unless the table has a column
                // named fX.
                if(fieldName.startsWith("f") &&
                    (StringUtils.findStringIndex(inhibitTable.m_colNames, fieldName) < 0)) {
                    nestedBinder.putLocal(fieldName, fields.get(fieldName));
                }
            }
        }

        // Applied after the source fields, so the destination's security values and the current
        // owner replace the source's own values.
        for(String key : securityValues.keySet()) {
            String val = securityValues.get(key);
            if(val != null) {
                nestedBinder.putLocal(key, val);
            } else {
                nestedBinder.removeLocal(key);
            }
        }

        if(fFileGUID != null) {
            nestedBinder.putLocal("fFileGUID", fFileGUID);
        }

        // Set last, so the new item is always created under the destination folder, replacing any
        // fParentGUID copied from the source or set for the revision.
        nestedBinder.putLocal("fParentGUID", targetFolder.get("fFolderGUID"));
        nestedBinder.putLocal("isPageDisplay", "0");

        if(isSyncRequired)
            nestedBinder.putLocal("isSyncRequired", "1");

        // A rename target sets the new name. Otherwise the source's name is kept for the lookup
        // after creation.
        if(newName != null) {
            if(!isLeafSource) {
                nestedBinder.putLocal("fFolderName", newName);
            } else {
                nestedBinder.putLocal("fFileName", newName);
            }
        } else {
            String varName = isLeafSource ? "fFileName" : "fFolderName";
            newName = source.get(varName);
        }

        // A file always carries a dDocName: the new revision's if one was made, else the source's,
        // so a link points at the existing content.
        if(isLeafSource) {
            if(dDocName == null) {
                dDocName = source.get("dDocName");
            }
            nestedBinder.putLocal("dDocName", dDocName);
        }

        try {
            if(!isLeafSource) {
                Report.trace("frameworkfolders",
                    "Copy - Creating folder " + newName, null);

                // Copying folder metadata should account for inhibit folder metadata propagations
                if(source.m_inhibitPropagation == 1 || source.m_inhibitPropagation == 17) {
                    nestedService.setConditionVar("SkipInheritMetaDefaultsFromParent", true);
                    m_service.setConditionVar("SkipInheritMetaDefaultsFromParent", true);
                    nestedService.setCachedObject("CreateFolderMetaDefaults", source.getMetadataDefaultsAsResultset());                    
                    m_service.setConditionVar("SkipInheritMetaDefaultsFromParent", false);
                }

                nestedService = FoldersUtils.executeNestedService(m_service,
                    nestedService, nestedBinder, "FLD_CREATE_FOLDER");

                // Reset the value for later use
                nestedService.setConditionVar("SkipInheritMetaDefaultsFromParent", false);
                // Cleared after the call so the reused service does not carry this folder's
                // defaults into a later create.
                nestedService.setCachedObject("CreateFolderMetaDefaults", null);

            } else if((!copyContentItem && doCreateFileLink)) {

                if(copyContentItem && fileType != null
                    && fileType.equals("owner")) {
                    nestedBinder.putLocal("fFileType", "owner");
                    nestedBinder.putLocal("isNew", "1");
                } else {
                    // Files reaching this branch had no new revision made, so they are created as
                    // soft links to the existing content.
                    nestedBinder.putLocal("fFileType", "soft");
                }

                // Copy the content item in the right format.
                String fileName = source.getFieldValue("dOriginalName");
                // Falls back to the request's file-name field when the source has no original
                // name, or when it is a type-2 shortcut.
                if(fileName == null || fileName.length() == 0 || ((source.m_type == 2) && source.isShortcut() ) ) {
                    String fileNameFieldName = FoldersUtils.getFileNameFieldName(binder,
                        m_service);
                    fileName = nestedBinder.getLocal(fileNameFieldName);
                }
                // Only a non-empty name is written, as both the file name and the published name.
                // Otherwise the fFileName already in the binder is used.
                if(fileName != null && fileName.length() > 0) {
                    nestedBinder.putLocal("fFileName", fileName);
                    nestedBinder.putLocal("fPublishedFileName", fileName);

                    Report.trace("frameworkfolders",
                        "Copy - Creating file " + fileName, null);
                }
                FoldersUtils.executeNestedService(m_service, nestedService,
                    nestedBinder, "FLD_CREATE_FILE");
            }
        } finally {
            // A leaf with no name by this point takes the request's fFileName, so the lookup below
            // has a name to search for.
            if(isLeafSource) {
                // this is set either in the file copy above or move, so if it's previously
                // null then grab it from that
                if(newName == null) {
                    newName = m_binder.getLocal("fFileName");
                }
            }
        }

        // Prefers the item the nested service recorded; otherwise the item is looked up by name
        // under the destination with flags 2304. A recorded item is given the implementors for its
        // own fApplication.
        FolderItem newItem = (FolderItem)nestedService.getCachedObject("OperatedFolderItem");
        if(newItem == null) {
            int retrieveFlags = 2304;
            newItem = targetFolder.retrieveChild(newName, retrieveFlags);
        } else {
            String fApplication = newItem.get("fApplication");
            newItem.m_implementors = m_framework.getOrCreateImplementorsForApplication(fApplication);
        }

        return newItem;
    }

    /**
     * Builds a new, not yet stored item from the request binder, filling defaults into that binder
     * first. Type 1 also writes the new folder's metadata-default rows right away. Type 2 takes
     * revision, name and display fields from document info and checks quota. A missing or zero
     * itemType and any other unknown value raise errors.
     */
    @Override
    public FolderItem createItem(FolderItem parent, int flags) throws DataException, ServiceException {
    	Report.trace("frameworkfolders",
                "Create - Constructing new item in " +  parent.getQualifiedName(), null);

        DataBinder binder = m_binder;
        int constructFlags;
        boolean isShortcut = false;

        // A missing or unparseable itemType becomes 0 and fails with a missing-parameter error.
        int type = NumberUtils.parseInteger(binder.getLocal("itemType"), 0);
        switch(type) {
        case 0:
            throw new ServiceException(null, "missing", new Object[] {
                "itemType"
            });

        case 1:
            constructFlags = 1024;

            // cannot just remove here, if a field is not given then we set up with default value.
            // the attributes (e.g. size, count..) are only updated by sys
            binder.putLocal("fFolderSize", "");
            binder.putLocal("fAllocatorParentFolderGUID", "");
            binder.putLocal("fAllocatedFolderSize", "");
            binder.putLocal("fChildFoldersCount", "0");
            binder.putLocal("fChildFilesCount", "0");

            String fFolderDescription = binder.getLocal("fFolderDescription");
            if (fFolderDescription == null) binder.putLocal("fFolderDescription", "");

            String folderType = binder.getLocal("fFolderType");
            // A soft folder is never marked as a library, whatever the request said.
            isShortcut = folderType != null && folderType.equalsIgnoreCase("soft");
            if(isShortcut)
                binder.putLocal("fIsLibrary", "0");

            // Compute the inherited metadata associated with this child.
            // (The parent's "inherited" metadata and, the parent's own metadata)
            //
            boolean skipInheritDefaults = m_service.isConditionVarTrue("SkipInheritMetaDefaultsFromParent");

            // Metadata defaults are written only when the parent has an id or the caller supplied
            // the source's defaults. DfldFolderMetaDefaults runs for the new folder's GUID before
            // any row is inserted.
            if(parent.m_id != null || skipInheritDefaults) {
                String folderGUID = binder.getLocal("fFolderGUID");

                DataBinder metaBinder = new DataBinder();
                metaBinder.putLocal("fFolderGUID", folderGUID);
                m_workspace.execute("DfldFolderMetaDefaults", metaBinder);

                DataResultSet metaSet = new DataResultSet();

                // Check if we need to inherit the meta defaults from parent
                if(!skipInheritDefaults) {
                    metaBinder.putLocal("fFolderGUID", parent.m_id);
                    ResultSet rset = m_workspace.createResultSet("QfldFolderMeta", metaBinder);

                    metaSet.copy(rset);

                } else { 
                    // Relies on the defaults that copyItemInto cached on the service; this path is
                    // taken only when SkipInheritMetaDefaultsFromParent is true.
                    metaSet = (DataResultSet) m_service.getCachedObject("CreateFolderMetaDefaults");
                }

                metaSet.first();
                while(metaSet.isRowPresent()) {
                    Properties metaProps = metaSet.getCurrentRowProps();
                    String fieldName = metaProps.getProperty("fFieldName");
                    // dDocAuthor and dDocTitle rows are never written as inherited defaults.
                    if(fieldName.equals("dDocAuthor") || fieldName.equals("dDocTitle")) {
                        metaSet.next();
                        continue;
                    }
                    // Each row's columns are merged into metaBinder. fFolderGUID is then reset to
                    // the new folder, because a merged row may carry another folder's GUID.
                    DataBinder.mergeHashTables(metaBinder.m_localData, metaProps);
                    metaBinder.putLocal("fFolderGUID", folderGUID);
                    String fieldValue = m_binder.getLocal(fieldName);
                    // A non-empty request value for the field replaces the default value.
                    // Otherwise the row's own fFieldValue is inserted.
                    if(fieldValue != null && fieldValue.length() > 0) {
                        metaBinder.putLocal("fFieldValue", fieldValue);
                    }
                    m_workspace.execute("IfldFolderMeta", metaBinder);
                    metaSet.next();
                }
            }
            break;
        case 2:
            constructFlags = 2048;

            // Set the revision ID, original name and file name
            // appropriately.
            //
            String fileType = binder.getLocal("fFileType");

            String docName = binder.getLocal("dDocName");

            // Both start empty. dPublishedRevisionID is filled below only when a released revision
            // is found, and fTargetGUID only for a soft file with an owner.
            binder.putLocal("dPublishedRevisionID", "");
            binder.putLocal("fTargetGUID", "");

            // For a soft file, the target is the owner file found for this dDocName. With no owner
            // row, fTargetGUID stays empty.
            if("soft".equals(fileType)) {
                isShortcut = true;
                // pick the target in the context of this parent.
                ResultSet ownerFileRset = m_workspace.createResultSet("QfldOwnerFileByDocNameForCreateShortcut", binder);
                if(ownerFileRset.first()) {
                    String ownerFileGUID = ownerFileRset.getStringValueByName("fFileGUID");
                    binder.putLocal("fTargetGUID", ownerFileGUID);
                }
            }

            DataResultSet latestNonDeletedDocInfo = null;

            // Reuses the framework's loaded DOC_INFO when its dDocName matches case-insensitively,
            // which avoids a query.
            if(m_framework.m_docInfo != null) {
                // use the DOC_INFO information
                String docInfoDocName = m_framework.m_docInfo.getStringValueByName("dDocName");
                if(docInfoDocName.equalsIgnoreCase(docName)) {
                    latestNonDeletedDocInfo = (DataResultSet) m_framework.m_docInfo;
                }
            }

            if(latestNonDeletedDocInfo == null) {
                // get it the hard way from DB
                FoldersServiceUtils.pushRevisionSelectionMethod(binder, "LatestNonDeleted");
                latestNonDeletedDocInfo = FoldersUtils.retrieveDocumentInformation(binder, m_service, m_workspace, docName, flags);
                FoldersServiceUtils.popRevisionSelectionMethod(binder);
            }

            DataResultSet latestReleasedDocInfo = null;
            if(latestNonDeletedDocInfo != null) {
                String dLatestNonDeletedStatus = latestNonDeletedDocInfo.getStringValueByName("dStatus");
                // When the latest non-deleted revision is not RELEASED, the released one is
                // fetched separately, but not for a new item. A RELEASED latest revision serves
                // both roles.
                if (!dLatestNonDeletedStatus.equalsIgnoreCase("RELEASED")) {
                    boolean isNew = DataBinderUtils.getBoolean(m_binder, "isNew", false);
                    if (!isNew) {
                        FoldersServiceUtils.pushRevisionSelectionMethod(binder, "LatestReleased");
                        latestReleasedDocInfo = FoldersUtils.retrieveDocumentInformation(binder, m_service, m_workspace, docName, flags);
                        FoldersServiceUtils.popRevisionSelectionMethod(binder);
                    }
                } else {
                    // can re-use the same information
                    latestReleasedDocInfo = latestNonDeletedDocInfo;
                }
            }

            // The latest non-deleted revision supplies dRevisionID and dOriginalName. fFileName
            // defaults to that original name only when none was given.
            if(latestNonDeletedDocInfo != null && latestNonDeletedDocInfo.first()) {
                binder.putLocal("dRevisionID", latestNonDeletedDocInfo.getStringValueByName("dRevisionID"));
                binder.putLocal("dOriginalName", latestNonDeletedDocInfo.getStringValueByName("dOriginalName"));
                String fFileName = binder.getLocal("fFileName");
                // if fFileName is given, we don't change it, otherwise use original as default
                if(fFileName == null || fFileName.length() == 0)
                    binder.putLocal("fFileName", latestNonDeletedDocInfo.getStringValueByName("dOriginalName"));
            }
            if(latestReleasedDocInfo != null && latestReleasedDocInfo.first()) {
                binder.putLocal("dPublishedRevisionID", latestReleasedDocInfo.getStringValueByName("dRevisionID"));
                String fPublishedFileName = binder.getLocal("fPublishedFileName");
                if(fPublishedFileName == null || fPublishedFileName.length() == 0) {
                    // the fPublishedFileName for the shortcuts should have a stable name;
                    // it's ok to use the fFileName for any link here as that is stable as well but the displayed name under the
                    // primary membership should not be one of the various OriginalNames of different revisions
                    // If the item happens to be an owner and if the passed in primary file was null
                    // then set it to be the latestReleasedDocInfo's original name
                    if("soft".equals(fileType)) {
                        // A soft file publishes under its stable fFileName and is pinned to the
                        // released revision. Example: with revision 3 not released and revision 2
                        // released, the shortcut ends with dRevisionID 2 instead of 3.
                        binder.putLocal("fPublishedFileName", binder.getLocal("fFileName"));
                        binder.putLocal("dRevisionID", binder.getLocal("dPublishedRevisionID"));
                    } else {
                        binder.putLocal("fPublishedFileName",
                            latestReleasedDocInfo.getStringValueByName("dOriginalName"));
                    }
                }
            }

            // A missing mode defaults to contribution, which shows the latest non-deleted
            // revision's fields. Any other mode uses the released revision's fields.
            String browsingMode = FoldersUtils.getAllowMissingFromParameters(binder, "fldBrowsingMode");
            if(browsingMode == null)
                browsingMode = "contribution";

            DataResultSet dataForViewMode = (browsingMode.equals("contribution")) ? latestNonDeletedDocInfo : latestReleasedDocInfo;
            if(dataForViewMode != null) {
                // Only non-null values are copied, so a missing column leaves any earlier binder
                // value unchanged.
                String[] additionalFields = { "dProcessingState", "dRevClassID", "dSecurityGroup", "dDocAccount", "dDocType",
                    "dRevLabel", "dExtension", "dDocTitle", "dInDate", "dDocAuthor" };
                for(String field : additionalFields) {
                    String fieldValue = dataForViewMode.getStringValueByName(field);
                    if(fieldValue != null) {
                        binder.putLocal(field, fieldValue);
                    }
                }
            }
            break;
        default:
            throw new ServiceException(null, "invalid folder item type", new Object[] {
                type
            });
        }

        // Set after all branches, so constructFolderItemFromParameters always sees the given
        // parent's id, whatever the request held.
        binder.putLocal("fParentGUID", parent.m_id);
        FolderItem item = FolderItemFactoryUtils.constructFolderItemFromParameters(m_framework, binder, constructFlags);

    	Report.trace("frameworkfolders",
                "Create - Constructed new item " +  item.getQualifiedName(), null);

        // Only files get a size increment. With primaryFile:path set, the length of that file on
        // disk is charged; otherwise the item's size from the framework is used. With bit 0x20
        // set, no quota check runs and the increment stays 0.
        if(type == 2) {
            long fileSize = 0;
            // Check the quota for the new file unless flag 0x20 is set.
            if((flags & 0x20) == 0) {
                String primaryFileStr = binder.getLocal("primaryFile:path");

                if ((primaryFileStr != null) && (primaryFileStr.length() > 0)) {
                    fileSize = new File(primaryFileStr).length();
                } else {
                    fileSize = m_framework.getItemSize(item, 0);
                }

                // The check is made against the parent, with the caller's flags.
                m_framework.checkQuota(null, parent, fileSize, "create", flags);
            }

            item.setSizeIncrement(fileSize);
        }

        return item;
    }

    /**
     * Stores a constructed item. The request's local data is pushed as overrides, a file or folder
     * row is inserted, follow-up work for that kind is done, and the override is popped at the
     * end.
     */
    @Override
    public void insertItemIntoParent(FolderItem parent, FolderItem item, int flags)
                throws DataException, ServiceException
    {
        Report.trace("frameworkfolders", "Inserting item " +  item.getQualifiedName() + " into " + parent.getQualifiedName(), null);

        DataBinder binder = m_binder;

        // The pushed binder is given the request's local data, so the insert sees request values
        // layered over the item's own.
        DataBinder pushBinder = binder.createLocaleEquivalentDataBinder();
        pushBinder.setLocalData(binder.getLocalData());
        item.pushOverrideFieldValues(pushBinder);

        String query;
        boolean isLeaf = item.m_isLeaf;
        query = (isLeaf) ? "IfldFile" : "IfldFolder";

        // The item itself is the parameter source of the insert, so the query reads the override
        // values just pushed.
        m_workspace.execute(query, item);

        // If owner need to add entry into soft links
        if(isLeaf) {
            String fileType = item.get("fFileType");
            // Inserting an owner file points every soft link with the same dDocName at the new
            // owner's GUID.
            if((fileType != null) && (fileType.equals("owner"))) {
                String fileGUID = item.get("fFileGUID");
                String docName = item.get("dDocName");
                DataBinder softBinder = new DataBinder();
                softBinder.putLocal("dDocName", docName);
                softBinder.putLocal("fTargetGUID", fileGUID);
                m_workspace.execute("UfldFileSoftTarget", softBinder);
            }
        }

        if(isLeaf) {
            // Reindex marking is opt-in through FoldersIndexParentFolderValues. A sync runs only
            // when the request sets isSyncRequired.
            if(SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false)) {
                FoldersServiceUtils.markDocAsNeedsIndexing(binder.getLocal("dDocName"), m_workspace);
            }
            if(DataBinderUtils.getBoolean(binder, "isSyncRequired", false)) {
                FoldersUtils.syncDocument(item, m_workspace);
            }
        } else {
		// Notify filters of a newly created library
		try  {
		// A filter failure after a folder insert is only logged, and the folder row stays in
		// place.
		PluginFilters.filter("extraAfterLibraryCreation", m_workspace, m_binder, m_service);
		} catch(ServiceException e) {
		Report.error("frameworkfolders", e, "csFldCloudFilterError", new Object[0]);
		}
		
            // we do not create folder with subfolders
            m_framework.rebuildQuotaPath(item, parent, "create", 0);
        }

        // Balances the push made at the start of this method.
        item.popOverrideFieldValues();
    }

    //------------------------------------------------------------------------
    // deleteRecursiveRequest

    @Override
    public void deleteRecursiveRequest(FolderItem item, int flags)
                throws DataException, ServiceException
    {
    }

    //------------------------------------------------------------------------
    // deleteItem

    @Override
    public void deleteItem(FolderItem item, int flags)
                throws DataException, ServiceException
    {
        // Deletes a file or folder row and records the item in the delete table. For owner files
        // it may first check the release and workflow state, then expire, permanently delete or
        // unfile the content.
        String query;
        String docName = "", dID = "";

        Report.trace("frameworkfolders", "Delete - Deleting " + item.getQualifiedName(), null);

        boolean shouldExpireContent = false;
	    boolean shouldDeleteContent = false;
        String fileType = "";
        if(item.m_isLeaf) {
            docName = item.getFieldValue("dDocName");

            fileType = item.get("fFileType");
            if("owner".equals(fileType)) {
                // Content is expired only when bit 0x2000000 is set. PermanentDelete then turns
                // the expiry into a delete.
                shouldExpireContent = ((flags & 0x2000000) != 0);
				shouldDeleteContent = DataBinderUtils.getBoolean(m_binder, "PermanentDelete", false);

                // Get a dID from the docName
                DataBinder localBinder = new DataBinder();
                localBinder.putLocal("dDocName", docName);
                // dID is read from the first row of QdocName for this dDocName; it is needed for a
                // permanent delete.
                ResultSet dIDrs = m_workspace.createResultSet("QdocName", localBinder);
                dID = dIDrs.getStringValueByName("dID");
                localBinder.putLocal("dID", dID);

                // Do not allow deletion if the file under the
                // document is still in released state.
                //
                String s = item.get("dReleaseState");
                // Release state D combined with expiry but no permanent delete is passed to
                // createServiceException with csFldCanNotDeleteDocumentInReleaseState.
                if("D".equals(s) && shouldExpireContent && !shouldDeleteContent) {
                    String msg = LocaleUtils.encodeMessage("csFldCanNotDeleteDocumentInReleaseState", null, docName, s);
                    m_framework.createServiceException(null, new String[]{ msg} );
                }

                // if the document is in a workflow, check the workflow before deleting.
                // Here we are not really interested in the workflow setup, but only in whether
                // there is one.
                String workflowState = item.get("dWorkflowState");
                // Only a document with a non-blank workflow state is run through
                // FLD_CHECK_WORKFLOW_FOR_DELETE.
                if((workflowState != null) && (workflowState.trim().length() > 0)) {

                    if("E".equals(s) && shouldExpireContent && !shouldDeleteContent) {
                        String msg = LocaleUtils.encodeMessage("csFldCanNotDeleteDocumentInWorkflow", null, docName);
                        m_framework.createServiceException(null, new String[]{msg} );
                    }

                    DataBinder oldBinder = m_service.getBinder();
                    // Snapshot of the request's local data. The finally block puts it back into
                    // the service's original binder, whether the check passes or fails.
                    Properties props = (Properties)m_binder.getLocalData().clone();
                    oldBinder.m_localeDateFormat = null;
                      FoldersUtils.loadDocMeta("DOC_INFO", "dDocName", docName, localBinder, m_workspace);

                    try {
                        // The check runs with a binder holding just dDocName, dID and DOC_INFO,
                        // swapped in as both the service binder and the cached DataBinder.
                        m_service.setBinder(localBinder);
                        m_service.setCachedObject("DataBinder", localBinder);

                        m_service.executeServiceSimple("FLD_CHECK_WORKFLOW_FOR_DELETE");
                    } catch(IdcException ex) {
                        // Since the service failed, copy information from
                        // the local binder into the m_binder so that any
                        // other service that is expecting the same gets
                        // the correct values.
                        //
                        String statusCode = localBinder.getLocal("StatusCode");
                        String statusMessageKey = localBinder.getLocal("StatusMessageKey");
                        String statusMessage = localBinder.getLocal("StatusMessage");
                        // On failure, the status values are copied into the snapshot so they
                        // survive the restore in finally.
                        if(statusCode != null) {
                            props.put("StatusCode", statusCode);
                        }
                        if(statusMessageKey != null) {
                            props.put("StatusMessageKey", statusMessageKey);
                        }
                        if(statusMessage != null) {
                            props.put("StatusMessage", statusMessage);
                        }

                        m_framework.createServiceException(ex.getMessage());
                    } finally {
                        oldBinder.setLocalData(props);
                        m_service.setBinder(oldBinder);
                        m_service.setCachedObject("DataBinder", oldBinder);
                    }
                }
            }

            query = "DfldFile";

            if(SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false)) {
                FoldersServiceUtils.markDocAsNeedsIndexing(item.get("dDocName"), m_workspace);
            }
            // getItemSize is called with 1 here, and the size is recorded as a negative increment
            // for the removed file.
            long fileSize = m_framework.getItemSize(item, 1);
            item.setSizeIncrement(-fileSize);

            // For the file records one needs to update the shortcuts
            FoldersUtils.recordFileShortcuts(m_framework, item);
        } else {
            query = "DfldFolder";

            // For a link we should not remove the folder meta defaults
            String folderType = item.get("fFolderType");
            if(folderType.equals("owner")) {
                m_workspace.execute("DfldFolderMetaDefaults", item);
            }
            // Remove the shortcut folders under associated to this one
            FoldersUtils.deleteFolderShortcuts(m_framework, item);
        }

        // The row delete runs after the type-specific cleanup above and before the delete-table
        // record is written.
        m_workspace.execute(query, item);

        // Record the deleted item in the delete table
        FoldersUtils.insertIntoDeleteTable(item, m_workspace);

        // Content handling applies only to owner files, and happens after their row is gone.
        if(item.m_isLeaf && fileType.equals("owner")) {
            boolean shouldUnfileContent = DataBinderUtils.getBoolean(m_binder, "isUnfile", false);

            if(shouldExpireContent) {
                if (shouldDeleteContent) {
                    DataBinder binder = new DataBinder();
                    binder.putLocal("dDocName", docName);
                    binder.putLocal("dID", dID);

                    binder.putLocal("dUser", m_binder.getLocal("dUser"));
					// Inside the trash folder, the revision, metadata and document rows are
					// deleted directly with queries. Elsewhere the nested DELETE_DOC service
					// deletes the document.
					if(TrashFolderUtils.isInTrash(item))
					{
					Report.trace("frameworkfolders",
                        "Delete - Permanently deleting from TrashFolder " + docName, null);
						ResultSet rset = m_workspace.createResultSet("QrevCountWithDID", binder);
                    String countStr = rset.getStringValueByName("theCount");
                    int count = NumberUtils.parseInteger(countStr, 0);
                    // Revision class rows are removed only when the count for this dID is exactly
                    // 1.
                    if (count == 1) {
                        m_workspace.execute("DrevClassesWithdID", binder);
                    }
                    m_workspace.execute("Drevision", binder);
                    IdcDataSourceUtils.deleteData(m_workspace, "DocMetaData", binder, m_service);
                    m_workspace.execute("Ddocument", binder);
					}else{
                    Report.trace("frameworkfolders",
                        "Delete - Permanently deleting " + docName, null);
                    FoldersUtils.executeNestedService(m_service, binder, "DELETE_DOC");
					}
                } else {
                    Report.trace("frameworkfolders",
                        "Delete - As file is deleted, expiring " + docName, null);
                    // Without PermanentDelete, the document is expired and all its revisions are
                    // flagged through UfldSetRevisionsTrashed.
                    FoldersServiceUtils.expireUnexpireDocument(docName, true, m_service, true);

                    // also mark all revisions trashed
                    m_workspace.execute("UfldSetRevisionsTrashed", item);
				}
            }
            // With isUnfile, a non-empty xLibraryGUID is cleared on the item and on every
            // revision. Soft links to this owner are detached by emptying their fTargetGUID.
            if(shouldUnfileContent) {
                String oldValue = item.getFieldValue("xLibraryGUID");
                if(oldValue != null && !oldValue.isEmpty()) {
                    item.setFieldValue("xLibraryGUID", "");
                    String dIDList = FoldersUtils.getRevisionIDs(docName, m_workspace);
                    DataBinder binder = new DataBinder();
                    binder.putLocal("xLibraryGUID", "");
                    FoldersUtils.fldSetLibraryGUID(dIDList, binder, m_workspace);
                }
                DataBinder binder = new DataBinder();
                binder.putLocal("fTargetGUID", ""); //basically set fTargetGUID for soft links on owner to null
                binder.putLocal("dDocName", docName);
                m_workspace.execute("UfldFileSoftTarget", binder);
            }
        }
    }

    //------------------------------------------------------------------------
    // updateItem

    @Override
    public void updateItem(FolderItem item, int flags)
                throws DataException, ServiceException
    {
        // Writes the item's stored row. Folders and files use different queries, and shortcut
        // folders only get their id, parent, name and modification fields written.
        Report.trace("frameworkfolders", "Update - Updating " + item.getQualifiedName(), null);

        // Under FLD_PROPAGATE no request data is pushed, so the values already pushed onto the
        // item are the ones written.
        if(!"FLD_PROPAGATE".equalsIgnoreCase(m_binder.getLocal("IdcService"))) {
            // getting a new binder with only local data as this overridefield values set are used only for mutli select edit metadata
            DataBinder pushBinder = m_binder.createLocaleEquivalentDataBinder();
            pushBinder.setLocalData(m_binder.getLocalData());
            item.pushOverrideFieldValues(pushBinder);
        }

        String inhibitPropValStr = m_binder.getLocal("fInhibitPropagation");
        // Only 0, 1, 16 and 17 are kept; for example, 5 is replaced in the request by the item's
        // current value. A non-numeric value throws NumberFormatException from parseInt.
        if (inhibitPropValStr != null && !inhibitPropValStr.isEmpty()) {
            int inhibitPropVal = Integer.parseInt(inhibitPropValStr);
            // an unsupported fInhibitPropagation value is replaced with what's been set on the folder item
            if (inhibitPropVal != 0 &&
                  inhibitPropVal != 1 &&
                  inhibitPropVal != 16 &&
                  inhibitPropVal != 17) {
                int oldVal = item.m_inhibitPropagation;
                m_binder.putLocal("fInhibitPropagation", String.valueOf(oldVal));
            }
        }

        if(item.m_type == 1) {
            // disallow direct updates of the shortcuts
            if(item.m_targetId != null && item.m_targetId.length() != 0) {
                // disallow updates to all but general properties
                DataBinder shortcutBinder = new DataBinder();
                shortcutBinder.putLocal("fFolderGUID", item.m_id);
                shortcutBinder.putLocal("fParentGUID", item.m_parentId);
                shortcutBinder.putLocal("fFolderName", item.m_displayName);
                shortcutBinder.putLocal("fLastModifier", item.get("fLastModifier"));
                shortcutBinder.putLocal("fLastModifiedDate", item.get("fLastModifiedDate"));
                m_workspace.execute("UfldFolderShortcutUpdate", shortcutBinder);
            } else {
                // This is a regular case. but this update does not touch either the name or the parent field
                m_workspace.execute("UfldFolder", item);

                // it is a regular update so need to perform an update to keep the softlinks properties
                // in sync. only few are being edited currently, these are the ones that will be updated
                // on the shortcuts
                // first get the shortcuts
                DataBinder targetBinder = new DataBinder();
                // After an owner folder update, each shortcut pointing at it receives the item's
                // value for every UfldFolderSoft parameter. Missing values become empty strings,
                // and a shortcut is never marked as a library.
                targetBinder.putLocal("fTargetGUID", item.m_id);
                ResultSet rset = m_workspace.createResultSet("QfldShortCuts", targetBinder);
                if(rset.isRowPresent()) {
                    DataResultSet shortcutSet = new DataResultSet();
                    shortcutSet.copy(rset);
                    // copy the query parameters of the shortcut update from the item

                    String[] queryParams = m_workspace.getQueryParameters("UfldFolderSoft");
                    int numParams = queryParams.length;
                    for(int i = 0; i < numParams; i++) {
                        String queryParam = queryParams[i];
                        String paramValue = item.get(queryParam);
                        if(paramValue == null)
                            paramValue = "";
                        targetBinder.putLocal(queryParam, paramValue);
                    }
                    targetBinder.putLocal("fIsLibrary", "0");
                    // now update each shortcut
                    shortcutSet.first();
                    while(shortcutSet.isRowPresent()) {
                        // Only fFolderGUID changes for each shortcut; the other parameters are set
                        // once before the loop.
                        String shortcutFolderGUID = ResultSetUtils.getValue(shortcutSet, "fFolderGUID");
                        targetBinder.putLocal("fFolderGUID", shortcutFolderGUID);
                        m_workspace.execute("UfldFolderSoft", targetBinder);
                        shortcutSet.next();
                    }
                }
            }
        } else {
            String query = "UfldFileOwner";
            // For a shortcut we should not alter the name/parent regardless
            if(item.m_isLink) {
                // A link file keeps its current parent through the request binder, and that value
                // is removed right after the query.
                m_binder.putLocal("fParentGUID", item.m_parentId);
                query = "UfldFileSoft";
            }

            m_workspace.execute(query, item);

            if(item.m_isLink) {
                m_binder.removeLocal("fParentGUID");
            }
            if(DataBinderUtils.getBoolean(m_binder, "isSyncRequired", false)) {
                FoldersUtils.syncDocument(item, m_workspace);
            }

        }

    }

    //----------------------------------------------------------------------------------
    // updateMetaData

    @Override
    public void updateMetaData(FolderItem item, int flags)
                throws DataException, ServiceException
    {
        // Folders go through editFolderMetadata. Owner files rewrite document metadata through
        // UPDATE_DOCINFO_SUB on one or all revisions. Link files are not changed.
        Report.trace("frameworkfolders",
                     "UpdateMetaData - Updating " + item.getQualifiedName(), null);

        // propagating metadata to child, then we don't change the m_binder
        if(!"FLD_PROPAGATE".equalsIgnoreCase(m_binder.getLocal("IdcService"))) {
            DataBinder pushBinder = m_binder.createLocaleEquivalentDataBinder();
            pushBinder.setLocalData(m_binder.getLocalData());
            item.pushOverrideFieldValues(pushBinder);
        }

        if(item.m_type == 1) {
            if (SharedObjects.getEnvValueAsBoolean("AllowMetadataDefaultsValidation", false)) {
                FoldersSecurityUtils.foldersCheckMetaDefaultsUpdateChange(item, m_binder, m_service);
            }

            FoldersMetadataUtils.editFolderMetadata(m_framework, item, m_service);
        } else {
            if(!item.m_isLink) {
                // Get the current environment and locale
                // and set them into the local binder.  Otherwise
                // the service won't know what to do once we execute.
                // Since the service pushes and pops all the local data,
                // we need not worry, as any value in there will be recorded
                // and popped later on.
                //
                DataBinder oldBinder = m_service.getBinder();
                // The service binder, the page merger's binder, a snapshot of the request data and
                // the framework's binder are all restored in finally.
                DataBinder oldPageMergerBinder = m_service.getPageMerger().getDataBinder();

                Properties props = (Properties)m_binder.getLocalData().clone();
                oldBinder.m_localeDateFormat = null;
                DataBinder newBinder = new DataBinder();
                DataBinder localBinder = null;
                try {
                    // Add security related infromation into the
                    // information to be added or edited.
                    //

                    Table t = ResourceContainerUtils.getDynamicTableResource("FldSecurityFieldMapping");

                    int[] cols = TableUtils.getIndexList(t,
                        new String[] {
                            "fFoldersColumn", "fRealColumn"
                        });

                    int numRows = t.getNumRows();

                    // Each folder security value is written under both its folder column and its
                    // document column, so UPDATE_DOCINFO_SUB sees the document form.
                    for(int i = 0; i < numRows; i++) {
                        String foldersColumn = t.getString(i, cols[0]);
                        String realColumn = t.getString(i, cols[1]);

                        String value = item.get(foldersColumn);
                        if(value != null) {
                            // put a value for both the folders and document column
                            newBinder.putLocal(foldersColumn, value);
                            newBinder.putLocal(realColumn, value);
                        }
                    }

                    boolean hasForceSecurityFolderAllDocRevs = SharedObjects.getEnvValueAsBoolean("ForceSecurityFolderAllDocRevs", false);

                    // Security-backed metadata fields other than dDocAuthor; they matter only when
                    // FldAutoPropagateForceSecurity is set.
                    Set<String> metadataSecurityFields = new HashSet<String>(FoldersSecurityUtils.getDocumentToFolderSecurityFieldMap().keySet());
                    metadataSecurityFields.remove("dDocAuthor");

                    for(String field : m_framework.m_foldersMetaDefaultsFieldInfosMap.keySet()) {
                        // Collaboration lists, dSecurityGroup and dDocAccount are never taken from
                        // the metadata defaults map here.
                        if(field.startsWith("xClbra") || field.equals("dSecurityGroup") || field.equals("dDocAccount")) {
                            continue;
                        }

                        String value = item.get(field);
                        boolean fldAutoPropagateForceSecurity = DataBinderUtils.getBoolean(m_binder, "FldAutoPropagateForceSecurity", false);
                        boolean isMetadataSecurityField = false;
                        if(fldAutoPropagateForceSecurity) {
                            isMetadataSecurityField = metadataSecurityFields.contains(field);
                        }
                        // During a move (IsFldMove), an empty value falls back to the item's
                        // stored field value. Security fields are excluded from this fallback when
                        // force security is on.
                        if((value == null || value.isEmpty()) && m_service.isConditionVarTrue("IsFldMove") && !isMetadataSecurityField) {
                            value = item.getFieldValue(field);
                        }

                        // Converted to system format by the service binder. A converted empty
                        // value never replaces a value already set by the security mapping above.
                        value = oldBinder.convertToSystem(field, value);
                        if(value != null && (newBinder.getLocal(field) == null || value.length() > 0)) {
                            newBinder.putLocal(field, value);
                        }
                    }

                    // add the name and parent as it i.e no convert to system in foldername.
                    String[] fieldsToPass = { "dDocName", "fParentPath", "dOriginalName" };
                    for(int fieldNo = 0; fieldNo < fieldsToPass.length; fieldNo++) {
                        String fieldName = fieldsToPass[fieldNo];
                        String fieldValue = item.get(fieldsToPass[fieldNo]);
                        if(fieldValue != null) {
                            newBinder.putLocal(fieldName, fieldValue);
                        }
                    }

                    // Pass in the user requesting the service.
                    // The default values for the data are based
                    // on the incoming information.
                    //
                    String dUser = oldBinder.getLocal("dUser");
                    if(dUser != null)
                        newBinder.putLocal("dUser", dUser);

                    // Bit 0x8000000 also stamps the document-level security onto older revisions,
                    // using the service's workspace.
                    if((flags & 0x8000000) > 0) {
                        // Give the older revisions of the document
                        // the same document level security.
                        Workspace ws = m_service.getWorkspace();
                        ws.execute("UfldOldRevisionsSecurity", newBinder);
                    }

                    // get the dIDs of the new revisions, for all except the
                    // metadata of a moved file only the last revision is
                    // updated.
                    //
                    ResultSet rset = m_workspace.createResultSet("QdocName", newBinder);

                    // No revision found for the dDocName is an error rather than a silent no-op.
                    if(rset.isEmpty()) {
                        throw new DataException(null,
                            "csFolderUnableUpdateNoSuitableRevisionFound",
                            new Object[] {
                                item.get("dDocName")
                            });
                    }

                    String value = rset.getStringValueByName("dID");
                    newBinder.putLocal("dID", value);
                    // count stays 1 unless FLD_MOVE runs with ForceSecurityFolderAllDocRevs, bit
                    // 0x10000000 is set, or FLD_EDIT_FILE runs with IsUpdateToAllRevisions. In
                    // those cases it is 0; copy takes count as its second argument, which sets how
                    // many revision rows are processed.
                    int count = 1;
                    String serviceName = m_binder.getLocal("IdcService");

                    if((hasForceSecurityFolderAllDocRevs && serviceName != null && serviceName.equals("FLD_MOVE")) ||
                        ((flags & 0x10000000) != 0) ||
                        (serviceName != null && serviceName.equals("FLD_EDIT_FILE") &&
                        (DataBinderUtils.getBoolean(m_binder, "IsUpdateToAllRevisions", false)))) {
                        count = 0;
                    }

                    DataResultSet dRset = new DataResultSet();
                    dRset.copy(rset, count);
                    dRset.first();
                    while(dRset.isRowPresent()) {
                        localBinder = new DataBinder();
                        // Each revision gets a fresh binder: its own row values first, then every
                        // non-null value collected in newBinder laid over them.
                        localBinder.mergeResultSetRowIntoLocalData(dRset);

                        Iterator i = newBinder.getLocalData().keySet().iterator();
                        while(i.hasNext()) {
                            String key = (String) i.next();
                            if(key != "dID") {
                                String newValue = newBinder.getLocal(key);
                                if(newValue != null) {
                                    localBinder.putLocal(key, newValue);
                                }
                            }
                        }

                        // The environment comes from the saved page-merger binder, so the nested
                        // update runs with the request's environment.
                        localBinder.setEnvironment(oldPageMergerBinder.getEnvironment());
                        m_service.setBinder(localBinder);
                        m_service.getPageMerger().setDataBinder(localBinder);
                        m_service.setCachedObject("DataBinder", localBinder);
                        // The framework's binder points at newBinder for the call and is reset to
                        // the original in finally.
                        m_framework.m_binder = newBinder;
                        Report.trace("frameworkfolders",
                            "UpdateMetaData - Updating doc info for " + localBinder.get("dID"), null);

                        // For FLD_DELETE and FLD_RESTORE, the update runs in a separate dummy
                        // service with the same user instead of the request service.
                        if(serviceName != null
                            && (serviceName.equals("FLD_DELETE")
                            || serviceName.equals("FLD_RESTORE"))) {
                            Service dummyService = FoldersServiceUtils.createDummyService(localBinder, m_workspace);
                            dummyService.setUserData(m_service.getUserData());
                            dummyService.executeServiceSimple("UPDATE_DOCINFO_SUB");
                        } else {
                            m_service.executeServiceSimple("UPDATE_DOCINFO_SUB");
                        }
                        dRset.next();
                    }
                } finally {
                    if(localBinder != null) {
                        // Cleans the temporary files of the last binder used in the loop.
                        localBinder.cleanUpTempFiles();
                    }

                    // Reset the right binder back.
                    //
                    oldBinder.setLocalData(props);
                    m_service.setBinder(oldBinder);
                    m_service.getPageMerger().setDataBinder(oldPageMergerBinder);
                    m_framework.m_binder = oldBinder;
                    m_service.setCachedObject("DataBinder", oldBinder);
                }
            }
        }
    }

    /**
     * Checks the source's size against the target unless bit 0x20 is set. The size is recorded as
     * the source's increment (0 when skipped), and the quota path is rebuilt for the move. The
     * same source object is returned.
     */
    @Override
    public FolderItem moveItemFrom(FolderItem source, FolderItem target, int sourceFlags, int targetFlags)
                throws DataException, ServiceException
    {
        long sizeIncrement = 0;

        if((sourceFlags & 0x20) == 0) {
            sizeIncrement = m_framework.getItemSize(source, sourceFlags);
            m_framework.checkQuota(source, target, sizeIncrement, "move", sourceFlags);
        }

        source.setSizeIncrement(sizeIncrement);
        m_framework.rebuildQuotaPath(source, target, "move", sourceFlags);
        return source;
    }

    /**
     * Renames and reparents the source in place, writes it with updateItem and fixes its path. It
     * then optionally schedules reindexing and propagates the destination's metadata down the
     * moved subtree.
     */
    @Override
    public void moveItemInto(FolderItem source, FolderItem target, int sourceFlags, int targetFlags)
                throws DataException, ServiceException
    {
        Workspace ws = m_workspace;
        boolean isLeafSource = source.m_isLeaf;
        boolean isLeafTarget = target.m_isLeaf;

        FolderItem targetFolder = target;

        // Same destination rule as copyItemInto: an existing folder target receives the item,
        // otherwise its parent does and the target supplies the name.
        if(!target.m_doesExist || isLeafTarget) {
            targetFolder = target.getParent(0);
        }

        String newName = null;
        if(!targetFolder.equals(target)) {
            String varName = isLeafTarget ? "fFileName" : "fFolderName";
            newName = target.get(varName);
            if(newName != null && newName.length() == 0)
                newName = null;
        }

        // Update the file guid and file name.
        if(isLeafSource) {
            String fileGUID = source.get("fFileGUID");
            // The target takes the moved file's GUID.
            target.setFieldValue("fFileGUID", fileGUID);
            if(newName != null) {
                String fileNameFieldName = FoldersUtils.getFileNameFieldName(m_binder, m_service);

                source.setFieldValue("fFileName", newName);
                // A rename is written as fFileName, under the request's file-name field and as the
                // display name later used for the path.
                source.setFieldValue(fileNameFieldName, newName);

                source.setDisplayName(newName);
            }
        } else if(newName != null) {
            source.setFieldValue("fFolderName", newName);
            source.setDisplayName(newName);
        }

        // A missing inhibit value becomes "0", so updateItem writes a defined value.
        if(source.getFieldValue("fInhibitPropagation") == null) {
            source.setFieldValue("fInhibitPropagation", Integer.toString(
                0));
        }

        // Also update the last modified date and user.
        Date date = new Date();
        String strDate = LocaleUtils.formatODBC(date);
        source.setFieldValue("fLastModifiedDate", strDate);
        source.setFieldValue("fLastModifier", m_service.getUserData().m_name);

        // Update the parent
        source.setParent(targetFolder);
        // The parent is changed before updateItem, so the stored row takes the new parent. The
        // path is updated only after that write has run.
        Report.trace("frameworkfolders",
                "Move - Updating " + source.getQualifiedName() +  " to parent " + targetFolder.getQualifiedName(), null);

        // Update the information in the database.
        updateItem(source, sourceFlags);

        // Once the database information has been updated,
        // update the path of the folder item.
        source.setPath(targetFolder.getPath() + "/" + source.m_displayName);

        // If we are moving a subtree of documents/folders then we need to reindex
        if(SharedObjects.getEnvValueAsBoolean("FoldersIndexParentFolderValues", false)) {
            // A file is marked for reindexing directly. A folder instead queues a
            // FLD_REINDEX_FOLDER_CONTENTS scheduled job for its GUID, started as sysadmin.
            if(isLeafSource) {
                // file
                String dDocName = source.get("dDocName");

                    Report.trace("frameworkfolders",
                         "Move - Reindexing document " + dDocName + " due to move of " + source.getQualifiedName(), null);
                FoldersServiceUtils.markDocAsNeedsIndexing(dDocName,ws);
            } else {
                Report.trace("frameworkfolders",
                    "Move - Adding FLD_REINDEX_FOLDER_CONTENTS scheduled job  due to move of " + source.getQualifiedName(), null);
                DataBinder binder = new DataBinder();
                binder.putLocal("dSjInitUser", "sysadmin");
                binder.putLocal("dSjCategory", "Folders");
                binder.putLocal("dSjDescription", "Reindexing all files under a folder.");
                binder.putLocal("dSjQueueType", "S");
                binder.putLocal("dSjType", "I");
                binder.putLocal("sjCommand", "FLD_REINDEX_FOLDER_CONTENTS");
                binder.putLocal("fFolderGUID", source.get("fFolderGUID"));
                ScheduledJobManager.getStorage(ws).addTask(binder, ws, m_service);
            }
        }

        // Needs to propagate the metadata to the items recursively
        boolean autoPropagate = DataBinderUtils.getBoolean(m_binder, "autoPropagate", false);
        // Propagation never runs for a move into the trash folder.
        if(autoPropagate && !TrashFolderUtils.isTrashFolder(targetFolder)) {
            Report.trace("frameworkfolders",
                    "Move - Propagating metadata to and below " + source.getQualifiedName() +  " due to its move to " + targetFolder.getQualifiedName(), null);

        	m_binder.putLocal("isForceRecursive", "1");

            // Bits 0x80000 and 0x800000 are added only to this method's copy of the flags, for the
            // propagation calls below.
            sourceFlags |= 0x80000;
            sourceFlags |= 0x800000;

            // pushing the request values as override values onto the target folder
            targetFolder.pushOverrideFieldValues(m_binder);

			// Copies of the shared sets, taken so the sets can be restored once propagation is
			// done, since they are replaced for its duration.
			Set<String> inheritMetadataFieldNames = new HashSet<String>();
            Set<String> inheritFoldersSecurityFieldNames = new HashSet<String>();

            inheritMetadataFieldNames.addAll(BaseFolders.m_inheritMetadataFieldNames);
            inheritFoldersSecurityFieldNames.addAll(BaseFolders.m_inheritFoldersSecurityFieldNames);

            // Example: if the destination folder has a non-empty value for xA but none for xB,
            // only xA stays in the shared metadata set during this propagation.
            try {
                BaseFolders.m_inheritMetadataFieldNames = getFieldNamesForPropagation(targetFolder, inheritMetadataFieldNames); // these are the list of fields that are prefilled
                boolean fldAutoPropagateForceSecurity = DataBinderUtils.getBoolean(m_binder, "FldAutoPropagateForceSecurity", false);
                // With FldAutoPropagateForceSecurity, every security-backed metadata field is
                // propagated and the folder security set is left as it is. Otherwise the security set
                // is also cut down to fields the destination has set.
                if(fldAutoPropagateForceSecurity) {
                    Set<String> metadataSecurityFields = new HashSet<String>(FoldersSecurityUtils.getDocumentToFolderSecurityFieldMap().keySet());
                    metadataSecurityFields.remove("dDocAuthor");
                    BaseFolders.m_inheritMetadataFieldNames.addAll(metadataSecurityFields);
                } else {
                    BaseFolders.m_inheritFoldersSecurityFieldNames = getFieldNamesForPropagation(targetFolder, inheritFoldersSecurityFieldNames);
                }

                // The moved item gets the values first, through its own implementors. A folder then
                // propagates through the framework to its descendants.
                source.m_implementors.m_operations.propagateFolderMetadataToItem(source, sourceFlags);

                // if it a folder then need to propagate to all the children
                if(!isLeafSource) {
                    m_framework.propagateMetadata(source, sourceFlags);
                }

            } finally {
                // Puts back the sets saved before propagation.
                BaseFolders.m_inheritMetadataFieldNames = inheritMetadataFieldNames;
                BaseFolders.m_inheritFoldersSecurityFieldNames = inheritFoldersSecurityFieldNames;
            }
        }
    }

    /**
     * Returns a new set holding the names whose value on the target folder is non-null and
     * non-empty. The input set is not changed.
     */
    private Set<String> getFieldNamesForPropagation(FolderItem targetFolder, Set<String> inheritFieldNames) {
        Set<String> fieldsToPropagate = new HashSet<String>();
        for(Iterator<String> fieldsIterator = inheritFieldNames.iterator(); fieldsIterator.hasNext();) {
            String fieldName = fieldsIterator.next();
            if(null != targetFolder.get(fieldName) && !targetFolder.get(fieldName).isEmpty()) {
                fieldsToPropagate.add(fieldName);
            }
        }
        return fieldsToPropagate;

    }
    @Override
    public void propagateFolderMetadataFrom(FolderItem parent, int flags)
                throws DataException, ServiceException
    {
        // taken care of in propagateMetadata, which deals with each folderitem in the dataset
        // being fetched, so this is a no-op.
    }

    /**
     * Applies the inheritance through the framework, then stores the child with the framework's
     * update. The order matters, because update writes the values that applyInhibitPropagation
     * pushed.
     */
    @Override
    public void propagateFolderMetadataToItem(FolderItem child, int flags)
                throws DataException, ServiceException
    {
        // sets the fieldvalues for inheritance as per (user specified) params, and any inherit params from ancestors
        // the inherit params from parent has override in case of conflict
        m_framework.applyInhibitPropagation(child, flags);

        m_framework.update(child, flags);
    }

    /**
     * Merges a source onto a same-named target. After type, application, shortcut and permission
     * checks, folders are handled child by child and files replace the target. Bit 0x20000000
     * chooses move instead of copy throughout.
     */
    @Override
    public void overrideItem(FolderItem source, FolderItem target, int flags)
                throws DataException, ServiceException {
        if(source.m_type != target.m_type) {
            String message = LocaleUtils.encodeMessage("!wwFldInvalidOverrideType",
                    null, target.m_displayName);
            m_service.createServiceException(null, message);
        }

        if(!source.get("fApplication").equalsIgnoreCase(target.get("fApplication"))) {
            String message = LocaleUtils.encodeMessage("!wwFldInvalidOverrideApplication",
                    null, target.m_displayName);
            m_service.createServiceException(null, message);
        }

        // A soft source folder cannot override an owner folder; an owner source over a soft target
        // passes this check.
        if (!source.m_isLeaf && !target.m_isLeaf && source.isShortcut() && !target.isShortcut()) {
            String message = LocaleUtils.encodeMessage("!wwFldInvalidOverrideOwnerLinkWithSoftLink",
                    null, target.m_displayName);
            m_service.createServiceException(null, message);
        }

        if(!target.hasOverridePermissions(flags)) {
            String message = LocaleUtils.encodeMessage("!wwFldInvalidOverridePermissions",
                    null, target.m_displayName);
            m_service.createServiceException(null, message);
        }

        // The result is unused; the code below relies on target.m_parent.
        target.getParent(flags);

        Report.trace("frameworkfolders",
                "OverrideItem - Overriding " + source.getQualifiedName() +  " onto " + target.getQualifiedName(), null);

        switch(source.m_type) {
        case 1: {
            List<FolderItem> children = source.retrieveChildren(flags);
            for(int childNo = 0; childNo < children.size(); childNo++) {
                Report.trace("frameworkfolders",
                        "OverrideItem - Processing children for " + source.getQualifiedName(), null);
                FolderItem child = children.get(childNo);
                // Children with no same-named counterpart are moved or copied into the target;
                // same-named ones are overridden recursively.
                FolderItem targetChild = target.retrieveChild(child.m_displayName, flags);
                if(targetChild == null) {
                    if((flags & 0x20000000) != 0) {
                        m_framework.move(child, target, flags, flags);
                    } else {
                        m_framework.copy(child, target, flags, flags);
                    }
                } else {
                    overrideItem(child, targetChild, flags);
                }
            }
            // The folder-level step runs only if no framework operation has failed so far.
            if(m_framework.m_numFailedOperations == 0) {
                // When both are shortcuts, the target is deleted and the source is placed in the
                // target's parent instead.
                if(source.isShortcut() && target.isShortcut()) {
                    // replace target parent with source
                    Report.trace("frameworkfolders",
                                "OverrideItem - Replacing " + target.getQualifiedName() +  " with " + source.getQualifiedName(), null);
                    m_framework.delete(target, flags);
                    if((flags & 0x20000000) != 0) {
                        target.m_parent.m_implementors.m_operations.moveItemInto(
                            source, target.m_parent, flags, flags);
                    } else {
                        target.m_parent.m_implementors.m_operations.copyItemInto(
                            source, target.m_parent, flags, flags);
                    }
                } else {
                    // copy the metadata/security details from source to target
                    // can re-use the update item as it uses the parent-child
                    Report.trace("frameworkfolders",
                                "OverrideItem - Updating " + target.getQualifiedName() +  " item's security and metadata with " + source.getQualifiedName(), null);
                    // fIsLibrary and fLibraryType are removed from the source during the update,
                    // so the target keeps its own library settings. They are put back afterwards.
                    String sourceIsLibrary = source.getFieldValue("fIsLibrary");
                    if (sourceIsLibrary != null) {
                        source.removeFieldValue("fIsLibrary");
                    }
                    String sourceLibraryType = source.getFieldValue("fLibraryType");
                    if (sourceLibraryType != null) {
                        source.removeFieldValue("fLibraryType");
                    }
                    target.pushOverrideFieldValues(source);
					this.m_framework.update(target, 0);
                    if (sourceIsLibrary != null) {
                        source.setFieldValue("fIsLibrary", sourceIsLibrary);
                    }
                    if (sourceLibraryType != null) {
                        source.setFieldValue("fLibraryType", sourceLibraryType);
                    }

                    // On a move, the emptied source is put back under its original parent, if one
                    // is known, before it is deleted.
                    if((flags & 0x20000000) != 0) {
                            // the source folder is empty
                            // move the non-conflicting objects has succeeded, delete the source now.
                            if(source.m_originalParent != null) {
                                source.setParent(source.m_originalParent);
                            }
                            m_framework.delete(source, flags);
                    }
                }
            }
            break;
        }
        case 2: {
            // need to delete the target
            this.m_framework.delete(target, flags);
            if((flags & 0x20000000) != 0) {
                // extract the parent for the current parent of source
                FolderItem sourceCurrentParent = source.getParent(0);
                // The source parent's library type, or an empty string, goes into the request as
                // fSourceLibraryType before the move's metadata update.
                String sourceLibraryType = sourceCurrentParent.getFieldValue("fLibraryType");

                if (sourceLibraryType == null) {
                    sourceLibraryType = "";
                }
                m_binder.putLocal("fSourceLibraryType", sourceLibraryType);

                this.m_framework.updateMetadataForCopyMove(target.m_parent, source, true);

                // now we need to move the source to targetParent
                target.m_parent.m_implementors.m_operations.moveItemInto(source,
                    target.m_parent, flags, flags);
            } else {
                target.m_parent.m_implementors.m_operations.copyItemInto(
                    source, target.m_parent, flags, flags);
            }
            break;
        }
        }

    }

    /**
     * Returns 1 for a name conflict and 0 otherwise. Items directly under a parent whose id starts
     * with FLD_TRASH: always get 0.
     */
    @Override
    public int validateItem(FolderItem item, int flags)
                throws DataException, ServiceException {
        ResultSet rset = null;
        int errorCode = 0;

        // Subordinate components are not allowed for only
        // the supported set of documents.
        //
        m_framework.validateDocumentClass(item, flags);

        FolderItem parent = item.getParent(flags); // requires there to be no cyclic path above children
        // items under the trash folder are not checked for name conflicts
        if(parent != null && parent.m_id.startsWith("FLD_TRASH:")) {
            Report.trace("frameworkfolders",
                         "validateItem received errorCode " + errorCode +
                         " for " + item.getQualifiedName(), null);
            return errorCode;
        }


        switch(item.m_type) {
        case 1: {
            // Check if a folder with the same name already exists
            //
            DataBinder binder = new DataBinder();
            binder.putLocal("fParentGUID", item.m_parentId);
            binder.putLocal("fFolderName", item.m_displayName);

            // Case-insensitive matching is the default.
            String query = SharedObjects.getEnvValueAsBoolean("FldEnforceCaseInsensitiveNameUniqueness", true)
                           ? "QfldChildFolderByNameIgnoreCase" : "QfldChildFolderByName";

            rset = m_workspace.createResultSet(query, binder);

            if(rset != null && rset.first()) {
                // With bit 0x40000000, a match on the item's own GUID is ignored, so a folder
                // never conflicts with itself.
                if((flags & 0x40000000) != 0) {
                    String existingFolderGUID = rset.getStringValueByName("fFolderGUID");
                    if(!existingFolderGUID.equalsIgnoreCase(item.m_id)) {
                        errorCode = 1;
                    }
                } else {
                    errorCode = 1;
                }
            }
            // By default folders and files share names: a folder also conflicts with a file of the
            // same name under the same parent, and the file case below checks folders the same
            // way.
            if(SharedObjects.getEnvValueAsBoolean("FldEnforceFolderFileNameUniqueness", true)) {
                if(errorCode != 1) {
                    boolean existsFile = FoldersUtils.existsFile(item.m_parentId, item.m_displayName, m_workspace, flags, item.m_id);
                    if(existsFile) {
                        errorCode = 1;
                    }
                }
            }

            break;
        }
        case 2: {
            // Check if a file with the same name already exists
            //
            if(m_service.isConditionVarTrue("isRevisionRestore")) {
                flags = flags | 0x40000000;
            }

            boolean existsFile = FoldersUtils.existsFile(item.m_parentId, item.m_displayName, m_workspace, flags, item.m_id);
            if(existsFile) {
                errorCode = 1;
            }
            if(SharedObjects.getEnvValueAsBoolean("FldEnforceFolderFileNameUniqueness", true)) {
                if(errorCode != 1) {
                    DataBinder binder = new DataBinder();
                    binder.putLocal("fParentGUID", item.m_parentId);
                    binder.putLocal("fFolderName", item.m_displayName);

                    String query = SharedObjects.getEnvValueAsBoolean("FldEnforceCaseInsensitiveNameUniqueness", true)
                                   ? "QfldChildFolderByNameIgnoreCase" : "QfldChildFolderByName";

                    rset = m_workspace.createResultSet(query, binder);
                    if(rset != null && rset.first()) {
                        errorCode = 1;
                    }
                }
            }
            break;
        }
        }

        Report.trace("frameworkfolders",
                     "validateItem received errorCode " + errorCode +
                     " for " + item.getQualifiedName(), null);

        return errorCode;
    }

    /**
    * applyConflictResolution
    *
    * Given the conflicting item, ensure that conflict resolution is applied to that item
    *
    * @throws DataException
    * @throws ServiceException
    *
    */
    @Override
    public int applyConflictResolution(FolderItem item, int flags) throws DataException, ServiceException{
        // Flag bits are tested in a fixed order, so the first set bit wins. For example, flags
        // with both 0x40 and 0x10000000 take the revise path and return 6. Bit 0x80 returns 5
        // before any other check, and so does a value with none of the tested bits.
        if((flags & 0x80) != 0) {
            return 5;
        }

        if((flags & 0x4000000) != 0) {
            Report.trace("frameworkfolders",
                         "Resolving the name " +  item.getQualifiedName() + " as it already exists." , null);
            // The item's name is changed in place, and 1 is returned.
            item.resolveName(m_workspace, m_binder, m_service);
            return 1;
        } else if((flags & 0x40) != 0) {
            FolderItem parent = item.getParent(flags);
            String parentPath = parent.getPath();

            // The conflicting item is looked up by path, built from the parent's path and the
            // item's display name.
            FolderItem conflictItem = m_framework.retrieveItemFromIdentifier(
                            "path:" + parentPath + "/" + item.m_displayName,
                            flags);
            Report.trace("frameworkfolders",
            "Revising the name " +  item.getQualifiedName() + " as it already exists." , null);
            // Revising needs both items to be type 2 and neither to be a shortcut.
            if(item.m_type != 2
               || conflictItem.m_type != 2
               || item.isShortcut() || conflictItem.isShortcut()) {
                String message = LocaleUtils.encodeMessage("!wwFldInvalidReviseType",
                                                       null, conflictItem.m_displayName);
                m_service.createServiceException(null, message);
            }
            return 6;
        } else if((flags & 0x8000000) != 0) {
            FolderItem parent = item.getParent(flags);
            String parentPath = parent.getPath();

            FolderItem conflictItem = m_framework.retrieveItemFromIdentifier(
                            "path:" + parentPath + "/" + item.m_displayName,
                            flags);
            Report.trace("frameworkfolders",
                    "Overriding " +  item.getQualifiedName() + " on to " + conflictItem.getQualifiedName(), null);
            // The override is done right away, and 3 is returned.
            m_framework.overrideItem(item, conflictItem, flags);

            return 3;
        } else if((flags & 0x10000000) != 0) {
            Report.trace("frameworkfolders",
                    "Skipping operation on " +  item.getQualifiedName() + " as it already exists.", null);
            return 2;
        } else {
            return 5;
        }
    }

  /**
   * Ignores its argument and always returns the same constant string.
   */
  public static Object
  idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175050 $";
  }

}
