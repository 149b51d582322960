/*
 * Exposes the per-field advanced search options of the active search engine's index design as
 * migration items, one per field. retrieveSectionItems lists fields whose advOptions are enabled.
 * doExport packs one field's design row, together with its membership in validSortFields and
 * validDrillDownFields, into a binder keyed section_item. doImport reads that binder back, merges
 * it into a copy of the current design and submits UPDATE_ADVANCED_SEARCH_OPTIONS. Items whose
 * names start with "x" also depend on the docmetadef item of the same name, and on import they are
 * skipped unless that metadata is searchable.
 */
package cmu.sections;

import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SearchFieldInfo;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class SearchSections implements CmuSectionInterface
{
  public void calculateDependencies(String section, String item, Workspace ws,
		  							CmuTaskActionData taskData,	ExecutionContext cxt) 
  	throws ServiceException
  {
	  try 
	  {
		  // A failure to read the option is reported as an error rather than thrown, so no
		  // dependency is added.
		  boolean isImport = taskData.checkActionOption("isImport");
		  // The docmetadef dependency is only recorded on export, where the package is being
		  // built; import relies on validateCustomFieldForImport instead.
		  if(!isImport && item.startsWith("x"))
		  {
			  taskData.addDependency(item,"docmetadef",item);
		  }
	  }
	  catch(DataException d)
	  { 
		  taskData.error(d, "csCmuErrorExecutingAction");
	  }
  }

  public DataResultSet retrieveSectionItems(String section,
                                Workspace ws, ExecutionContext cxt)
    throws ServiceException
  {
	// Builds a two-column listing: the field name and a comma-separated list of its enabled option
	// names, as produced by constructAdvOpsValue.
	DataResultSet searchDesign;	
	String[] fieldNameArr = {"asdFieldName","asdOptions"};
	searchDesign = new DataResultSet(fieldNameArr);
	String searchEngineName = SearchIndexerUtils.getSearchEngineName(cxt);
	IndexerCollectionData collDesignDef =SearchLoader.retrieveIndexDesign(searchEngineName);
	Set<String> collDesignkeySet = collDesignDef.m_fieldDesignMap.keySet();
	String columnName; 	
	Properties colPropList ;
	for(Iterator<String> it = collDesignkeySet.iterator(); it.hasNext();)
	{
		columnName = it.next();
		colPropList = (Properties) collDesignDef.m_fieldDesignMap.get(columnName);
		if(colPropList.containsKey("advOptions"))
		{
			String prop = colPropList.getProperty("advOptions");
			// This is a loose pre-check on the whole advOptions string; the exact per-option test
			// happens in constructAdvOpsValue.
			if(null != prop && (prop.contains("1") || prop.equalsIgnoreCase("true")) )
			{
				String optionsVal = constructAdvOpsValue(prop);
				Vector<String> val = new Vector<String>();
				val.add(columnName);
				val.add(optionsVal);
				searchDesign.addRow(val);
			}
		}
	}
	return searchDesign;
  }  
  
  public boolean doPreAction(String action, String section,
                     DataResultSet setItems,
                     Workspace ws, CmuTaskActionData taskData,
                     ExecutionContext cxt)
  {
    return true;
  }

  public boolean doPostAction(String action, String section,
                             DataResultSet successSet, Workspace ws,
                             CmuTaskActionData taskData, ExecutionContext cxt)
  {
    return true;
  }

  
  // Import advanced search options for a field
  
  public boolean doImport(String section, String item,
                         Workspace ws, CmuTaskActionData taskData,
                        ExecutionContext cxt)
  {
	  boolean isSuccess = true;
	  try
	  {
		  // The binder under section_item is the one doExport stores, so import needs a prior
		  // export of the same item.
		  DataBinder itemBinder = taskData.getResultBinder(section + "_" + item);
	        if (null == itemBinder)
	        {
	          taskData.error(null, LocaleUtils.encodeMessage("csCmuSectionItemExportDataNotFound", null, item));
	          return false;
	        }

	        // A field that fails validation is skipped with a warning but still counted as a
	        // success, so one skipped field does not fail the whole section.
	        if(item.startsWith("x") && !validateCustomFieldForImport(item,ws,taskData))
	        {
	        	return true;
	        }
	        String searchEngineName = SearchIndexerUtils.getSearchEngineName(cxt);
			IndexerCollectionData collDesignDef =SearchLoader.retrieveIndexDesign(searchEngineName);
			DataBinder resBinder = new DataBinder();
			DataBinder oldBinder = collDesignDef.m_binder;
			// Merging into a fresh binder keeps the cached design binder unchanged while the copy
			// is edited.
			resBinder.merge(oldBinder);
			
			// updating validDrillDownFields property
			updatePropertiesForImport(itemBinder, resBinder, item, "validDrillDownFields");
			
			//updating validSortFields property
			updatePropertiesForImport(itemBinder, resBinder, item, "validSortFields");
			
			//updating SearchFieldOptions result set
			DataResultSet resSearchDesign = (DataResultSet)resBinder.getResultSet("SearchDesignOptions");
			DataResultSet itemSearchDesign = (DataResultSet)itemBinder.getResultSet("SearchDesignOptions");
	        // When the current design has no SearchDesignOptions set, no service is called and the
	        // method still reports success.
	        if(resSearchDesign !=null)
	        {
	        	resSearchDesign.first();
	        	// Removes the existing row for this field, matched case-insensitively, so the
	        	// imported row replaces it instead of duplicating it.
	        	while(resSearchDesign.isRowPresent())
	        	{
	        		String key = resSearchDesign.getStringValueByName("fieldName");
	        		if(item.equalsIgnoreCase(key))
	        		{
	        			resSearchDesign.deleteCurrentRow();
	        			break;
	        		}
	        		resSearchDesign.next();
	        	}
	        	if(itemSearchDesign != null)
	        	{
	        		// Only the imported set's current row is added, which matches the single row
	        		// doExport writes.
	        		resSearchDesign.addRow(itemSearchDesign.getCurrentRowValues());
	        	}
	        	// The design set is renamed to SearchFieldOptions before the update service is
	        	// called.
	        	resBinder.removeResultSet("SearchDesignOptions");
	        	resBinder.addResultSet("SearchFieldOptions",resSearchDesign);
	        	taskData.info(LocaleUtils.encodeMessage("csCmuSectionUpdatingItem", null, item));
	        	taskData.executeService("UPDATE_ADVANCED_SEARCH_OPTIONS", resBinder, ws);
	        	return isSuccess;
	        }
	  }
	  catch(Exception ex)
	  {
		  // Any failure marks this item as failed for the section and returns false.
		  taskData.addFailureForSection(section, item);
		  taskData.error(ex,LocaleUtils.encodeMessage("csCmuErrorImportingItem", null, item));
		  isSuccess = false;
	  }
	  return isSuccess;
  }
  // Export advanced search options for a field
  public boolean doExport(String section, String item,
          Workspace ws, CmuTaskActionData taskData,
          ExecutionContext cxt)
  {
	  boolean isSuccess = true;
	  try
	  {
		  String searchEngineName = SearchIndexerUtils.getSearchEngineName(cxt);
		  IndexerCollectionData collDesignDef =SearchLoader.retrieveIndexDesign(searchEngineName);
		  
		  DataBinder oldBinder = collDesignDef.m_binder;
		  Properties oldProps = oldBinder.getLocalData();
		  // The local data is copied with the sort and drill-down lists reduced to this item; see
		  // updatePropertiesForExport.
		  Properties resProps = updatePropertiesForExport(item, oldProps);
		  DataBinder resBinder = new DataBinder();
		  resBinder.setLocalData(resProps);
		  DataResultSet resSearchDesign = new DataResultSet(SearchFieldInfo.DESIGN_COLUMNS);
		  // The field's properties come from the same field design map that retrieveSectionItems
		  // walks.
		  Properties colPropList = (Properties) collDesignDef.m_fieldDesignMap.get(item);
		  String prop = colPropList.getProperty("advOptions");
		  Vector<String> v = new Vector<String>();
		  v.add(item);
		  // The raw advOptions string is exported, not the reduced list from constructAdvOpsValue.
		  v.add(prop);
		  resSearchDesign.addRow(v);
		  resBinder.addResultSet("SearchDesignOptions",resSearchDesign);
		  // The binder is stored under section_item, the key doImport later looks up.
		  taskData.addResultBinder(section + "_" + item, resBinder);
	  }
	  catch(Exception ex)
	  {
		  taskData.error(ex,"csCmuErrorCreatingExport");
          isSuccess = false;
	  }
	  return isSuccess;
  }
  
  /**
   * Reads advOptions as alternating name,value pairs and joins, with ", ", the names whose value
   * is "1" or "true" (any case). Example: "a,1,b,0,c,true" splits into six tokens; pairs (a,1) and
   * (c,true) pass, giving "a, c". When no pair passes, the result is null.
   */
  private String constructAdvOpsValue(String prop)
  {
	  String optionsStr=null;
	  String[] valList = prop.split(",");
	  for(int i=0;i+1<valList.length;i=i+2)
	  {
		  if("1".equals(valList[i+1]) || "true".equalsIgnoreCase(valList[i+1]))
		  {
			  if(null == optionsStr)
			  {
				  optionsStr=valList[i];
			  }
			  else
			  {
				  optionsStr = optionsStr + ", " + valList[i];
			  }
		  }
	  }
	  return optionsStr;
  }
  /**
   * Looks up the metadata definition named by item with Qmetadef; only when the first row has
   * dIsSearchable equal to "1" does it return true. A missing definition or any other value logs a
   * warning and returns false.
   */
  private boolean validateCustomFieldForImport(String item, Workspace ws, CmuTaskActionData taskData)throws DataException
  {
	  Properties props = new Properties();
	  props.put("dName",item);
	  ResultSet rset = ws.createResultSet("Qmetadef",new PropParameters(props));
	  if(rset.isRowPresent())
	  {
		  String isSearchable= rset.getStringValueByName("dIsSearchable");
		  if("1".equals(isSearchable))
		  {
			  return true;
		  }
	  }
	  
	  taskData.warning(null, LocaleUtils.encodeMessage("csCmuSkippingAdvSearchOpsItemDependency", null, item));
	  return false;
  }
  /**
   * Reconciles one comma-separated field list in the merged binder with the exported item. There
   * are three cases: the item has no value, so this field is removed from the list; the target has
   * no value, so the item's value is copied; both exist, so this field is appended when absent.
   * When both are null, nothing changes.
   */
  private void updatePropertiesForImport(DataBinder itemBinder, DataBinder resBinder,String item, String propName)
  {
	Properties itemProps = itemBinder.getLocalData();
	Properties resProps = resBinder.getLocalData();
	String resPropVal = resProps.getProperty(propName);
	String itemPropVal = itemProps.getProperty(propName);
	if(null == itemPropVal && null != resPropVal)
	{
		// Example: target "a,B,c" with item "b" drops "B" (case-insensitive match) and leaves
		// "a,c". When every entry is removed, the property itself is removed.
		if(resPropVal.contains(item))
		{
			String newPropVal = "";
			String[] valList = resPropVal.split(",");
			for(int i=0;i<valList.length;i++)
			{
				if(!item.equalsIgnoreCase(valList[i]))
				{
					newPropVal += valList[i] + ",";
				}
			}
			if(newPropVal.equals(""))
			{
				resProps.remove(propName);
			}
			else
			{
				resProps.setProperty(propName, newPropVal.substring(0, newPropVal.length()-1));
			}
		}
	}
	else if(null != itemPropVal && null == resPropVal)
	{
		// Here the whole exported value is taken as the new list.
		resProps.setProperty(propName, itemPropVal);
	}
	else if(null != itemPropVal && null != resPropVal)
	{
		// Example: target "a,c" with item "b" becomes "a,c,b". A trailing comma is not doubled.
		if(StringUtils.findStringIndexEx(resPropVal.split(","), item, true) < 0)
		{
			if(! resPropVal.endsWith(","))
			{
				resPropVal += ",";
			}
			resPropVal += item;
			resProps.setProperty(propName, resPropVal);
		}
	}

  }
  /**
   * Copies every local property, except that validSortFields and validDrillDownFields keep only
   * the item itself, and only when their value contains it. Example: validSortFields "a,xF" with
   * item "xF" becomes "xF". When the value lacks the item, the key is left out entirely, which
   * doImport then treats as removal.
   */
  private Properties updatePropertiesForExport(String item, Properties oldProps)
  {
	  Properties resProps = new Properties();
	  for (Iterator it=oldProps.entrySet().iterator(); it.hasNext(); )
      {
       Map.Entry propKeyVal = (Map.Entry)it.next();
       String key = (String)propKeyVal.getKey();
       if("validSortFields".equalsIgnoreCase(key) || "validDrillDownFields".equalsIgnoreCase(key))
       {
    	   String val = (String)propKeyVal.getValue();
    	   if(StringUtils.findStringIndexEx(val.split(","), item, true) >= 0)
    		   resProps.setProperty(key,item);
       }
       else
       {
    	   resProps.setProperty(key, (String)propKeyVal.getValue());
       }
      }
	  return resProps;
  }
  public static Object idcVersionInfo(Object svc)
  {
    return "releaseInfo=dev,releaseRevision="+"$Rev: 165513 $";
  }
}
