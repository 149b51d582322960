/*
 * Handles two Idoc script functions and gives every other function back to the chain with
 * CONTINUE. The function name and argument array come from the execution context cache, and the
 * last slot of the array is used as the function's result. afRelationAttributeFields builds an
 * attribute/displayName table from AfFeatureConfig. afIsRevisionSpecific sets "TRUE" when the
 * revision-specific rule matches. Both return FINISH even when application or business object type
 * is blank, so no later handler sees them.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This Idoc Function Filter provides info to the siebel ui 
 * if the application/Business Object Type has Revision Specific checkbox checked or not for existing records
 * It also provides the corresponding attributes and their display names to be shown on the ui.
 *
 */
public class AfIdocFunctionFilter implements FilterImplementor {

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
     String function = (String)cxt.getCachedObject("function");
     Object[] args = (Object[])cxt.getCachedObject("args");
     // The result is written to args[argLen - 1]; an empty array would make those writes fail.
     int argLen = args.length;
     if (function.equals("afRelationAttributeFields")) {
       if (AfFeatureConfig.isAvailable(binder.getLocal("dAFApplication")) &&
           AfFeatureConfig.isAvailable(binder.getLocal("dAFBusinessObjectType"))) {
         Set<Map.Entry<String,String>> relAttributes = AfFeatureConfig.getRelationAttributes(ws,binder);
         if (relAttributes == null || relAttributes.isEmpty()) {
           // No matching attributes ends the call without touching the result slot or the binder.
           return FINISH;
         }
         DataResultSet attributeData = new DataResultSet(new String[]{"attribute","displayName"});
         
         for (Map.Entry<String,String> relAttrCol : relAttributes) {
           // Column 0 holds the attribute name and column 1 its display name, in the order of the
           // entry set.
           List row = attributeData.createEmptyRow();
           row.set(0,relAttrCol.getKey());
           row.set(1,relAttrCol.getValue());
           attributeData.addRowWithList(row);
         }
         // The table is both published in the binder as RelationshipAttributes and returned to the
         // script through the result slot.
         binder.addResultSet("RelationshipAttributes", attributeData);
         args[argLen-1] = attributeData;
         return FINISH;
       }
       return FINISH;  
     } else if (function.equals("afIsRevisionSpecific")) {
       if (AfFeatureConfig.isAvailable(binder.getLocal("dAFApplication")) &&
           AfFeatureConfig.isAvailable(binder.getLocal("dAFBusinessObjectType"))) {
         // Only a match writes anything; a false result leaves RevisionSpecific and the result
         // slot as they were.
         if (AfFeatureConfig.isRevisionSpecific(binder)) {
           binder.putLocal("RevisionSpecific", "TRUE");
           args[argLen-1] = "TRUE";
         }
         return FINISH;
       }
       return FINISH;
     } else {
     return CONTINUE;
     }
     
  }
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=" + //$NON-NLS-1$
           "dev," + //$NON-NLS-1$
           "releaseRevision=$Rev: 85058 $"; //$NON-NLS-1$
  }
}
