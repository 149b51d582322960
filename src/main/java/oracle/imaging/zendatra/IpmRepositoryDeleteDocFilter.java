/*
 * Handles document deletion in two steps that share state through the ExecutionContext. At the
 * "docHandlerDeleteRenditions" hook, deleting an application-group document collects the ids of
 * its annotations and supporting content and caches them under IPM_SUB_DOCS. Deleting an
 * annotation or supporting-content document instead removes its own association row. At the later
 * "notifySubjects" hook, every cached id is deleted, so child documents are removed only when both
 * hooks run in that order on the same context. Every path returns CONTINUE, so the filter never
 * halts the service.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class IpmRepositoryDeleteDocFilter extends Filter implements IpmRepositoryConstants {
    /**
     * Cache key written by checkForDelete and read by deleteSubDocuments; it is the only link
     * between the two steps.
     */
    private static final String IPM_SUB_DOCS = "IpmSubDocuments";

    public int doFilter(Workspace ws, DataBinder dataBinder,
                    ExecutionContext cxt) throws DataException, ServiceException {
        // Runs before the parameter check, because the dispatch and the helpers read the inherited
        // fields parameter, dataBinder, workspace, context and service rather than these
        // arguments.
        init(ws, dataBinder, cxt);
        if (parameter == null) {
            return CONTINUE;
        }
        if (parameter.equals("docHandlerDeleteRenditions")) {
            return checkForDelete();
        } else
        if (parameter.equals("notifySubjects")) {
            return deleteSubDocuments();
        }
        // An unrecognised hook is only traced and the service goes on.
        IpmRepositoryUtils.trace("IpmRepositoryDeleteDocFilter called with unknown parameter " + 
                                 parameter);
        return CONTINUE;
    }
    
    /*
     * if document deleted is an application document, get associated annotations and supporting
     *  content ids and store in context, so they can also be deleted
     * if document deleted is an annotation, delete it from associated content table if not an
     *  update annotation
     * if document deleted is supporting content, delete it from associated content table
     */
    private int checkForDelete() throws DataException,
        ServiceException {
    
        String securityGroup = dataBinder.get(D_SEC_GRP);
        // The branches are tested in this order, so a group matching the application prefix is
        // never handled as an annotation or supporting-content group.
        if (securityGroup.startsWith(Config.applicationSecurityGroupPrefix())) {
            IpmRepositoryUtils.traceVerbose("filter " + parameter);
            // For example, deleting dID 123 runs QipmAnnotations and then QipmSupContent with
            // ipmParentId=123 and gathers the ipmChildId of every row returned.
            List<String> ids = getSubDocuments(dataBinder.get(D_ID), workspace);
            // Nothing is cached for a document with no children, so deleteSubDocuments finds null
            // and deletes nothing.
            if (ids.size() > 0) {
                IpmRepositoryUtils.traceVerbose(" adding " + ids.size() + " document(s) to context");
                context.setCachedObject(IPM_SUB_DOCS, ids);
            }
        }
        else
        if (securityGroup.equals(Config.annotationSecurityGroup())) {
            IpmRepositoryUtils.traceVerbose("filter " + parameter);
            // do not delete reference on an update annotation delete
            if (!service.isConditionVarTrue("IsUpdateAnnotation")) {
                deleteAssociatedContentRow(dataBinder.get(D_ID), "DipmAnnotations", workspace);
            }
            else {
                IpmRepositoryUtils.traceVerbose("  do nothing, a result of update annotation");
            }            
        } else
        if (securityGroup.equals(Config.supportingContentSecurityGroup())) {
            IpmRepositoryUtils.traceVerbose("filter " + parameter);
            deleteAssociatedContentRow(dataBinder.get(D_ID), "DipmSupContent", workspace);
        }
        return CONTINUE;
    } 

    private static List<String> getSubDocuments(String parentId, 
                                                Workspace ws) throws DataException,
        ServiceException {
        List<String> ids = new ArrayList<String>();
        // A null or blank parent id yields an empty list without running either query.
        if ((parentId != null) && (parentId.trim().length() > 0)) {
            Properties props = new Properties();
            props.setProperty("ipmParentId", parentId);
            // Annotation ids come first, then supporting-content ids; duplicates are not removed.
            ids.addAll(getAssociatedContentIds("QipmAnnotations", props, ws));
            ids.addAll(getAssociatedContentIds("QipmSupContent", props, ws));
            
        }
    	
        return ids;
    }
    
    private static List<String> getAssociatedContentIds(String queryName, 
                                                        Properties props,
                                                        Workspace ws) throws DataException,
        ServiceException {
        List<String> ids = new ArrayList<String>();
        ResultSet associatedContent = ws.createResultSet(queryName, new PropParameters(props));
        // A null or empty result set gives an empty list.
        if ((associatedContent != null) && (!associatedContent.isEmpty())) {
            if (associatedContent.first()) {
                while (associatedContent.isRowPresent()) {
                    String childId = associatedContent.getStringValueByName("ipmChildId");
                    // Null or empty child ids are skipped rather than added.
                    if ((childId != null) && (childId.length() > 0)) {
                        ids.add(childId);
                    }
                    // The loop advances row by row until isRowPresent reports no current row.
                    associatedContent.next();
                }
            }
        }
        return ids;
        
    }
    
    /**
     * Removes the association row whose ipmChildId is the deleted document's own dID, using the
     * delete query named by the caller.
     */
    private static void deleteAssociatedContentRow(String dID, 
                                                   String queryName,
                                                   Workspace ws) throws DataException,
        ServiceException {
        // A null or blank dID is skipped without a query or trace.
        if ((dID != null) && (dID.trim().length() > 0)) {
            IpmRepositoryUtils.traceVerbose(" deleting associated content row for " + dID + 
                                            " with " + queryName);
            Properties props = new Properties();
            props.setProperty("ipmChildId", dID);
            ws.execute(queryName, new PropParameters(props));
        }
    }
    
    /*
     * delete subdocs stored in the context if they exist
     */
    private int deleteSubDocuments() throws DataException, ServiceException {
         IpmRepositoryUtils.trace("filter " + parameter);
        List<String> ids = null;
        Object obj = null;
        // Holds the list cached by checkForDelete in this same context, or null if that step
        // cached nothing.
        obj = context.getCachedObject(IPM_SUB_DOCS);
        if (obj != null) {
             // The cast is unchecked and relies on checkForDelete being the only writer of this
             // key.
             ids = (List<String>)obj;
            IpmRepositoryUtils.traceVerbose(" retrieved " + ids.size() + 
                                            " document(s) from context");
        }
        if (ids != null) {
            for (String id : ids) {
                // Each id is deleted in turn; if a deletion throws, the loop ends and the
                // remaining ids are not deleted.
                IpmRepositoryUtils.deleteDocument(id, workspace);
            }
        }
        return CONTINUE;
    }
    
    /**
     * Returns a fixed string literal, not IDC_VERSION_INFO, and ignores its argument.
     */
    public static  Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
    } 
}
