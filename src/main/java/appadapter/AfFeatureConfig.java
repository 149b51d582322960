/*
 * Static helpers that match the binder's dAFApplication and dAFBusinessObjectType against rows of
 * shared tables. A row matches when both columns equal the binder values, when its type is blank
 * and its application matches, or when its application is blank and its type matches; a blank
 * column therefore works as a wildcard. isRevisionSpecific reads AFRevisionSpecificEntities, while
 * the two relation-attribute helpers read AFRelationshipAttributes. AfCheckinFilter and
 * AfIdocFunctionFilter call these helpers.
 */
package appadapter;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaFieldData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AfFeatureConfig {
  
  public static boolean isRevisionSpecific(DataBinder binder) throws DataException {
	// An explicit override in the binder takes precedence over the configured table
	  if(binder.getLocal("overrideRevisionSpecific") != null){
		  return "true".equalsIgnoreCase(binder.getLocal("overrideRevisionSpecific"));
	  }
    DataResultSet drset = SharedObjects.getTable("AFRevisionSpecificEntities");
    if (drset == null || drset.isEmpty()) {
      return false;
    }
    
    // do-while reads the current row before advancing and stops once next() finds no more rows;
    // the first matching row returns true.
    synchronized (drset) {
    drset.first();
    do {
    String application = drset.getStringValueByName("dAFApplication");
    String businessEntity = drset.getStringValueByName("dAFBusinessObjectType");
    if (businessEntity.equals(binder.getLocal("dAFBusinessObjectType")) &&
        application.equals(binder.getLocal("dAFApplication"))) {
      return true;
    }
    // Example: a row (App1, blank type) matches a binder holding App1 with any business object
    // type.
    if (!(isAvailable(businessEntity)) && (application.equals(binder.getLocal("dAFApplication")))) {
     return true;
    }
    if (!(isAvailable(application)) && (businessEntity.equals(binder.getLocal("dAFBusinessObjectType")))) {
     return true;
    }
    } while (drset.next());
    }
    
    return false;
  }

  public static boolean isAvailable(String value) {
		if (value != null && !value.trim().equals("")) {
			return true;
		}
		return false;		
	}

  /**
   * Returns an empty list rather than null when the table is missing or empty.
   */
  public static List<String> getRelationAttributeList(DataBinder binder) throws DataException {
    DataResultSet drset = SharedObjects.getTable("AFRelationshipAttributes");
    List<String> relationshipAttributes = new ArrayList<String>();
    if (drset == null || drset.isEmpty()) {
      return relationshipAttributes;
    }
    
    synchronized (drset) {
    drset.first();
    do {
       String application = drset.getStringValueByName("dAFApplication");
       String businessEntity = drset.getStringValueByName("dAFBusinessObjectType");
       String attribute = drset.getStringValueByName("attribute");
       // One row can meet only one of the three rules for a non-blank binder, but an attribute
       // listed in several matching rows is added once per row.
       if (businessEntity.equals(binder.getLocal("dAFBusinessObjectType")) &&
           application.equals(binder.getLocal("dAFApplication"))) {
         relationshipAttributes.add(attribute);
       }
       if (!(isAvailable(businessEntity)) && (application.equals(binder.getLocal("dAFApplication")))) {
         relationshipAttributes.add(attribute);
       }
       if (!(isAvailable(application)) && (businessEntity.equals(binder.getLocal("dAFBusinessObjectType")))) {
         relationshipAttributes.add(attribute);
       }
    
    } while (drset.next());
    }
    
    return relationshipAttributes;
  }
  
  public static Set<Map.Entry<String,String>> getRelationAttributes(Workspace ws,DataBinder binder) throws DataException, ServiceException {
    DataResultSet drset = SharedObjects.getTable("AFRelationshipAttributes");
    // Keyed by attribute, so an attribute matched by several rows appears once, holding the last
    // display name computed.
    Map<String,String> relationshipAttributes = new HashMap<String,String>();
    if (drset == null || drset.isEmpty()) {
      return relationshipAttributes.entrySet();
    }
    
    synchronized (drset) {
    drset.first();
    do {
       String application = drset.getStringValueByName("dAFApplication");
       String businessEntity = drset.getStringValueByName("dAFBusinessObjectType");
       String attribute = drset.getStringValueByName("attribute");
       if (businessEntity.equals(binder.getLocal("dAFBusinessObjectType")) &&
           application.equals(binder.getLocal("dAFApplication"))) {
         String displayName = getDisplayName(ws,attribute);
         relationshipAttributes.put(attribute,displayName);
       }
       if (!(isAvailable(businessEntity)) && (application.equals(binder.getLocal("dAFApplication")))) {
         String displayName = getDisplayName(ws,attribute);
         relationshipAttributes.put(attribute,displayName);
       }
       if (!(isAvailable(application)) && (businessEntity.equals(binder.getLocal("dAFBusinessObjectType")))) {
         String displayName = getDisplayName(ws,attribute);
         relationshipAttributes.put(attribute,displayName);
       }
    
    } while (drset.next());
    }
    
    return relationshipAttributes.entrySet();
  }
  
  /**
   * Uses the schema field's schFieldCaption when it is set, and falls back to the raw attribute
   * name otherwise.
   */
  private static String getDisplayName(Workspace ws,String attribute)  throws ServiceException, DataException{
    ServerSchemaManager  manager = SchemaManager.getManager(ws);
    SchemaFieldData data = (SchemaFieldData)manager.getStorageImplementor("SchemaFieldConfig").load(attribute, true);
    if(data != null && data.get("schFieldCaption") != null){
      return data.get("schFieldCaption");
    }
    
    return attribute;
  }
  
  
  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=" + //$NON-NLS-1$
           "dev," + //$NON-NLS-1$
           "releaseRevision=$Rev: 95631 $"; //$NON-NLS-1$
  }
}
