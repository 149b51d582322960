/*
 * Collects every application and field a PersistedSearch refers to and asks the repository for the
 * metadata needed to run it, returning that as a RepositoryApplicationMap.
 * completeSearchFormatValues walks the result columns first and then each application expression's
 * condition tree. Both pass through one ApplicationDefMap, so each application definition is
 * looked up once and shared by every later field. For each field the application must be
 * registered with addApplication before addField runs, because addField only reads the maps that
 * call fills. The PersistedSearch is changed in place: a null expression list is replaced, and
 * LoadApplicationContextData stores the built map on it.
 */
package oracle.imaging.search.data;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.imaging.Application;
import oracle.imaging.Application.FieldDefinition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.Search.ApplicationExpression;
import oracle.imaging.Search.Condition;
import oracle.imaging.Search.Condition.Property;
import oracle.imaging.Search.Node;
import oracle.imaging.Search.ResultColumn;
import oracle.imaging.Search.SelectedField;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.GetSearchApplicationItemData;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.search.data.PersistedSearch.RepositoryApplicationItem;
import oracle.imaging.search.data.PersistedSearch.RepositoryApplicationMap;
import oracle.imaging.session.SessionContext;

/**
 * This class extracts all applications/fields used in a Search and all of metadata required
 * from the Repository 
 *
 */
public class SearchContextData
{
  /**
   * Per-search registry of application definitions. applicationsInSearch holds each definition
   * under a sequential index, and the two side maps translate an id or a name into that index. An
   * application first reached by name and later by id therefore resolves to the same entry.
   */
  static class ApplicationDefMap
  {
    DefinitionManager<Application> appManager =
      new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.SYSTEM_VIEW);
    // Map app index to an application definition from all Search elements
    HashMap<Long, Application> applicationsInSearch = new HashMap<Long, Application>();
    // Map application id to application index from to applicationsInSearch.  Used to get application def
    HashMap<Long, Long> applicationsInSearchById = new HashMap<Long, Long>();
    // Map application name to application index from to applicationsInSearch.  Used to get application def
    HashMap<String, Long> applicationsInSearchByName = new HashMap<String, Long>();
    
    /**
     * Add an Application to all maps need to for tracking.
     * 
     * @param applicationNameId
     * @throws ImagingException 
     */
    void addApplication(NameId applicationNameId) throws ImagingException
    {
      Long applicationId = new Long(applicationNameId.getId());
      // A request with a positive id is deduplicated by id only, and any other request by name
      // only; both branches then fill all three maps the same way.
      String applicationName = applicationNameId.getName();
      
      // Use the id when it is positive, otherwise track the application by name
      if(applicationId > 0)
      {
        // Was the application added from a previous field use?
        if(!applicationsInSearchById.containsKey(applicationId))
        {
          // Application does not exist so must be new
          Long appIndexId = new Long(applicationsInSearch.size());
          
          // Look up the application definition
          Application applicationDef = appManager.findDefinition(applicationNameId);
          
          // An unknown application ends the whole search load with TCM-00026 rather than being
          // skipped.
          if(applicationDef == null)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] { });
          
          // The index is the map size before insertion, so the first application gets 0 and the
          // second gets 1. Both side maps are keyed from the returned definition, not from the
          // request. After an add by id 12, a later request by that definition's name is already
          // present, and the reverse also holds.
          applicationsInSearch.put(appIndexId, applicationDef);
          applicationsInSearchById.put(new Long(applicationDef.getId()), appIndexId);
          applicationsInSearchByName.put(applicationDef.getName(), appIndexId);
        }
      }
      else
      {
        // Was the application added from a previous field use?
        if(!applicationsInSearchByName.containsKey(applicationName))
        {
          // Application does not exist so must be new
          Long appIndexId = new Long(applicationsInSearch.size());
          
          // Look up the application definition
          Application applicationDef = appManager.findDefinition(applicationNameId);
          
          // Same failure rule as the id branch. The containsKey check above compares the requested
          // name exactly, by HashMap key equality, with names taken from earlier definitions.
          if(applicationDef == null)
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026", new String[] { });
          
          applicationsInSearch.put(appIndexId, applicationDef);
          applicationsInSearchById.put(new Long(applicationDef.getId()), appIndexId);
          applicationsInSearchByName.put(applicationDef.getName(), appIndexId);
        }
      }
    }

    /**
     * Calls the addField method to return all metadata for the selected field
     * @param selectedField
     * @return
     * @throws ImagingException
     */
    RepositoryApplicationItem addSelectedField(SelectedField selectedField) throws ImagingException
    {
      // Returns null without contacting the repository when the column names neither a field nor a
      // property; the caller skips null items.
      NameId fieldId = selectedField.getFieldId();
      if (fieldId == null && selectedField.getProperty() == null)
        return null;
      NameId applicationId = selectedField.getApplicationId();
      RepositoryApplicationItem item = addField(applicationId, fieldId, null);
      
      selectedField.setApplicationId(applicationId);
      selectedField.setFieldId(resolveFieldId(applicationId, fieldId));
      return item;
     }
    
    /**
     * Calls addField method to get metadata for the condition field(s)
     * 
     * @param applicationId
     * @param condition
     * @throws ImagingException
     */
    RepositoryApplicationItem addConditionField(NameId applicationId, Condition condition) throws ImagingException
    {
      // The application comes from the enclosing expression and is passed in, rather than read
      // from the condition.
      NameId fieldId = condition.getFieldDefinition(); 
      RepositoryApplicationItem item = addField(applicationId, fieldId, condition.getProperty());
      
      condition.setFieldDefinition(resolveFieldId(applicationId, fieldId));
      return item;
    }    

    /**
     * Returns the field reference with both id and name filled from the application definition,
     * or the given reference when no field matches.
     */
    private NameId resolveFieldId(NameId applicationId, NameId fieldId)
    {
      FieldDefinition field = SearchContextData.findField(fieldId, getApplication(applicationId));
      return field != null ? new NameId(field.getId(), field.getName()) : fieldId;
    }

    /**
     * Get the repository item with the metadata required to 
     * execute the Search request for a field
     * 
     * @param applicationId
     * @param fieldId
     * @param property
     * @throws ImagingException 
     */
    RepositoryApplicationItem addField(NameId applicationId, NameId fieldId, Property property) throws ImagingException
    {
      // Get application
      Application selectedFieldApp = getApplication(applicationId);

      // Get Field with hydrated name and id
      FieldDefinition field = null;
      // A null field id leaves field null, and so does a findField call with no match. The
      // repository request then carries only the application and the property.
      if (fieldId != null)
        field = SearchContextData.findField(fieldId, selectedFieldApp);
      
      if (field != null)
        fieldId = new NameId(field.getId(), field.getName());
      
      // Get all metadata required to run the search
      ApplicationContext contextData = appManager.getApplicationContextData(new NameId(selectedFieldApp.getId(),
                                                                                       selectedFieldApp.getName()));
      // The manager is obtained per application from its context data, and the same context is
      // passed again with the request.
      RepositoryManager repositoryManager = RepositoryManagerFactory.getInstance(contextData);
      GetSearchApplicationItemData data =
        new GetSearchApplicationItemData(selectedFieldApp, field, property);
      RepositoryApplicationItem searchApplicationItem =
        repositoryManager.getSearchApplicationItem(data, contextData);

      return searchApplicationItem;
    }
    
    /**
     * Find application already found from Application search criteria or from previous
     * field search.
     * 
     * @param applicationId
     * @return
     */
    private Application getApplication(NameId applicationId)
    {
      // Returns null when the application was never registered, because HashMap.get with a null
      // index yields null. addField dereferences the result, so addApplication must first have
      // been called with an equivalent NameId.
      Application selectedApp = null;
      
      // Look up by id when positive, otherwise by name
      if(applicationId.getId() > 0)
      {
        selectedApp = applicationsInSearch.get(applicationsInSearchById.get(new Long(applicationId.getId())));
      }
      else
      {
        selectedApp = applicationsInSearch.get(applicationsInSearchByName.get(applicationId.getName()));
      }
      
      return selectedApp;
    }
    
  }
  
  // Constructor
  public SearchContextData()
  {
  }

  /**
   * 
   * Method to get all application metadata required to execture Search
   * @param search
   * @throws ImagingException
   */
  public static void LoadApplicationContextData(PersistedSearch search) throws ImagingException
  {
    // Builds the full metadata map and attaches it to the search, so later steps can read it from
    // there.
    RepositoryApplicationMap repositoryApplicationMap = completeSearchFormatValues(search);
    search.setRepositoryApplicationMap(repositoryApplicationMap);
  }

  /**
   * Method to create RepositoryApplicationMap that contains 
   * all metadata required to run the search
   * 
   * @param search
   * @throws ImagingException
   */
  public static RepositoryApplicationMap completeSearchFormatValues(PersistedSearch search) throws ImagingException
  {
    RepositoryApplicationMap repositoryApplicationMap = new RepositoryApplicationMap();
    try
    {
      // One ApplicationDefMap spans both columns and expressions, so an application used in both
      // is resolved only once.
      ApplicationDefMap applicationDefMap = new ApplicationDefMap();
      for (ResultColumn column : search.getResultColumns())
      {
        for (SelectedField selectedField : column.getSelectedFields())
        {
          // Registering comes first because addSelectedField looks the application up in the maps
          // this call fills.
          applicationDefMap.addApplication(selectedField.getApplicationId());
          RepositoryApplicationItem item = applicationDefMap.addSelectedField(selectedField);
          if (item != null)
            repositoryApplicationMap.addRepositoryApplicationItem(item);
        }
      }
      
      // If search expressions is null, create an empty List
      if(search.getSearchExpressions() == null)
        search.setSearchExpressions(new ArrayList<ApplicationExpression>());
      
      // Each expression's own application id applies to every condition in its tree.
      for (ApplicationExpression appTree : search.getSearchExpressions())
      {
        if (appTree != null)
        {
          applicationDefMap.addApplication(appTree.getApplicationId());
          addFieldFromTree(repositoryApplicationMap, applicationDefMap, appTree.getApplicationId(), appTree.getSearchTree());
        }
      }
    }
    catch (ImagingException e)
    {
      // Imaging and runtime exceptions pass through unchanged; only other checked exceptions are
      // wrapped with the user's locale.
      throw e;
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e);
    }
    return repositoryApplicationMap;    
  }

  /*
   * Recursively add criteria to repositoryApplicationMap
   */
  private static void addFieldFromTree(RepositoryApplicationMap repositoryApplicationMap,
                                       ApplicationDefMap applicationDefMap,
                                       NameId applicationId, Node tree) throws ImagingException
  {
    // A null subtree is skipped. Leaves are cast to Condition, and inner nodes recurse left then
    // right. For (A and B) or C the items are therefore added in the order A, B, C.
    if (tree != null)
    {
      if (tree.isLeaf())
      {
        Condition condition = (Condition)tree;
        RepositoryApplicationItem item = applicationDefMap.addConditionField(applicationId, condition);
        repositoryApplicationMap.addRepositoryApplicationItem(item);
      }
      else
      {
        addFieldFromTree(repositoryApplicationMap, applicationDefMap, applicationId, tree.getLeftOperand());
        addFieldFromTree(repositoryApplicationMap, applicationDefMap, applicationId, tree.getRightOperand());
      }
    }
  }  
  
  /**
   * Each field is tested against the requested id and then, if the request has a name, against
   * that name ignoring case. The first field in definition order that passes either test wins.
   * Asking for id 7 named "amount" returns an earlier field named "Amount" with id 3 before the
   * loop reaches the field whose id is 7.
   */
  private static FieldDefinition findField(NameId findField, Application application)
  {
    if (findField != null)
    {
      for (FieldDefinition field : application.getFieldDefinitions())
      {
        if (findField.getId() == field.getId())
          return field;
        else if (findField.getName() != null && field.getName().compareToIgnoreCase(findField.getName()) == 0)
          return field;
      }
    }
    return null;
  }

}
