/*
 * Serves the content categorizer's administration requests: each public method reads
 * SCC_ADMIN_FUNCTIONCODE from the request binder m_binder and dispatches to private helpers
 * working on the shared SCC binder from SccDataBinder.getSccBinder. Reads add a result set to the
 * response, name it in SCC_DRSNAME (sometimes also SCC_DRSAUXNAME) and set SCC_STATUS to SCC_OK.
 * Writes take the client result set named by SCC_DRSNAME, swap it into the SCC binder and call
 * saveSccBinder to rewrite its file. Query-tree requests load an extractor class by name and
 * report failures through SCC_STATUS instead of throwing.
 */
package renreno;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.LoggingUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Administrator Service handlers.
 */

public class SccAdminHandler extends ServiceHandler {

	/**
	 * Get Configuration values
	 */
	public void initConfig()
		throws DataException, ServiceException
		{

		String CONFIG = "SccConfig";
		String CONFIG_CHOICES = "SccConfigChoices";
		String APPLET_HELP_PAGES = "AppletHelpPages";

		LoggingUtils.setLogFileMsgPrefix ("SccAdmin");
		// SCC_ADMIN_FUNCTIONCODE selects the operation; when it is absent none of the branches
		// run, SCC_STATUS is left unset and only the closing trace is written.
		String fn = m_binder.getLocal("SCC_ADMIN_FUNCTIONCODE");
		
		DataBinder SccBinder = null;
		// The shared SCC binder is fetched before the function code is examined, so even an
		// unknown code fails with ServiceException when the binder cannot be found or created.
		SccBinder = SccDataBinder.getSccBinder ();
		if(SccBinder == null) {  
        		throw new ServiceException(
        			LocaleResources.localizeMessage("!csSccErrCantFindOrCreateSccDataBinder", null)
        			);
		}
	
		if(	fn 		 != null) {
			if(	fn.equals("SCC_GETCONFIG")) {
		
				/* get all configuration properties - return as resultset */
				m_binder.addResultSet( CONFIG , getConfig(SccBinder) );
				// SCC_DRSNAME tells the caller which response result set holds the primary answer;
				// SCC_DRSAUXNAME, set below, names the companion set of allowed values.
				m_binder.putLocal("SCC_DRSNAME", CONFIG ); 
			
				/* get all configuration property choices - return as resultset */
				m_binder.addResultSet( CONFIG_CHOICES , getConfigChoices(SccBinder) );
				m_binder.putLocal("SCC_DRSAUXNAME", CONFIG_CHOICES );

				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
		        else if(fn.equals("SCC_GETFIELDPROPS")) {
                		// Returns the same field-property rows as SCC_GETFIELDPROPERTIES in
                		// getSetSccBinder, but published under the SccConfig name instead of
                		// SccFieldProperties.
                		m_binder.addResultSet( CONFIG , getFieldProperties(SccBinder) );
                        	m_binder.putLocal("SCC_STATUS", "SCC_OK");
                        	m_binder.putLocal("SCC_DRSNAME", CONFIG );
				}
			else if(fn.equals("SCC_GETHELPTABLE")) {
				// Help pages come from the server's shared AppletHelpPages table rather than from
				// the SCC binder, so the binder fetched above plays no part in this branch.
				DataResultSet drsHelpTable=SharedObjects.getTable(APPLET_HELP_PAGES);
				m_binder.addResultSet( APPLET_HELP_PAGES , drsHelpTable );
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				m_binder.putLocal("SCC_DRSNAME", APPLET_HELP_PAGES );
				}
			else {
				// Unknown codes do not throw; the caller learns of the failure only through the
				// text in SCC_STATUS.
				m_binder.putLocal("SCC_STATUS", "Unknown Function Code " + fn);
				trace(false, "initConfig", "Unknown/Unsupported function code " + fn);
				}
			}
		trace(false, "initConfig", "Done with Service Call");
		
		}

    
	/**
	 * Get Field List 
	 */
	public void initFields()
		throws DataException, ServiceException
		{

		String FIELD_LIST = "SccFieldList";

		LoggingUtils.setLogFileMsgPrefix ("SccAdmin");
	
		String fn = m_binder.getLocal("SCC_ADMIN_FUNCTIONCODE");
		
		DataBinder SccBinder = null;
		SccBinder = SccDataBinder.getSccBinder ();
		if(SccBinder == null) {  
        		throw new ServiceException(
        			LocaleResources.localizeMessage("!csSccErrCantFindOrCreateSccDataBinder", null)
        			);
			}
	
		if(	fn != null) {
			if(	fn.equals("SCC_GETFIELDLIST")) {
		
				/* get all field names  -  return as resultset */
				m_binder.addResultSet( FIELD_LIST , SccDataBinder.getFieldList (false) );
				m_binder.putLocal("SCC_DRSNAME", FIELD_LIST ); 
			
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else {
				m_binder.putLocal("SCC_STATUS", "Unknown Function Code " + fn);
				trace(false, "initFields", "Unknown/Unsupported function code " + fn);
				}
			}
		trace(false, "initFields", "Done with Service Call");
   		}
    
    
	/**
	 * Get OptionList List (all of the OptionList names)
	 */
	public void initOptionListList()
		throws DataException, ServiceException
		{
		String OPTION_LIST_LIST = "SccOptionListList";

		LoggingUtils.setLogFileMsgPrefix ("SccAdmin");	
		String fn = m_binder.getLocal("SCC_ADMIN_FUNCTIONCODE");
		
		DataBinder SccBinder = null;
		SccBinder = SccDataBinder.getSccBinder ();
		if(SccBinder == null) {  
        		throw new ServiceException(
        			LocaleResources.localizeMessage("!csSccErrCantFindOrCreateSccDataBinder", null)
        			);
			}
	
		if(	fn != null) {
			// This branch matches the SCC_GETOPTIONLISTLIST branch of initOptionList; both return
			// the same result set under the same name.
			if(	fn.equals("SCC_GETOPTIONLISTLIST")) {
				/* get all option list names  -  return as resultset */
				m_binder.addResultSet( OPTION_LIST_LIST , getOptionListList (SccBinder) );
				m_binder.putLocal("SCC_DRSNAME", OPTION_LIST_LIST ); 			
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else {
				m_binder.putLocal("SCC_STATUS", "Unknown Function Code " + fn);
				trace(false, "initOptionListList", "Unknown/Unsupported function code " + fn);
				}
			}
		trace(false, "initOptionListList", "Done with Service Call");
        	}

    
	/**
	 * Get individual OptionList (The potential values that a field may take on)
	 */
	public void initOptionList()
		throws DataException, ServiceException
    		{
		String OPTION_LIST_LIST = "SccOptionListList";
		String OPTION_LIST = "XcsOptionsList";
		String OPTION_LIST_AUX = "SccOptionList";

		LoggingUtils.setLogFileMsgPrefix ("SccAdmin");	
		String fn = m_binder.getLocal("SCC_ADMIN_FUNCTIONCODE");
		
		DataBinder SccBinder = null;
		SccBinder = SccDataBinder.getSccBinder ();
		if(SccBinder == null) {  
        		throw new ServiceException(
        			LocaleResources.localizeMessage("!csSccErrCantFindOrCreateSccDataBinder", null)
        			);
			}	

		if(	fn != null) {
			if(	fn.equals("SCC_GETOPTIONLISTLIST")) {
				/* Return list of all OptionList names */
				m_binder.addResultSet( OPTION_LIST_LIST , getOptionListList (SccBinder) );
				m_binder.putLocal("SCC_DRSNAME", OPTION_LIST_LIST ); 			
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_GETOPTIONLIST")) {
				// SCC_OPTIONLISTNAME must be present, because getOptionList calls equals on it; a
				// missing name ends in NullPointerException.
				String optionListName = m_binder.getLocal("SCC_OPTIONLISTNAME");
				/* Return OptionList for single given field */
				m_binder.addResultSet( OPTION_LIST , getOptionList(SccBinder, optionListName) );
				m_binder.putLocal("SCC_DRSNAME", OPTION_LIST ); 				
				/* add keywords to this result set */
				m_binder.addResultSet( OPTION_LIST_AUX , getOptionListKeywords(SccBinder, optionListName) );
				// The keyword rows are fetched a second time for tracing; with doTrace true each
				// row goes to the trace log and to standard output, with the keyword shown as
				// character codes.
				dumpOptionList (true, "getOptionList:" + optionListName, getOptionListKeywords(SccBinder, optionListName) );
				m_binder.putLocal("SCC_DRSAUXNAME", OPTION_LIST_AUX ); 				
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else {
				m_binder.putLocal("SCC_STATUS", "Unknown Function Code " + fn);
				trace(false, "initOptionList", "Unknown/Unsupported function code " + fn);
				}
			}
		trace(false, "initOptionList", "Done with Service Call");
        	}
    

	/**
	 * Get/Set other things in the SCC DataBinder 
	 */
	public void getSetSccBinder()
		throws DataException, ServiceException
    		{
		String CONFIG = "SccConfig";
		String CONFIG_CHOICES = "SccConfigChoices";
		String RULE_LIST = "SccRuleList";
		String CATEGORY_RULES = "SccCategoryRules";
		String CATEGORIZER_ENGINE = "SccCategorizerEngine";
		String QUERY_TREES = "SccQueryTrees";
		String FILETYPE_MAP = "SccFiletypeMap";
		String RULESETNAMES_LIST = "SccRulesetNamesList";
		String RULESET = "SccRuleset";
		String FIELD_PROPERTIES = "SccFieldProperties";

		LoggingUtils.setLogFileMsgPrefix ("SccAdmin");

		String fn = m_binder.getLocal("SCC_ADMIN_FUNCTIONCODE");

		DataBinder sccBinder = null;
		sccBinder = SccDataBinder.getSccBinder ();
		if(sccBinder == null) {
		       	throw new ServiceException(
        			LocaleResources.localizeMessage("!csSccErrCantFindOrCreateSccDataBinder", null)
        			);
			}
	
		if(	fn != null) {
	        if(fn.equals("SCC_SETCONFIG")) {
				// Every set operation reads its payload from the request result set whose name the
				// caller places in SCC_DRSNAME, the same local the get operations use to name
				// their output.
				String drs = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drset = (DataResultSet) m_binder.getResultSet( drs );
				setConfig(sccBinder, drset);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}			
			else if(fn.equals("SCC_GETRULELIST")) {
				m_binder.addResultSet( RULE_LIST , getRuleList(sccBinder) );
			    	m_binder.putLocal("SCC_DRSNAME", RULE_LIST );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_GETCATEGORYRULES")) {
				m_binder.addResultSet( CATEGORY_RULES , getCategoryRules(sccBinder) );
			    	m_binder.putLocal("SCC_DRSNAME", CATEGORY_RULES );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_SETCATEGORYRULES")) {
				String resultSetName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drset = (DataResultSet) m_binder.getResultSet( resultSetName );
				setCategoryRules(sccBinder, drset);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_SETOPTIONLIST")) {
				String listName = m_binder.getLocal("SCC_OPTIONLISTNAME");

				String drsName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drsOptionList = (DataResultSet) m_binder.getResultSet( drsName );
				// doTrace is false here, so this dump writes nothing.
				dumpOptionList (false, "setOptionList:" + listName, drsOptionList );
				setOptionList (sccBinder, listName, drsOptionList);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_SETFIELDPROPS")) {
                                String drs = m_binder.getLocal("SCC_DRSNAME");
                                DataResultSet drset = (DataResultSet) m_binder.getResultSet( drs );
                                setFieldProperties(sccBinder, drset);
                                m_binder.putLocal("SCC_STATUS", "SCC_OK");
                                }
			else if(fn.equals("SCC_GETCATEGORIZERENGINE")) {
				trace(false, "getSetSccBinder", "Call getCategorizerEngine( )");
				m_binder.addResultSet( CATEGORIZER_ENGINE , getCategorizerEngine(sccBinder) );
			    	m_binder.putLocal("SCC_DRSNAME", CATEGORIZER_ENGINE );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_SETCATEGORIZERENGINE")) {
				String resultSetName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drset = (DataResultSet) m_binder.getResultSet( resultSetName );
				setCategorizerEngine(sccBinder, drset);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_GETQUERYTREES")) {
				trace(false, "getSetSccBinder", "Call getQueryTrees( )");
				m_binder.addResultSet( QUERY_TREES , getQueryTrees(sccBinder) );
			    	m_binder.putLocal("SCC_DRSNAME", QUERY_TREES );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_BUILDQUERYTREE")) {
				String drsName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drset = (DataResultSet) m_binder.getResultSet(drsName);
				// Query-tree build and delete put their returned message into SCC_STATUS instead
				// of SCC_OK, because those helpers return failures as text rather than throwing.
				String statusMsg = buildQueryTree(sccBinder, drset);
			    	m_binder.putLocal("SCC_STATUS", statusMsg);
				}
			else if(fn.equals("SCC_DELETEQUERYTREE")) {
				String drsName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drset = (DataResultSet) m_binder.getResultSet(drsName);
				String statusMsg = deleteQueryTree(sccBinder, drset);
			    	m_binder.putLocal("SCC_STATUS", statusMsg);
				}
			else if(fn.equals("SCC_GETFILETYPEMAP")) {
				m_binder.addResultSet( FILETYPE_MAP , getFiletypeMap(sccBinder) );
			    	m_binder.putLocal("SCC_DRSNAME", FILETYPE_MAP );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_SETFILETYPEMAP")) {
				String resultSetName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drsFiletypeMap = (DataResultSet) m_binder.getResultSet( resultSetName );
				setFiletypeMap(sccBinder, drsFiletypeMap);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_GETRULESETNAMESLIST")) {
				m_binder.addResultSet( RULESETNAMES_LIST , getRulesetNamesList(sccBinder) );
			    	m_binder.putLocal("SCC_DRSNAME", RULESETNAMES_LIST );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_GETRULESET")) {
				// The ruleset name selects the binder result set SccRs_ plus that name; a name
				// with no such set makes getRuleset throw DataException.
				String rulesetName = m_binder.getLocal("SCC_RULESETNAME");
				m_binder.addResultSet( RULESET , getRuleset(sccBinder, rulesetName) );
			    	m_binder.putLocal("SCC_DRSNAME", RULESET );
			    	m_binder.putLocal("SCC_STATUS", "SCC_OK"); 
				}
			else if(fn.equals("SCC_SETRULESET")) {
				String rulesetName = m_binder.getLocal("SCC_RULESETNAME");
				String drsName = m_binder.getLocal("SCC_DRSNAME");
				DataResultSet drsRuleset = (DataResultSet) m_binder.getResultSet( drsName );
				setRuleset (sccBinder, rulesetName, drsRuleset);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_DELETERULESET")) {
				String rulesetName = m_binder.getLocal("SCC_RULESETNAME");
				// Deleting an unknown ruleset still reports SCC_OK, because deleteRuleset returns
				// quietly when the name or its result set is absent.
				deleteRuleset(sccBinder, rulesetName);
				m_binder.putLocal("SCC_STATUS", "SCC_OK");
				}
			else if(fn.equals("SCC_GETFIELDPROPERTIES")) {
                		m_binder.addResultSet( FIELD_PROPERTIES , getFieldProperties(sccBinder) );
                		m_binder.putLocal("SCC_DRSNAME", FIELD_PROPERTIES );
                		m_binder.putLocal("SCC_STATUS", "SCC_OK"); 	
				}
                	else if(fn.equals("SCC_SETFIELDPROPERTIES")) {
                        	String resultSetName = m_binder.getLocal("SCC_DRSNAME");
                        	DataResultSet drset = (DataResultSet) m_binder.getResultSet( resultSetName );
                        	setFieldProperties(sccBinder, drset);
                        	m_binder.putLocal("SCC_STATUS", "SCC_OK");
                        	}			
		        else {
				m_binder.putLocal("SCC_STATUS", "Unknown Function Code " + fn);
				trace(false, "getSetSccBinder", "Unknown/Unsupported function code " + fn);
				}
			}
		trace(false, "getSetSccBinder", "Done with Service Call");
    		}

	/**
	 * Get Configuration Properties
	 */
	private DataResultSet getConfig(DataBinder sccBinder) 
		throws DataException
		{
		final String [] CONFIG =
			{	"Property",
				"Value"
			};
		final int PROPERTY	= 0;
		final int VALUE		= 1;
		DataResultSet drset = new DataResultSet(CONFIG);

		// Only local data keys beginning with scc are exposed, minus the two binder version keys
		// and any key starting with sccBatchCat or scc_HIDDEN_. For example sccStrictXML=true
		// becomes a row, while sccBatchCatX and idcFoo are skipped. Row order follows the
		// Properties key enumeration, which has no defined order.
		Properties p = sccBinder.getLocalData();
		/* select out only those that start with scc */
		Enumeration e = p.keys ();
		while (e.hasMoreElements () ) {
			String k = (String) e.nextElement();
			if(!(k.startsWith("scc") ) ) {
			        continue;
			   	}
			if(k.equals ("sccBinderMajorVersion") ) {
				;
			   	}
			else if(k.equals ("sccBinderMinorVersion") ) {
				;
			   	}
			else if(k.startsWith ("sccBatchCat") ) {
				;
			   	}
			else if(k.startsWith ("scc_HIDDEN_") ) {
				;
			   	}
			else {	
				Vector v = new Vector();
				v.addElement(k);
				v.addElement((String) p.get(k) );
				drset.addRow(v);
			   	}
			}
		return drset;
		}

	/**
	 * Get Valid Configuration Property Values
	 */
	private DataResultSet getConfigChoices(DataBinder sccBinder) 
		throws DataException
		{
		final String [] CONFIG_CHOICES = 
			{	"Property",
				"ValueChoices"
			};
		final int PROPERTY	= 0;
		final int VALUE		= 1;

		// Each allowed value is its own row keyed by property name: six true/false properties give
		// 12 rows and sccXMLConversion adds three, 15 rows in all.
		DataResultSet drset = new DataResultSet(CONFIG_CHOICES);

		/* Add 'valid' choices for configuration items */
		addTrueFalse (drset, "sccStrictXML");
		addTrueFalse (drset, "sccExtractMetadataOnly");
		addTrueFalse (drset, "sccProximitySpanPunctuation");
		addTrueFalse (drset, "sccRetainIntermediateXML");
		addTrueFalse (drset, "sccTruncateToFieldLength");
		addTrueFalse (drset, "sccRequireNonBlankValue");

		Vector v = new Vector();
		v = new Vector();
		v.addElement("sccXMLConversion");
		v.addElement("Flexiondoc");
		drset.addRow(v);

		v = new Vector();
		v.addElement("sccXMLConversion");
		v.addElement("SearchML");
		drset.addRow(v);

		v = new Vector();
		v.addElement("sccXMLConversion");
		v.addElement("None");
		drset.addRow(v);

		return drset;
		}

	/**
	 * Appends two rows for varName, true then false, in the Property/ValueChoices shape built by
	 * getConfigChoices.
	 */
	private void addTrueFalse(DataResultSet drset, String varName) {
		Vector v = new Vector();
		v.addElement(varName);
		v.addElement("true");
		drset.addRow(v);
		v = new Vector();
		v.addElement(varName);
		v.addElement("false");
		drset.addRow(v);
		}

	/**
	 * Appends four rows pairing logType with NONE, ERROR, WARNING and INFO, in that order, in the
	 * same two-column shape as addTrueFalse.
	 */
	private void addLogLevels(DataResultSet drset, String logType) {
		Vector v = new Vector();
		v.addElement(logType);
		v.addElement("NONE");
		drset.addRow(v);
		v = new Vector();
		v.addElement(logType);
		v.addElement("ERROR");
		drset.addRow(v);
		v = new Vector();
		v.addElement(logType);
		v.addElement("WARNING");        
		drset.addRow(v);    
		v = new Vector();
		v.addElement(logType);        
		v.addElement("INFO");
		drset.addRow(v);
		}

	/**
	 * Get Rule List
	 */
	private DataResultSet getRuleList(DataBinder sccBinder) 
		throws DataException
		{ 

		// The binder's RuleList is returned as it is; a missing or empty list raises DataException
		// rather than giving the caller an empty response.
		DataResultSet  drsrl = (DataResultSet)sccBinder.getResultSet( "RuleList" );
	    	if(drsrl == null || !(drsrl.isRowPresent())) {
			trace(false, "getFieldList", "Done with Service Call but no rule names found"); 
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindRuleNameList", null)
				);
		   	}
		return drsrl;		
		}
	
	/**
	 * Get One Ruleset
	 */
	private DataResultSet getRuleset (DataBinder sccBinder, String rulesetName)
		throws DataException
		{	
		DataResultSet drsrs = (DataResultSet) sccBinder.getResultSet( "SccRs_" + rulesetName );
		if (drsrs == null) {
		    trace(false, "getRuleset", "Ruleset " + rulesetName + " not in SCC Binder" );
	      		// The ruleset name is encoded into the message so the localized error names the
	      		// ruleset that was not found.
	      		String errMsg =	LocaleUtils.encodeMessage(
        				"csSccErrCannotFindRuleset", null, rulesetName);

		      	throw new DataException(
				LocaleResources.localizeMessage (errMsg, null)
        			);
		   	}
	  	return(drsrs);		
	  	}


	/**
	 * Get/Set Category Rules
	 */
	private DataResultSet getCategoryRules (DataBinder sccBinder)
		throws DataException {

	    String statusMsg;
	
		/* Fetch CategoryRules from SCCBinder */
		DataResultSet drs = (DataResultSet) sccBinder.getResultSet ( "CategoryRules" );
		if (drs == null) {
		    	statusMsg = "Cannot find CategoryRules ResultSet - cannot continue";
			trace(false, "getCategoryRules", statusMsg);
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindCategoryRulesResultSet", null)
				); 
			}
		return drs;
		}


	private void setCategoryRules (DataBinder sccBinder, DataResultSet drs)
		throws ServiceException {
		
		// Column 3 holds the last-modified value; rows carrying the marker TIMESTAMP_NEEDED get a
		// fresh SccTimestamp value, and every other row keeps what the client sent.
		final int TIME_STAMP = 3;

		drs.first();
		while(drs.isRowPresent()) {
			String crLastModified = drs.getStringValue(TIME_STAMP);

			// Check to see if we need to insert timestamp 
			if(crLastModified.equals("TIMESTAMP_NEEDED")) {
				int index = drs.getCurrentRow();
				// The row is converted to strings, the timestamp is written into column 3, and the
				// row is put back at the same index.
				Vector row = SccUtils.forceVectorToString(drs.getCurrentRowValues());
				row.setElementAt ( SccTimestamp.makeTimestamp(), TIME_STAMP );
				drs.setRowValues(row, index);	
				}
			drs.next();
			}			
		// The incoming set replaces CategoryRules entirely and saveSccBinder then rewrites the
		// binder file, so any rule the client leaves out is gone from the stored copy.
		sccBinder.removeResultSet ( "CategoryRules" );
		sccBinder.addResultSet("CategoryRules", drs);

		/* Rewrite the scc DataBinder file */

		SccDataBinder.saveSccBinder(sccBinder);
		}


	private DataResultSet getCategorizerEngine (DataBinder sccBinder)
		throws DataException {

	    String statusMsg;
	
		/* Fetch CategorizerEngine from SCCBinder */
		DataResultSet drs = (DataResultSet) sccBinder.getResultSet ( "CategorizerEngine" );
		if (drs == null) {
		    	statusMsg = "Cannot find CategorizerEngine ResultSet - cannot continue";
			trace(false, "getCategorizerEngine", statusMsg);
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindCategorizerEngineResultSet", null)
				); 
			}
		return drs;
		}


	private void setCategorizerEngine (DataBinder sccBinder, DataResultSet drs)
		throws ServiceException {
		
		// Whole-table replacement followed by a save; no columns are checked here, though
		// buildQueryTree later reads the engine name from column 0, the extractor class from
		// column 3 and its config from column 4.
		sccBinder.removeResultSet ( "CategorizerEngine" );
		sccBinder.addResultSet("CategorizerEngine", drs);
		SccDataBinder.saveSccBinder(sccBinder);		
		}


	private DataResultSet getQueryTrees_V70 (DataBinder sccBinder)
		throws DataException, ServiceException {

	    String statusMsg;
	    
		// Builds query trees from the single ruleset SccRs_Default, whereas getQueryTrees covers
		// every ruleset listed in RulesetNamesList.
		ResultSet rsFieldRuleList =  sccBinder.getResultSet ( "SccRs_Default" );
		if (rsFieldRuleList == null) {
		    	statusMsg = "Internal Error - Cannot find Default FieldRuleList ResultSet - cannot continue";
			trace(false, "getQueryTrees_V70", statusMsg);
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindDefaultFieldRulesResultSet", null)
				);
			} 

		// Both helpers throw DataException when their binder set is missing, so the method fails
		// before any tree is computed.
		ResultSet rsCategoryRules = getCategoryRules(sccBinder);
		ResultSet rsCategorizerEngine = getCategorizerEngine(sccBinder);

		return (
			SccQueryTreeManager.getQueryTrees(  rsFieldRuleList, rsCategoryRules,
							    rsCategorizerEngine,
							    SccDataBinder.getFieldList (false) ) 
			);
		}


	private DataResultSet getQueryTrees (DataBinder sccBinder)
		throws DataException, ServiceException {


	    	String statusMsg;
	
		final String RS_PREPEND = "SccRs_";
		trace(false, "getQueryTrees", "Function entry ..."); 
	
		// RulesetNamesList drives the loop: its first column names each ruleset, whose field rules
		// are stored under SccRs_ plus that name.
		ResultSet rsRulesets = sccBinder.getResultSet ( "RulesetNamesList" );
		if (rsRulesets == null) {
		    	statusMsg = "Internal Error - Cannot find Ruleset List - cannot continue";
			trace(false, "getQueryTrees", statusMsg);
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindRulesetList", null)
				);
			} 

		// Category rules, engines and the field list are shared by every ruleset; only the field
		// rule list changes on each pass.
		ResultSet rsCategoryRules = getCategoryRules(sccBinder);
		ResultSet rsCategorizerEngine = getCategorizerEngine(sccBinder);
		// Collects the rows from all rulesets, using the column layout in
		// SccDefs.QUERY_TREES_COLUMNS.
		DataResultSet rsCombinedQueryTrees = new DataResultSet (SccDefs.QUERY_TREES_COLUMNS);

		rsRulesets.first();
		while (rsRulesets.isRowPresent () ) {
			String rsName = rsRulesets.getStringValue(0);

			ResultSet rsFieldRuleList =  sccBinder.getResultSet ( RS_PREPEND + rsName );
			// A name listed in RulesetNamesList without its SccRs_ result set aborts the whole
			// request rather than being skipped.
			if (rsFieldRuleList == null) {
		    		statusMsg = "Internal Error - Cannot find FieldRuleList " + rsName + " - cannot continue";
				trace(false, "getQueryTrees", statusMsg);
		      		String errMsg =	LocaleUtils.encodeMessage(
        						"csSccErrUnexEOFReadingXML", null, rsName);

		      		throw new DataException(
					LocaleResources.localizeMessage (errMsg, null)
					);
				}

			ResultSet rsQueryTrees = SccQueryTreeManager.getQueryTrees(
									rsFieldRuleList, rsCategoryRules,
									rsCategorizerEngine,
							    		SccDataBinder.getFieldList (false) );

			// Rows whose first three values match a row already collected are dropped, so when two
			// rulesets yield the same tree the one from the earlier listed ruleset is kept.
			mergeQueryTreesNoDups(rsQueryTrees, rsCombinedQueryTrees);

			rsRulesets.next();
			}
		return (rsCombinedQueryTrees);
		}		

	private void mergeQueryTreesNoDups(ResultSet rsQT, DataResultSet drsTotal) {

		// Each row is rebuilt as a vector of its string values so it can be compared against and
		// added to the combined set.
		rsQT.first();
		int fieldCount = rsQT.getNumFields();
		while(rsQT.isRowPresent()) {
			Vector newRow = new Vector();
			for (int i=0; i<fieldCount; i++) {
				String d = rsQT.getStringValue(i);
				newRow.add(d);
			}
			addRowIfUnique(newRow, drsTotal);
			rsQT.next();			
		}
	}

	/**
	 * Add the row unless a row with the same first three values already exists.
	 */
	private void addRowIfUnique(Vector newRow, DataResultSet drs) {
		// Scans every collected row, so merging n rows costs on the order of n squared
		// comparisons. Columns 0, 1 and 2 are compared in turn; the first row matching on all
		// three ends the method without adding. For example, incoming (Title, Eng1, TaxA) matches
		// stored (Title , Eng1, TaxA) and is dropped.
		int rowSize = newRow.size();
		drs.first();
		while(drs.isRowPresent()) {
			Vector r = drs.getCurrentRowValues();
			if(areEqualVectorValues(newRow, r, 0)==false) {
				drs.next();				
				continue;
			}
			if(areEqualVectorValues(newRow, r, 1)==false) {
				drs.next();				
				continue;
			}
			if(areEqualVectorValues(newRow, r, 2)==false) {
				drs.next();				
				continue;
			}
			else {
				return;
			}
		}
		drs.addRow(newRow);
	}

	/**
	 * Both values are trimmed first, so leading or trailing spaces never make rows differ; the
	 * comparison is still case sensitive.
	 */
	private boolean areEqualVectorValues(Vector v1, Vector v2, int idx) {
		String valA = ((String)v1.elementAt(idx)).trim();
		String valB = ((String)v2.elementAt(idx)).trim();
		return(valA.equals(valB));
	}

	/**
	 * Build a single query tree, or update its root link when the
	 * taxonomy cache action is not "build".
	 *
	 * This method is expecting a single row in the DRS, which is like so:
	 *
	 * TabularRowFormat = fieldName | catEngineName | taxonomyName | taxonomyTitle | taxonomyDescription | showInSearchResults | ... | taxonomyCacheAction (column 7)
	 */
	private String buildQueryTree(DataBinder sccBinder, DataResultSet drsQueryTree)
		throws DataException
	{
		// Only row 0 is read and any further rows are ignored; column 6 is not used, and column 7
		// carries the cache action.
		Vector qtRow = drsQueryTree.getRowValues(0);
		String qtFieldName = (String)qtRow.elementAt(0);
		String qtCatEngineName = (String)qtRow.elementAt(1);
		String qtTaxonomyName = (String)qtRow.elementAt(2);
		String qtTaxonomyTitle = (String)qtRow.elementAt(3);
		String qtTaxonomyDescription = (String)qtRow.elementAt(4);
		String qtShowInSearchResults = (String)qtRow.elementAt(5);
		String qtTaxonomyCacheAction = (String)qtRow.elementAt(7);
		
		// Any action other than build, including an empty string, only refreshes the taxonomy's
		// root link with the title and description; nothing is extracted.
		if (!qtTaxonomyCacheAction.equals("build"))
		{
			String statusMsg;
			try {
				statusMsg = SccQueryTreeManager.updateRootLink (qtFieldName, qtCatEngineName, qtTaxonomyName, qtTaxonomyTitle, qtTaxonomyDescription);
				return statusMsg;
			} catch (Throwable th) {
				// Every failure path from here on becomes a returned status string rather than an
				// exception, so getSetSccBinder can still place a message in SCC_STATUS.
				th.printStackTrace();
				statusMsg = "Caught throwable from SccQueryTreeManager.updateRootLink() for fieldName=" +
					qtFieldName + ", catEngineName=" + qtCatEngineName + ", taxonomyName=" + qtTaxonomyName + ": " + th;
				trace(false, "buildQueryTree", statusMsg);
				return	"SccAdminHander.buildQueryTree: " + statusMsg;
			}
		}

		// The engine row is found by matching qtCatEngineName against column 0 of
		// CategorizerEngine; a missing or empty table is reported as a status message.
		DataResultSet drsCategorizerEngine = (DataResultSet)sccBinder.getResultSet("CategorizerEngine");
		if (drsCategorizerEngine == null || !drsCategorizerEngine.isRowPresent()) {
			String statusMsg = "CategorizerEngine list is empty or missing from CC binder.";
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}

		Vector ceRow = drsCategorizerEngine.findRow(0, qtCatEngineName);
		if (ceRow == null) {
			String statusMsg = "CategorizerEngine name '" + qtCatEngineName + "' not found in CC binder.";
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}
		
		final int EXTRACTOR_CLASS_IDX = 3;
		final int EXTRACTOR_CONFIG_IDX = 4;
		// Column 3 names the extractor class and column 4 holds its configuration string, which is
		// passed unchanged to doExtract.
		String extractorClassName = (String)ceRow.elementAt(EXTRACTOR_CLASS_IDX);
		String extractorConfig = (String)ceRow.elementAt(EXTRACTOR_CONFIG_IDX);
		
		Class extractorClass = null;
		try {
			// The class is loaded by name and created through its no-argument constructor; it must
			// implement SccTaxonomyExtractor, otherwise the cast fails and is reported through the
			// catch below.
			extractorClass = Class.forName(extractorClassName);
		} catch (ClassNotFoundException cnf) {
			String statusMsg = "ClassNotFoundException thrown for " + extractorClassName; 
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}

		SccTaxonomyExtractor extractor = null;
		try {
			extractor = (SccTaxonomyExtractor)extractorClass.newInstance();
		} catch (Throwable th) {
			String statusMsg = "Caught throwable while creating instance of extractor class " +
				extractorClassName + ": " + th;
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}
		
		Vector<SccTaxonomyNode> topLevelCategories = null;
		try {
			// doExtract returns the top-level nodes of the named taxonomy; a null or empty result
			// stops the build before SccQueryTreeManager is called.
			topLevelCategories = extractor.doExtract(qtTaxonomyName, extractorConfig);
		} catch (Throwable th) {
			th.printStackTrace();
			String statusMsg = "Caught throwable from " + extractorClassName +
				".doExtract() for taxonomy=" + qtTaxonomyName + ", config=" + extractorConfig + ": " + th;
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}
		
		if (topLevelCategories == null || topLevelCategories.size() == 0) {
			String statusMsg = "Empty taxonomy returned by " + extractorClassName +
				".doExtract() for taxonomy=" + qtTaxonomyName + ", config=" + extractorConfig;
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}

		String statusMsg;
	
		try {
			// On success the status string comes straight from SccQueryTreeManager.buildQueryTree.
			statusMsg = SccQueryTreeManager.buildQueryTree (qtFieldName, qtCatEngineName, qtTaxonomyName, qtTaxonomyTitle, qtTaxonomyDescription, topLevelCategories);
			return statusMsg;
		} catch (Throwable th) {
			th.printStackTrace();
			statusMsg = "Caught throwable from SccQueryTreeManager.buildQueryTree() for fieldName=" +
				qtFieldName + ", catEngineName=" + qtCatEngineName + ", taxonomyName=" + qtTaxonomyName + ": " + th;
			trace(false, "buildQueryTree", statusMsg);
			return	"SccAdminHander.buildQueryTree: " + statusMsg;
		}
	}

	private String deleteQueryTree(DataBinder sccBinder, DataResultSet drsQueryTree) {

		String methodName =	this.getClass().getName() + ".deleteQueryTree";

		// Reads the field, engine and taxonomy names from row 0 and the cache action from column
		// 7, the same layout buildQueryTree uses.
		Vector qtRow = drsQueryTree.getRowValues(0);
		String qtFieldName = (String)qtRow.elementAt(0);
		String qtCatEngineName = (String)qtRow.elementAt(1);
		String qtTaxonomyName = (String)qtRow.elementAt(2);
		String qtTaxonomyCacheAction = (String)qtRow.elementAt(7);
		
		// Unless the action is delete, only the root link is removed and the stored query tree
		// stays; delete removes the tree itself.
		if (!qtTaxonomyCacheAction.equals("delete"))
		{
			String statusMsg;
			try {
				statusMsg = SccQueryTreeManager.deleteRootLink (qtFieldName, qtCatEngineName, qtTaxonomyName);
				return statusMsg;
			} catch (Throwable th) {
				th.printStackTrace();
				statusMsg = "Caught throwable from SccQueryTreeManager.deleteRootLink() for fieldName=" +
					qtFieldName + ", catEngineName=" + qtCatEngineName + ", taxonomyName=" + qtTaxonomyName + ": " + th;
				trace(false, "deleteQueryTree", statusMsg);
				return "SccAdminHandler.deleteQueryTree: " + statusMsg;
			}
		}

		String statusMsg;
	
		try {
			statusMsg = SccQueryTreeManager.deleteQueryTree (qtFieldName, qtCatEngineName, qtTaxonomyName);
			return statusMsg;
		} catch (Throwable th) {
			th.printStackTrace();
			statusMsg = "Caught throwable from SccQueryTreeManager.deleteQueryTree() for fieldName=" +
				qtFieldName + ", catEngineName=" + qtCatEngineName + ", taxonomyName=" + qtTaxonomyName + ": " + th;
			trace(false, "deleteQueryTree", statusMsg);
			return	"SccAdminHandler.deleteQueryTree: " + statusMsg;
		}
	}


	/**
	 * Get Filetype Map
	 */
	private DataResultSet getFiletypeMap(DataBinder sccBinder) 
    		throws DataException
		{ 
    		// Unlike getCategoryRules, no check is made here: when FiletypeMap is absent, null is
    		// handed back to the caller.
    		DataResultSet  drsrl = (DataResultSet)sccBinder.getResultSet( "FiletypeMap" );
		return drsrl;		
		}

	private DataResultSet getRulesetNamesList(DataBinder sccBinder) 
		{ 
		// Likewise returns null when RulesetNamesList is absent, with no exception.
		DataResultSet  drsrnl = (DataResultSet)sccBinder.getResultSet( "RulesetNamesList" );
		return drsrnl;		
		}
  
	/**
	 *  Get OptionList List (all of the OptionList names)
	 */
	private DataResultSet getOptionListList(DataBinder SccBinder) 
		throws DataException
		{ 
		final String [] OPTIONLISTLIST =
			{	"ListName"
			};

		DataResultSet drs_oll; 	
		// Option lists are read from the request binder m_binder, not from the SCC binder passed
		// in. Only consecutive duplicate names are collapsed, so rows must arrive grouped by list
		// name: names A, A, B, A yield A, B, A.
		ResultSet ol = m_binder.getResultSet("XcsOptionLists");
		if (ol == null) {
			trace(false, "getOptionListList", "Done with Service Call but no OptionsList found"); 
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindOptionsListTable", null)
				);
			}
		drs_oll = new DataResultSet(OPTIONLISTLIST);
		
		ol.first();
		// Starting from an empty last name means the first row is always emitted unless its own
		// name is empty.
		String last_n = "";
		while(ol.isRowPresent() ) {
			String n = ol.getStringValue(0);
			if(!(n.equals (last_n) ) ) {
				Vector v = new Vector();
				v.addElement(n);
				drs_oll.addRow(v);
				last_n = n;
				}
			ol.next();
			}
		Vector v = new Vector();
		// $DocType is always appended last as a pseudo-list, which getOptionList answers from
		// XcsDocTypes; with an empty XcsOptionLists table the result holds only this row.
		v.addElement("$DocType");
		drs_oll.addRow(v);
		
		return drs_oll;
		}

	/**
	 * Get Option List
	 */
	private DataResultSet getOptionList(DataBinder SccBinder, String optionListName)
		throws DataException
		{
		final String [] OPTIONLIST =
			{	"Option",
				"Order"
			};

		DataResultSet drs_ol;
		// optionListName must not be null, since equals is called on it.
		if(optionListName.equals ("$DocType") ) {
			return getDocTypesList (SccBinder, optionListName);
			}

		ResultSet xol = m_binder.getResultSet( "XcsOptionLists" );
		// An absent or empty XcsOptionLists table throws, while a list name that matches no row
		// simply yields an empty result.
		if (xol == null || !(xol.isRowPresent())) {
			trace(false, "getOptionList", "Done with Service Call but no OptionsList found"); 
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindOptionsListTable", null)
				);
			}
		drs_ol = new DataResultSet(OPTIONLIST);
		xol.first();
		while(xol.isRowPresent() ) {
			String listName = xol.getStringValue(0);
			if (listName.equals (optionListName) ) {
				Vector v = new Vector();
				// Columns 1 and 2 of each matching row become Option and Order.
				v.addElement(xol.getStringValue(1));
				v.addElement(xol.getStringValue(2));
				drs_ol.addRow(v);
				}
			xol.next();
			}	
		return drs_ol;
		}

	/**
	 * Special case $DocType 
	 */
	private DataResultSet getDocTypesList(DataBinder SccBinder, String optionListName)
		throws DataException
		{
		final String [] OPTIONLIST =
			{	"Option"
			};
		DataResultSet drs_dt;
		ResultSet xdt = m_binder.getResultSet( "XcsDocTypes" );
		if (xdt == null) {
			trace(false, "getDocTypesList", "Done with Service Call but no DocTypes found"); 
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindDocTypesTable", null)
				);
			}
		drs_dt = new DataResultSet(OPTIONLIST);
		xdt.first();
		while(xdt.isRowPresent() ) {
			Vector v = new Vector();
			// Only column 0 of XcsDocTypes is returned, as a one-column Option set with no Order
			// column.
			v.addElement(xdt.getStringValue(0));
			drs_dt.addRow(v);
			xdt.next();
			}	
		return drs_dt;
		}

   
	private DataResultSet getOptionListKeywords(DataBinder sccBinder, String optionListName)
		throws DataException
		{
			
		final String [] OPTIONLISTKEYS =
			{	"category" ,
				"keyword" ,
			    	"weight"			
			};
    		DataResultSet drs_olk = null;
		// Keywords come from the SCC binder's OptionList, whose rows are the list name followed by
		// category, keyword and weight, the layout setOptionList writes.
		ResultSet SCC_ol = sccBinder.getResultSet("OptionList");
		if (SCC_ol == null) {
			trace(false, "getOptionListKeys", "Done with Service Call but no OptionsList found"); 
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrCannotFindOptionsListTable", null)
				);
			}
		drs_olk = new DataResultSet(OPTIONLISTKEYS);
		
		SCC_ol.first();
		while(SCC_ol.isRowPresent() ) {
			String listName = SCC_ol.getStringValue(0);
			if (listName.equals (optionListName) ) {
				Vector v = new Vector();
				v.addElement(SCC_ol.getStringValue(1));
				v.addElement(SCC_ol.getStringValue(2));
				v.addElement(SCC_ol.getStringValue(3));
				drs_olk.addRow(v);				
			    	}
			SCC_ol.next();
			}
	    	return drs_olk;
		}


	private DataResultSet getFieldProperties(DataBinder sccBinder) 
		throws DataException, ServiceException
		{
		final int FIELD_NAME = 0;
		final int OVERRIDE = 1;
		final int USE_DEFAULT = 2;
		final int DEFAULT_VALUE = 3;

    		// One output row is produced for each field in the current field list, in that list's
    		// order; stored properties for fields no longer listed are left out of the result.
    		DataResultSet drset = new DataResultSet(SccDataBinder.DS_FIELDPROPERTIES);

		DataResultSet drset_bd = new DataResultSet();
		drset_bd.copy (sccBinder.getResultSet( "FieldProperties" ) );
		DataResultSet drset_fn = SccDataBinder.getFieldList(false);
		drset_fn.first();
		while(drset_fn.isRowPresent() ) {
			Vector v = new Vector();
			String fieldName = drset_fn.getStringValue(0);
			v.addElement(fieldName);
			// Stored properties are found by matching column 0 to the field name; columns 1 to 3
			// supply override, use-default and default value.
			Vector va = SccUtils.forceVectorToString(drset_bd.findRow(FIELD_NAME, fieldName ) );
			if(va != null) {
				v.addElement(va.elementAt(OVERRIDE) );
				v.addElement(va.elementAt(USE_DEFAULT) );
				v.addElement(va.elementAt(DEFAULT_VALUE));
				}
			else {
				// A field with no stored row gets false, false and an empty default value.
				v.addElement("false");
				v.addElement("false");
				v.addElement("");
				}
			drset.addRow(v);
			drset_fn.next();
            		}
		return drset;
        	}

	/**
	 * Set configuration properties in IDC SCC DataBinder
	 */
	private void setConfig(DataBinder sccBinder, DataResultSet drset)
		throws DataException, ServiceException
		{
		// Each row's column 0 becomes a key and column 1 its value in the binder's local data;
		// existing keys are overwritten and keys missing from the input are kept. Keys are not
		// filtered, so names getConfig hides can still be written. Properties rejects a null key
		// or value with NullPointerException.
		Properties prop = sccBinder.getLocalData();

		drset.first();
		// Rows are read by index, so the cursor moves made alongside do not affect which row is
		// used.
		for(int i=0; i<drset.getNumRows(); i++) {
			Vector v = drset.getRowValues(i);
			prop.put(v.elementAt(0), v.elementAt(1) );
			drset.next();
			}

		sccBinder.setLocalData(prop);

		/* Rewrite the scc DataBinder file */
		SccDataBinder.saveSccBinder (sccBinder);
    		}

	/**
	 * Set 1 ruleset in IDC SCC DataBinder
	 */
	private void setRuleset (DataBinder sccBinder, String rulesetName, DataResultSet drsRuleset)
		throws DataException, ServiceException
		{
		DataResultSet drsrn = (DataResultSet) sccBinder.getResultSet( "RulesetNamesList" );
		// An absent or empty RulesetNamesList stops the save with DataException, so the list must
		// already hold at least one name before any ruleset can be stored.
		if(drsrn == null || !(drsrn.isRowPresent() ) ) {
		    	trace (false, "setRuleset", "RulesetNamesList missing or corrupted");
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrRulesetNamesListMissingOrCorrupted", null)
				);
		   	}
		else {
			// A new name is appended to the list; for a known name the old SccRs_ set is removed
			// first so the add below replaces it. For example, saving Legal stores the rows under
			// SccRs_Legal.
			Vector v = SccUtils.forceVectorToString(drsrn.findRow(0, rulesetName));
			if (v == null) {
				/* new ruleset - put on list */		
				Vector vn=new Vector();
				vn.addElement(rulesetName);
                  		drsrn.addRow(vn);
				}
            		else {
				/* remove existing ruleset:  */
				sccBinder.removeResultSet("SccRs_" + rulesetName);
				}            
			trace (false, "setRuleset", "Saving Ruleset " + rulesetName);
			sccBinder.addResultSet( "SccRs_"+rulesetName , drsRuleset);
			/* Rewrite the scc DataBinder file */
			SccDataBinder.saveSccBinder(sccBinder);
			}
		}


	/**
	 * Delete 1 ruleset in IDC SCC DataBinder
	 */
	private void deleteRuleset (DataBinder sccBinder, String rulesetName)
		throws DataException, ServiceException
		{
		DataResultSet drsrn = (DataResultSet) sccBinder.getResultSet( "RulesetNamesList" );
		// Same precondition as setRuleset: the names list must exist and hold at least one row, or
		// DataException is thrown.
		if (drsrn == null || !(drsrn.isRowPresent()) ) {
		    	trace (false, "deleteRuleset", "RulesetNamesList missing or corrupted"); 
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrRulesetNamesListMissingOrCorrupted", null)
				); 
		   	}
		else {
			// A name not in the list, or a listed name without its SccRs_ set, returns without
			// error or save; in the second case the list entry remains.
			Vector v = drsrn.findRow(0, rulesetName);
			if (v == null) {
		    		trace (false, "deleteRuleset", "Ruleset " + rulesetName + " not found in RulesetNamesList");
				return;
				}
			DataResultSet drsrs = (DataResultSet)sccBinder.getResultSet( "SccRs_" + rulesetName);
		 	if (drsrs == null) {
		      		trace(false, "getRuleset", "Ruleset " + rulesetName + " not in SCC Binder" );
		      		return;
		      	}
			trace (false, "deleteRuleset", "Removing Ruleset " + rulesetName);
			// deleteCurrentRow acts on the cursor position left by the findRow lookup above; the
			// ruleset set is removed afterwards and the binder saved last.
			drsrn.deleteCurrentRow();
			sccBinder.removeResultSet ("SccRs_"+rulesetName); 
			/* Rewrite the scc DataBinder file */
			SccDataBinder.saveSccBinder(sccBinder);
			}
		}



	/**
	 * Set field properties (table)
	 */
	private void setFieldProperties(DataBinder sccBinder, DataResultSet drset)
		throws DataException, ServiceException
		{
        	final int FIELD_NAME =  0;
        	final int DEFAULT_VALUE = 1;
        
    		// Rows are added as given to a fresh set with the DS_FIELDPROPERTIES columns, which
    		// then replaces FieldProperties entirely; fields the client omits lose their stored
    		// values, and getFieldProperties then shows defaults for them.
    		DataResultSet drs = new DataResultSet(SccDataBinder.DS_FIELDPROPERTIES);

		drset.first();
		while(drset.isRowPresent() ) {
			Vector v = drset.getCurrentRowValues();
			drs.addRow(v);
			drset.next();
	    		}		
	    	sccBinder.removeResultSet ( "FieldProperties" );
		sccBinder.addResultSet("FieldProperties", drs);

		/* Rewrite the scc DataBinder file */
		SccDataBinder.saveSccBinder(sccBinder);
		}


	/**
	 * Set one OptionList in IDC SCC DataBinder
	 */
	private void setOptionList(DataBinder sccBinder, String listName, DataResultSet drsOptionList)
		throws DataException, ServiceException
		{
		/* read in OptionList, delete any rows with this list name & put
			rows from drsOptionList back into OptionList */
		trace(false, "setOptionList", "Creating replacement OptionList ResultSet");
		// olNew is filled from the stored OptionList and edited, and only then swapped into the
		// binder.
		DataResultSet olNew = new DataResultSet();
		ResultSet ol = sccBinder.getResultSet ( "OptionList" );
		if (ol == null)  {
			trace(false, "setOptionList", "getResultSet(\"RS_OPTIONLIST\") returned bloody NULL, eh?");
			throw new DataException(
				LocaleResources.localizeMessage("!csSccErrOptionListResultSetMissingOrCorrupted",null)
				);
			}
		olNew.copy (ol);
		trace(false, "setOptionList", "Removing all OptionList rows for list = " + listName); 	

		int optionsRemoved = 0;
		olNew.first();
		// The cursor advances only past kept rows; after deleteCurrentRow the loop tests the row
		// now under the cursor, relying on the delete to leave it on the following row.
		while(olNew.isRowPresent() ) {
			// Stored names are trimmed before comparison, so a stored name " Colors " matches
			// listName Colors.
			String rsListName = olNew.getStringValue(0).trim();
			if (rsListName.equals (listName) ) {
				olNew.deleteCurrentRow();
				optionsRemoved++;
			    	}
			else {
			   	olNew.next();
			   	}
			}
		trace(false, "setOptionList", "Done removing all OptionList rows for " +
			       "list = " + listName + " - rules removed = " + optionsRemoved);

		int newOptionCount = drsOptionList.getNumRows();    
		trace(false, "setOptionList", "Adding new OptionList rows " +
			       "for list = " + listName + "; rowcount = " + newOptionCount);
		
		drsOptionList.first();
		// Each client row supplies category, keyword and weight in columns 0 to 2, and the list
		// name is put in front: (Red, red, 10) for list Colors is stored as (Colors, Red, red,
		// 10). An empty input leaves the list with no keyword rows.
		for (int i=0; i<newOptionCount; i++) {
			Vector v = new Vector();
			v.addElement (listName);
			v.addElement (drsOptionList.getStringValue(0));
			v.addElement (drsOptionList.getStringValue(1));
			v.addElement (drsOptionList.getStringValue(2));
			olNew.addRow (v);
			drsOptionList.next();			
			}
		// The rebuilt set replaces OptionList, and the binder file is then rewritten.
		sccBinder.removeResultSet("OptionList");
		sccBinder.addResultSet("OptionList",  olNew);

		/* Rewrite the scc DataBinder file */
		trace(false, "setOptionList", "Rewriting SccBinder");
		SccDataBinder.saveSccBinder(sccBinder);
		trace(false, "setOptionList", "Done with Option List Update");
		}


	/**
	 * Set the FiletypeMap in the SCC DataBinder
	 */
	private void setFiletypeMap(DataBinder sccBinder, DataResultSet drsFiletypeMap)
		throws DataException, ServiceException
		{
		// Whole-table replacement with the client's set, followed by a save of the binder file.
		sccBinder.removeResultSet("FiletypeMap");
		sccBinder.addResultSet("FiletypeMap", drsFiletypeMap);
		/* Rewrite the scc DataBinder file */
		SccDataBinder.saveSccBinder(sccBinder);		    
		}


	/**
	 * Returns a fixed release-information string whatever argument is passed.
	 */
	public static Object idcVersionInfo(Object arg)
    	{
		return "releaseInfo=dev,releaseRevision=$Rev: 97462 $";
    	}


	/**
	 * Place a message into the IDC log file - make the methodname
	 * automatically.  Print to stdout if force is true
	 */
	protected void trace(boolean force, String caller, String msg) {
		// Messages are prefixed with the runtime class name and caller, e.g.
		// renreno.SccAdminHandler.initConfig( ) - text, and go to the
		// renreno trace section; force also prints them to standard output.
		String origin =	this.getClass().getName() + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		Report.trace("renreno", fullMsg, null);
		if (force) {
			System.out.println (fullMsg);
		}
	}


	protected void dumpOptionList(boolean doTrace, String caller, DataResultSet drsOL) {
		if (doTrace) {
		    	// Nothing happens unless doTrace is true. Column 1 of each row is printed as
		    	// decimal character codes so invisible or non-ASCII characters show up: keyword ab
		    	// prints as 97 98.
		    	if (drsOL == null) {
				trace(doTrace, caller, "Negative Option List ResultSet");
				return;				
			}
			drsOL.first();
			while (drsOL.isRowPresent()) {
				List rowData = drsOL.getCurrentRowAsList ();				
				String buf = "option = " + (String)rowData.get(0) + " ; ";
				String indic = (String)rowData.get(1);
				char [] indChars = indic.toCharArray();
				String charValues = "";
				for (int chIdx = 0; chIdx < indChars.length; chIdx++) {
					charValues += (" " + (int)indChars[chIdx]);
					}
				buf += ("keyword =" + charValues + " ; "); 
				buf += "weight = " + (String)rowData.get(2);
				trace (doTrace, caller, buf);
				drsOL.next();
				}
			}
	    	}


	/**
	 * Counts rows by walking the cursor from the first row, then rewinds to the first row so the
	 * caller finds the cursor at the start.
	 */
	private int dbg_countRsRows(ResultSet rs) {
		
		int count=0;
		rs.first();
		while(rs.isRowPresent()) {
			count++;	
			rs.next();
		}
		rs.first();
		return count;
	}

}
