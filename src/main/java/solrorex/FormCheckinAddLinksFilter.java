/*
 * Turns the foiaLinkedItems value of a check-in binder into related-content links for the
 * checked-in item. The value holds groups separated by "##", each of the form name:parent:ids.
 * Each group's name is resolved to a link type ID, and each comma-separated ID gets its own
 * ADD_RELATED_CONTENT service call carrying the binder's dID.
 */
package solrorex;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.FilterImplementor;

import relatedcontent.RelatedTypeUtils;

public class FormCheckinAddLinksFilter implements FilterImplementor
{

    public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
    {
        String foiaLinkedItems = binder.getLocal("foiaLinkedItems");
        if (foiaLinkedItems == null || foiaLinkedItems.length() == 0)
            return 0;
   
        // Example: "Type:1:A, B##" gives the one group "Type:1:A, B", because split drops trailing
        // empty strings; a leading or doubled separator leaves an empty group, which the check
        // below skips.
        String[] linkGroups = foiaLinkedItems.split("##");
        
        for (String linkGroup : linkGroups) 
        {
                           
            if (linkGroup.length() == 0)
                continue;

            // Each group needs at least three colon-separated fields, or link[2] throws
            // ArrayIndexOutOfBoundsException; a colon inside a field shifts the later entries.
            String[] link = linkGroup.split(":");
            //Entry 0 = link name
            
            DataResultSet typeInfo = RelatedTypeUtils.getTypeInfoByName(ws, link[0], 
                                                                        false);
            String linkTypeID = typeInfo.getStringValueByName("dLinkTypeID");
            //Entry 2 = comma separated link IDs
            String[] linkIDs = link[2].split(",");
            for (String linkID : linkIDs) {
                // A fresh binder per ID keeps one call's values out of the next; "Type:1:A, B"
                // yields two calls with addLinkID "A" and "B" after trimming.
                DataBinder db = new DataBinder();
                db.putLocal("dLinkTypeID", linkTypeID);
                db.putLocal("addLinkID", linkID.trim());
                db.putLocal("dSource", "CS");
                db.putLocal("isReciprocal", "1");
                //Entry 1 = is Parent
                db.putLocal("isDestParent", link[1]);
                // Every link is attached to the checked-in item's dID, read from the outer binder.
                db.putLocal("dID", binder.getLocal("dID"));
                CompInstallUtils.executeService(ws, "ADD_RELATED_CONTENT", db);
            }
        }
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
      return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
    }
}
