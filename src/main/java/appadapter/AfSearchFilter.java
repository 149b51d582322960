/*
 * Adds attachment-framework data to content server service results. Each call first caches the
 * comma-separated service list from the filter parameter and then branches on IdcService.
 * ASSIGN_DOCINFO_FORM gets the fields of its profile's rules, CHECK_USER_CREDENTIALS may grant
 * access to private-group documents, and the DOC_INFO family, GET_UPDATE_FORM and CHECKIN_SEL_FORM
 * get relation attributes merged into DOC_INFO. Other listed services with a full business object
 * key either have their SearchResults marked as attached or, under the AFLIST engines, get
 * relation attributes and optionally latest revision ids. Every path returns 0.
 */
package appadapter;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.utils.CompInstallUtils;
import zendatra.shared.FilterImplementor;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/* Handles standard and metadata search results */
public class AfSearchFilter implements FilterImplementor {

  private static final String CHECK_USER_CREDENTIALS = "CHECK_USER_CREDENTIALS";
  private static final String QUERY_FETCH_FROM_DOCNAME = "QafFetchPrivilegeFromDocName";
  private static final String SEARCH_ENGINE = "SearchEngineName";
  /**
   * Filled once from the first call's filter parameter and then shared by every instance; later
   * parameters are ignored. Names are compared exactly as split, so spaces around commas stay part
   * of a name.
   */
  private static List<String> services = null;
  
	@Override
	public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException 
	{		
		// Must run before the services.contains check below, which relies on the list being set.
		updateServiceList((String)cxt.getCachedObject("filterParameter"));
		
	    String idcService = binder.getLocal("IdcService");
		
	    if(idcService == null) {
	    	return 0;
	    }
	    
        // Runs before the service-list gate, so it applies even when ASSIGN_DOCINFO_FORM is not
        // listed; it needs a non-blank afPage.
        if("ASSIGN_DOCINFO_FORM".equals(idcService) && isAvailable(binder.getLocal("afPage"))) {
  	    	Vector fields= new Vector();
  	    	DataBinder temp_binder = new DataBinder();
  	        String dpName = binder.getLocal("dpName");
  	        
  	        if (dpName != null) {
  	          temp_binder.putLocal("dpName", dpName);
  	    	  // The profile is looked up by dpName in a separate binder, and each rule name from
  	    	  // its ProfileRules is then fed back into the same binder for GET_DOCRULE.
  	    	  CompInstallUtils.executeService(ws, "GET_DOCPROFILE", temp_binder);
  	    	  ResultSet rules = temp_binder.getResultSet("ProfileRules");
  	          if(!rules.isEmpty()){
  	        	  // The do-while reads the current row before calling next, so the first rule and
  	        	  // first field are included once isEmpty shows a row exists.
  	        	  do{
  	     	        temp_binder.putLocal("dpRuleName", rules.getStringValue(0));
  	     	        CompInstallUtils.executeService(ws, "GET_DOCRULE", temp_binder);
  	     	        ResultSet rulefields = temp_binder.getResultSet("RuleFields");
  	     	        if(!rulefields.isEmpty()){	 
		     	        	do{
		     	        		fields.add(rulefields.getStringValue(0));
		     	        	}while(rulefields.next());		     	        
  	     	        }
  	        	  }while(rules.next());
  	          }
  	        // Field names from all rules are kept in order, repeats included, and published as
  	        // ScanFields only when dpName was given.
  	        binder.addOptionList("ScanFields", fields);  	  	
  	        }
  	    }
        
	    // Anything not starting with DOC_INFO and not in the configured list stops here.
	    if(!idcService.startsWith("DOC_INFO") && !services.contains(idcService)) {
	    	return 0;
	    }
	    
        if(CHECK_USER_CREDENTIALS.equals(idcService)) {
            checkAndGrantAccess(ws, binder, cxt);
        	return 0;
        }
        

        // The single dAFID from local data becomes the IN list and the attributes are joined into
        // DOC_INFO on dDocName; without a dAFID, DOC_INFO is left as it is.
        if (idcService.startsWith("DOC_INFO") || idcService.equals("GET_UPDATE_FORM")||idcService.equals("CHECKIN_SEL_FORM")) {
            DataResultSet docInfo = (DataResultSet)binder.getResultSet("DOC_INFO");
		    String dAFID = binder.getLocal("dAFID");
		    if(dAFID == null) {
		    	return 0;
		    }
            DataResultSet relAttribResult = getRelationAttributes(binder, ws, "'" + escapeSqlValue(dAFID) + "'");

            if((relAttribResult != null) && !relAttribResult.isEmpty()) {
               // Columns are added first so the merge has places to copy the attribute values
               // into.
               docInfo.mergeFields(relAttribResult);
               docInfo.merge("dDocName", relAttribResult, false);
            }

           return 0;
        }

        try {
            // All three object identifiers must be non-blank; a DataException from binder.get is
            // treated like a missing value and ends the filter.
            if(!isAvailable(binder.get("dAFApplication"))||!isAvailable(binder.get("dAFBusinessObjectType"))||!isAvailable(binder.get("dAFBusinessObject"))) {
            	return 0;
            }
        } catch (DataException e) {
            return 0;
        }

	    DataResultSet searchResults = (DataResultSet)binder.getResultSet("SearchResults");
	                
	    // With no rows there is nothing to enrich, and the value lists built later need at least
	    // one row.
	    if(searchResults == null || searchResults.getNumRows() < 1) {
	    	return 0;
	    }
	    
	    Properties localData = binder.getLocalData();
        String searchEngine = localData.getProperty(SEARCH_ENGINE);

		// Any engine other than the two AFLIST names counts as a regular search and only gets the
		// ATTACHED marking.
		if(!"DATABASE.METADATA.AFLIST".equals(searchEngine) && !"DATABASE.METADATA.AFLIST.STANDARD".equals(searchEngine)) {
            markAttachedFiles(searchResults, binder, ws);
			return 0;
		}//regular search

		String dAFIDs = getDAFIDs(searchResults);
		if(dAFIDs == null) {
			return 0;
		}
		
        DataResultSet relAttribResult = getRelationAttributes(binder, ws, dAFIDs);
		
		if((relAttribResult != null) && !relAttribResult.isEmpty()) {
               searchResults.mergeFields(relAttribResult);
               searchResults.merge("dAFID", relAttribResult, false);
		}
       // Latest revision ids are added only when the revision-specific feature is on for this
       // request.
       if (AfFeatureConfig.isRevisionSpecific(binder)) {
         identifyLatestRevisionFiles(searchResults,binder, ws);
        }
		return 0;
 	}
	
	
/*
 * This method removes rows from Search result whose format is
 * not supported by Application Adapter (format containing "text/xcs").
 */
	private void removeUnsupportedFiles(DataResultSet result, DataBinder binder) {
        
		result.first();
		while(result.isRowPresent()) {
            String dFormat = null;            
            
            try {
                dFormat = binder.getActiveValue("dFormat");
            } catch (DataException de) {
                Report.debug("", "", de);
		}	
            
            if(dFormat != null && dFormat.contains("text/xcs")) {
                result.deleteCurrentRow();                
            }
			
			result.next();
		}
		return;
	}
  
    /**
     * When not in Metadata Mode, this method marks the files which are attached
     * to the BO
     * 
     * @param searchResults
     * @param binder
     * @param ws
     * @throws DataException
     */
    private void markAttachedFiles(DataResultSet searchResults, DataBinder binder, Workspace ws) throws DataException {
        // Asks AFObjects which result documents are attached to the current application, object
        // type and object id, returning a constant 'true' as ATTACHED, then merges on dDocName.
        // Example: for results DOC1 and DOC2 with only DOC1 attached, only DOC1 comes back from
        // the query and carries ATTACHED.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 'true' ")
            .append("ATTACHED")
            .append(", dDocName ")
           .append("FROM AFObjects WHERE dAFApplication = '")
           .append(escapeSqlValue(binder.get("dAFApplication")))
           .append("' AND dAFBusinessObjectType = '")
           .append(escapeSqlValue(binder.get("dAFBusinessObjectType")))
           .append("' AND dAFBusinessObject = '")
           .append(escapeSqlValue(binder.get("dAFBusinessObject")))    
           .append("' AND dDocName IN (")
           .append(getDocNames(searchResults))
           .append(")");
       
       ResultSet afObjects = ws.createResultSetSQL(sql.toString());
       
       if(afObjects == null) {
            return;
       }
        
        if(afObjects.isEmpty()) {
            return;
        }
        
        searchResults.mergeFields(afObjects);
        searchResults.merge("dDocName", afObjects, false);
       
  
        return;
   }
    
  /**
     * Adds the latest revision id (DLATESTREVISIONID) of each document
     * to the search results.
     * 
     * @param searchResults
     * @param binder
     * @param ws
     * @throws DataException
     */
    private void identifyLatestRevisionFiles(DataResultSet searchResults, DataBinder binder, Workspace ws) throws DataException {
        // Groups Revisions by dDocName and takes the highest dRevisionId for each result document.
        // Example: DOC1 with revisions 1, 2 and 3 yields DLATESTREVISIONID 3 on every DOC1 row, so
        // a row showing revision 2 can be told apart from the latest.
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT dDocName, MAX(dRevisionId) DLATESTREVISIONID ")
           .append("FROM Revisions where dDocName in (")
           .append(getDocNames(searchResults))
           .append(") GROUP BY dDocName");
        ResultSet latestRevisionResultSet = ws.createResultSetSQL(sql.toString());
      
        if(latestRevisionResultSet == null) {
            return;
        }
       
        if(latestRevisionResultSet.isEmpty()) {
            return;
        }
        
        searchResults.mergeFields(latestRevisionResultSet);
        searchResults.merge("dDocName",latestRevisionResultSet,false);      
     
        return;
    }
  
  
	/**
	 * Get the standard relational attributes for the documents from the 
	 * standard AFRelationAttributes table. It adds the dAFID and dDocName columns as well. 
	 * 
	 * @param binder
	 * @param ws
	 * @param dAFIDs
	 * @return DataResultSet image of AFRelationAttributes(selected set)
	 * @throws DataException
	 */
	private DataResultSet getRelationAttributes(DataBinder binder, Workspace ws, String dAFIDs) throws DataException {

		// Turns the name/value rows of AFRelationAttributes into one column per configured
		// attribute. With the list [Invoice] and a row (10, DOC1, Invoice, 500), the result has
		// columns dAFID, dDocName, Invoice and the row [10, DOC1, 500]; attribute names not in the
		// list are dropped.
		List<String> relAttrCols = AfFeatureConfig.getRelationAttributeList(binder);

		if(relAttrCols == null || relAttrCols.isEmpty()) {
			return null;
		}

		// Putting dAFID and dDocName in front shifts the configured attributes, so indexOf on this
		// list gives each attribute's column index in the result.
		relAttrCols.add(0, "dAFID");
		relAttrCols.add(1, "dDocName");
		String[] colArray = relAttrCols.toArray(new String[0]);

		DataResultSet relAttribResult = new DataResultSet(colArray);

		StringBuilder sql = new StringBuilder();
		// Ordering by dAFID keeps all attribute rows of one object together.
		sql.append("SELECT rel.dAFID dAFID, dDocName, attribute, dAFvalue FROM ")
		   .append("AFRelationAttributes rel, AFObjects ob WHERE rel.dAFID IN (")
		   .append(dAFIDs)
		   .append(") AND ob.dAFID = rel.dAFID ORDER BY rel.dAFID");

		ResultSet relAttrTable = ws.createResultSetSQL(sql.toString());

	    if(relAttrTable == null) {
	    	return null;
	    }
	    
	    if(relAttrTable.isEmpty()) {
	    	return null;
	    }
	
	    relAttrTable.first();
	    while(relAttrTable.isRowPresent()) {
	    	String dAFID = relAttrTable.getStringValue(0);
	    	// Looks for a row already started for this dAFID in column 0, and starts an empty row
	    	// otherwise.
	    	List attrRow = relAttribResult.findRow(0, dAFID);
	    	boolean isNewRow = attrRow == null || attrRow.isEmpty();
	    	
	    	if(isNewRow){
				attrRow = relAttribResult.createEmptyRow();
			}
	
	    	String dDocName = relAttrTable.getStringValue(1);
	    	String attribute = relAttrTable.getStringValue(2);
	    	String value = relAttrTable.getStringValue(3);
            
            int index = relAttrCols.indexOf(attribute);
	
	    	if(index >= 0) {
	          attrRow.set(0, dAFID);
	          attrRow.set(1, dDocName);
	          attrRow.set(index, value);
	          if(isNewRow) {
	            relAttribResult.addRowWithList(attrRow);
	          }
	      	}
			relAttrTable.next();    	
	    }
	    return relAttribResult;      
	}
	
	
	private String getDAFIDs(DataResultSet searchResults) {
		return getColumnString(searchResults, "dAFID");
	}
	
  
 /**
     * Returns the comma separated docName of all rows in the searchResults
     * 
     * @param searchResults
     * @return string comma separated docName
     */
   private String getDocNames(DataResultSet searchResults) {
		return getColumnString(searchResults, "dDocName");
    }

  
 /**
     * Generic Method to get the values for a specific column in the searchResults
     * DataResultSet, quoted and comma separated.
     * 
     * @param searchResults
     * @param column
     * @return string of quoted, comma separated column values
     */   
    private String getColumnString(DataResultSet searchResults, String column) {
		StringBuilder colValues = new StringBuilder();

		searchResults.first();
		while(searchResults.isRowPresent()) {
			String colValue = searchResults.getStringValueByName(column);
			colValues.append("'");
			colValues.append(escapeSqlValue(colValue));
			colValues.append("'");
			colValues.append(", ");
			searchResults.next();
		}

		// Drops the trailing comma and space, which relies on at least one row. Example: rows A
		// and O'B give 'A', 'O''B'.
		colValues.delete(colValues.length() - 2, colValues.length());
		SystemUtils.trace(column, colValues.toString());

		return colValues.toString();
    }

    // Doubles single quotes so the value can be used inside a quoted SQL literal
    private static String escapeSqlValue(String value) {
		if(value == null) {
			return null;
		}
		return value.replace("'", "''");
    }
	
  
 private static void updateServiceList(String serviceStr) {
		
		if (services != null)
			return;
		
		String[] serviceArr = serviceStr.trim().split("\\s*,\\s*");
		services = Arrays.asList(serviceArr);
	}
	
  
  /**
   * Checks only the first DOC_INFO row. When its dSecurityGroup equals AppAdapterPrivateSecGroup,
   * the current timestamp is set in the binder before the QafFetchPrivilegeFromDocName query runs
   * with that binder, and any returned row removes isAccessDenied and sets isAuthorized to 1. A
   * missing value, a different group or an empty query leaves access unchanged, and a
   * DataException is only logged as a warning.
   */
  private void checkAndGrantAccess(Workspace ws, DataBinder binder, ExecutionContext cxt)
  {
    ResultSet docinfo = binder.getResultSet("DOC_INFO");

    if (docinfo == null) 
      return;

    docinfo.first();
    
    if(docinfo.isRowPresent()) {

      try {
        String securityGroup = binder.getActiveValue("dSecurityGroup");
        String privSecGrp = binder.getLocal("AppAdapterPrivateSecGroup");

        if (securityGroup == null || privSecGrp == null)
          return;
        
        if (privSecGrp.equals(securityGroup)) {          
          // set dAFCurrentTimestamp variable in binder
          AfSecurityFilter.setAFCurrentTimestamp(binder, cxt);
          
          ResultSet temp = ws.createResultSet(QUERY_FETCH_FROM_DOCNAME, binder);
          
          if(!temp.isEmpty()) {
            AfReport.trace("CHECK_USER_CREDENTIALS - Setting isAuthorized=1");
            binder.removeLocal("isAccessDenied");
            binder.putLocal("isAuthorized","1");

          }
        }
      }
      catch(DataException e) {
        AfReport.warning("DataException", e);
      }
    }
}
  
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 98181 $";
  }
  
  /**
   * Whitespace-only values count as unavailable, just like null.
   */
  private boolean isAvailable(String value) {
		if(value == null) {
			return false;
		}
		if(value.trim().equals("")) {
			return false;
		}
		return true;
	}

}
