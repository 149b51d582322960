/*
 * Moves each user's personal profile topics (the .hda files in that user's profile directory)
 * between the server and a task data set. retrieveSectionItems lists every user name as a section
 * item. doExport loads each topic through a UserProfileEditor and stores it in taskData. It stores
 * a binder per topic, a TopicSet binder that lists them, and a binder per custom list template,
 * each under a key built from section, item and topic name. doImport rebuilds the same keys and
 * writes each binder into the directory that cmuMakeUserProfileDirectoryName computes, so both
 * sides must build keys identically.
 */
package cmu.sections;

import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.shared.SharedObjects;
import zendatra.shared.TopicInfo;
import zendatra.shared.UserData;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public class PNESections implements CmuSectionInterface
{
    public void calculateDependencies(String section, String item,
        Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
        throws ServiceException
    {
        // No-op.
    }

    /**
     * This method should return all the items for the specified section. If
     * there are no items for a section, return null.
     */
    public DataResultSet retrieveSectionItems(String section, Workspace ws,
        ExecutionContext ctx) throws ServiceException
    {
        // Will be used to return the list of section items
        DataResultSet        drset = new DataResultSet();
        // The user names come from the "user" workspace, not from the ws argument, whatever
        // workspace the caller passes in.
        try {
            ResultSet rset =
                WorkspaceUtils.getWorkspace("user").createResultSet("QallUserNames", null);
            // Copying turns the query's ResultSet into the DataResultSet type this method returns.
            drset.copy(rset);
            return drset;
        } catch (DataException d) {
            // Database failures are wrapped so callers only have to handle ServiceException.
            throw new ServiceException(d);
        }

    }

    /**
     * This method should do any processing or validation for a section's items.
     * This includes extracting the necessary data from the task data set and
     * validating its existence. If there are no items for a section, simply
     * return true
     */
    public boolean doPreAction(String type, String section,
        DataResultSet items, Workspace ws, CmuTaskActionData taskData,
        ExecutionContext ctx)
    {
        // Users need no validation before an action, so every item proceeds.
        return true;
    }

    /**
     * This should do any post-action required by a section. As example of
     * post-action processing include clearing the cache. A successSet is
     * passed here that specifies the items that were successfully added,
     * deleted, imported, or exported. If the Section module does a one-time
     * action upon the section, then check for successSet.isEmpty in which
     * case nothing has been succeeded.
     */
    public boolean doPostAction(String type, String section,
        DataResultSet successSet, Workspace ws, CmuTaskActionData taskData,
        ExecutionContext ctx)
    {
        // No cache or follow-up work is needed after an action; success is always reported.
        return true;
    }

    /**
     * Implement this method if the Section supports imports. Returns false if
     * import fails.
     */
    public boolean doImport(String section, String item, Workspace ws,
        CmuTaskActionData taskData, ExecutionContext ctx)
    {
        // This is the top-level key for a user, the same key doExport stores the TopicSet binder
        // under; for section "pne" and item "user1" it is "pne_user1" before encoding.
        String safeItemName = section + "_" + item;
        // Encoding with '#' and false matches doExport exactly; any difference would make the
        // binder lookups miss.
        safeItemName = CmuTaskActionData.cmuEncodeUrlStyle(safeItemName, '#',
                                                           false);
        DataBinder binder = taskData.getResultBinder(safeItemName);
        // See if this user was listed as an item in the topic.
        DataResultSet topicSet = null;
        if (binder != null) {
            // The TopicSet written by doExport names the topics exported for this user.
            topicSet = (DataResultSet)binder.getResultSet("TopicSet");
        }
        // If not, use the standard list of PNEs.
        if (topicSet == null) {
            // When there is no binder or no TopicSet, the shared CmuPneTopicSet table supplies the
            // topic names to look for.
            topicSet = SharedObjects.getTable("CmuPneTopicSet");
        }
        // The directory is computed once and every topic file of this user is written into it.
        String targetDir = cmuMakeUserProfileDirectoryName(item, taskData);
        // Only the first column of each topic row is read, so the topic set's column name does not
        // matter.
        for (topicSet.first(); topicSet.isRowPresent(); topicSet.next()) {
            String topicName = topicSet.getStringValue(0);
            safeItemName = section + "_" + item + "_" + topicName;
            safeItemName = CmuTaskActionData.cmuEncodeUrlStyle(safeItemName,
                                                               '#', false);
            // A listed topic with no binder in the task data is skipped rather than failing the
            // import.
            binder = taskData.getResultBinder(safeItemName);
            if (binder == null) {
                continue;
            }
            try {
                FileUtils.checkOrCreateDirectory(targetDir, 2);
                // The resolved file must lie inside targetDir; a topic name that resolves outside
                // it, such as one containing "..", fails the item instead of being written.
                if (!isFileInDirectory(targetDir, topicName + ".hda")) {
                    throw new ServiceException(LocaleUtils.encodeMessage(
                        "csCmuErrorImportingItem", null, item));
                }
                ResourceUtils.serializeDataBinder(targetDir, topicName +
                                                  ".hda", binder, true, false);
            } catch (ServiceException s) {
                // Any failure logs the item error and ends the whole import for this user; topic
                // files written before it are left in place.
                taskData.error(s,LocaleUtils.encodeMessage(
                    "csCmuErrorImportingItem", null, item));
                return false;
            }
            // If we are importing a pne_portal, we also want to make sure we've
            // imported the custom list templates that may have been used.
            if (topicName.equals("pne_portal")) {
                // The pne_portal topic lists the custom list templates it uses; doExport stored
                // each one under section_item_customlisttemplates/<id>.
                DataResultSet templateSet =
                    (DataResultSet)binder.getResultSet("CustomListTemplates");
                if (templateSet != null) {
                    templateSet.first();
                    while (templateSet.isRowPresent()) {
                        // Template ids are lowercased here and in doExport, so the keys and file
                        // names match whatever case the id is stored in.
                        String templateId = ResultSetUtils.getValue(templateSet,
                                "customListTemplateId").toLowerCase();
                        String templateTopicName = "customlisttemplates/" +
                            templateId;
                        String bundleName = section + "_" + item + "_" +
                            templateTopicName;
                        bundleName = CmuTaskActionData.cmuEncodeUrlStyle(
                            bundleName, '#', false);
                        DataBinder templateBinder = 
                            taskData.getResultBinder(bundleName);
                        if (templateBinder == null) {
                            templateSet.next();
                            continue;
                        }
                        try {
                            // targetDir already ends with a slash, so this gives the user
                            // directory plus "customlisttemplates/".
                            String templateDir = targetDir +
                                "customlisttemplates/";
                            FileUtils.checkOrCreateDirectory(templateDir,
                                    2);
                            // This is the same containment check as for topics, applied to the
                            // template file.
                            if (!isFileInDirectory(templateDir,
                                    templateId + ".hda")) {
                                throw new ServiceException(
                                    LocaleUtils.encodeMessage(
                                        "csCmuErrorImportingItem", null, item));
                            }
                            ResourceUtils.serializeDataBinder(templateDir,
                                templateId + ".hda", templateBinder,
                                true, false);
                        } catch (ServiceException s) {
                            // A template failure aborts the user's import the same way a topic
                            // failure does.
                            taskData.error(s,
                                LocaleUtils.encodeMessage(
                                    "csCmuErrorImportingItem", null, item));
                            return false;
                        }
                        // The cursor advances after a successful write or a skipped template,
                        // because every failure path returns.
                        templateSet.next();
                    }
                 }
             }
        }
        // Also returns true when the topic set was empty or every topic binder was missing.
        return true;
    }

    /**
     * Implement this method if the Section supports exports. Returns false if
     * export fails.
     */
    public boolean doExport(String section, String item, Workspace ws,
        CmuTaskActionData taskData, ExecutionContext ctx)
    {
        boolean isSuccess = true;
        try {
            // Get the user and its profile info
            String escItem = StringUtils.encodeLiteralStringEscapeSequence(item);
            UserData userData = UserStorage.retrieveUserDatabaseProfileData(
                    escItem, ws, ctx);
            // A user without a database profile is reported as missing rather than as an export
            // error.
            if (userData == null) {
                taskData.error(null, LocaleUtils.encodeMessage(
                    "csCmuExportItemMissing", null, item));
                return false;
            }
            UserProfileManager manager = new UserProfileManager(userData, null,
                null);
            manager.init();
            UserProfileEditor upEditor = manager.getProfileEditor();
            // Export the list of profile topics found in the profile directory.
            DataResultSet topicSet = new DataResultSet(new String []
                {"topicName"});
            // pne_portal is loaded to find the profile directory; every .hda file found there is
            // then treated as a topic.
            TopicInfo portalTopic = upEditor.loadTopicInfo("pne_portal");
            String[] fileList =
                FileUtils.getMatchingFileNames(portalTopic.m_directory, "*");
            for (int i=0; i< fileList.length; i++)
            {
                String fileName = fileList[i];
                // The suffix is cut to get the topic name, e.g. "pne_portal.hda" gives
                // "pne_portal".
                if ( fileName.endsWith(".hda"))
                {
                    String topicName = fileName.substring(0,
                       (fileName.length() - ".hda".length()));
                    TopicInfo topicInfo = upEditor.loadTopicInfo(topicName);
                    Vector v = new Vector();
                    v.addElement(topicName);
                    topicSet.addRow(v);
                    String safeItemName = section + "_" + item + "_" +
                        topicName;
                    safeItemName = CmuTaskActionData.cmuEncodeUrlStyle(
                        safeItemName, '#', false);
                    // Each topic binder goes under section_item_topic, which doImport looks up for
                    // each TopicSet row.
                    taskData.addResultBinder(safeItemName, topicInfo.m_data);
                }
            }
            // Add a binder with the list of topics.
            DataBinder binder = new DataBinder();
            binder.addResultSet("TopicSet", topicSet);
            String safeItemName = section + "_" + item;
            safeItemName = CmuTaskActionData.cmuEncodeUrlStyle(
                safeItemName, '#', false);
            // The TopicSet binder under section_item tells doImport which topic binders to expect.
            taskData.addResultBinder(safeItemName, binder);
            // Export any custom list templates we may need.
            TopicInfo topicInfo = upEditor.loadTopicInfo("pne_portal");
            // The template list is read from pne_portal's CustomListTemplates table, and each
            // template topic is exported under a key that doImport rebuilds from that same table.
            DataResultSet templateSet =
                (DataResultSet)topicInfo.m_data.getResultSet("CustomListTemplates");
            if (templateSet != null) {
                for (templateSet.first(); templateSet.isRowPresent();
                    templateSet.next()) {
                    String templateId = ResultSetUtils.getValue(templateSet,
                        "customListTemplateId").toLowerCase();
                    String templateTopicName = "customlisttemplates/" +
                        templateId;
                    TopicInfo templateTopic =
                        upEditor.loadTopicInfo(templateTopicName);
                    safeItemName = section + "_" + item + "_" +
                        templateTopicName;
                    safeItemName = CmuTaskActionData.cmuEncodeUrlStyle(
                        safeItemName, '#', false);
                    taskData.addResultBinder(safeItemName,
                        templateTopic.m_data);
                }
            }
        } catch (Exception e) {
            // Any exception marks the item failed; binders already added to taskData before the
            // failure stay there.
            taskData.error(e,LocaleUtils.encodeMessage(
                "csCmuErrorExportingItem", null, item));
            isSuccess = false;
        }

        return isSuccess;
    }
    /**
     * Mimic the user profile manager to get the directory we want.
     *
     */
    public String cmuMakeUserProfileDirectoryName(String name,
        CmuTaskActionData taskData)
    {
        // Null or empty names have no directory, and null is returned for them.
        if (name == null || name.length() == 0) {
            return null;
        }
        String subDir = null;
        name = CmuTaskActionData.cmuEncodeUrlStyle(name, '#', false);
        // The first two characters of the encoded name form a bucket directory, and a
        // one-character name is padded with "z". For example, "ab" gives "ab/ab/" and "a" gives
        // "az/a/".
        if (name.length() > 1) {
            subDir = name.substring(0,2);
        } else {
            subDir = name.charAt(0) + "z";
        }
        subDir = CmuTaskActionData.cmuMakeSafeDirectoryForNtfs(subDir);
        name = CmuTaskActionData.cmuMakeSafeDirectoryForNtfs(name);

        // The whole relative path is lowercased, so "Admin" maps to "ad/admin/". The trailing
        // slash lets callers append file names directly.
        String lowerPath = subDir + "/" + name + "/";
        String result = DirectoryLocator.getUserProfilesDir() +
            lowerPath.toLowerCase();
        return result;
    }

    /**
     * Both paths are resolved canonically, so ".." segments and symbolic links are followed. The
     * file is accepted only if it lies strictly below dir, and an IOException while resolving
     * counts as outside.
     */
    private static boolean isFileInDirectory(String dir, String fileName)
    {
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            return target.getPath().startsWith(
                base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns a fixed descriptive string and ignores its argument.
     */
    public static Object idcVersionInfo(Object obj)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 170745 $";
    }
}
