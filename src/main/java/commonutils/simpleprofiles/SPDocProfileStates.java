/*
 * Extends the standard document profile evaluation so that each simple-profile rule becomes
 * per-field settings. evaluateRule walks the rule's RuleFields rows and stores a DataBinder of
 * flags, defaults and derived values for each field in the inherited m_fieldDataMap and
 * m_fieldToRuleMap. When every field has been handled, it computes buddy fields for the rule.
 * Plugin filters named evaluateRule and postEvaluateRule bracket this work and exchange data with
 * it through the cached RuleData and RuleBinder objects in m_cxt. The inherited m_isRequest,
 * m_isSubmit and m_isPreview flags choose which values are computed, and whether results and
 * errors are written into the binder for display or raised.
 */
package commonutils.simpleprofiles;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocProfileStates;
import zendatra.server.PageMerger;
import zendatra.shared.DocProfileData;
import zendatra.shared.DocProfileScriptUtils;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

import java.util.Vector;

public class SPDocProfileStates extends DocProfileStates
{
	@Override
    public void loadDocumentProfile(String metadataSet, boolean isIncoming,
	   ExecutionContext cxt)
	   throws DataException, ServiceException
	{
        // Traces the inputs, including the PCM reservation flag that later turns off required
        // validation in evaluateRule, and then defers entirely to the parent loader.
        if(Report.m_verbose) Report.trace("docprofile", "SPDocProfileStates.loadDocumentProfile: metadata set: " + metadataSet + "; incoming: " + isIncoming + "; isDocProfileDone: " + DataBinderUtils.getBoolean(m_binder, "isDocProfileDone", false) + "; isPcmReservationContentCheckin: " + DataBinderUtils.getLocalBoolean(m_binder, "isPcmReservationContentCheckin", false), null);
	    super.loadDocumentProfile(metadataSet, isIncoming, cxt);
	}

    protected void evaluateRule(DocProfileData ruleData, String profileName,
	   PageMerger pageMerger)
	   throws DataException, ServiceException
	{
		String ruleName = ruleData.getName();
		DataBinder ruleBinder = ruleData.getData();

        // RuleBinder is reset to an empty string so that only a DataBinder a filter places there
        // during this call is picked up below; otherwise a binder left over from an earlier rule
        // would be reused.
        m_cxt.setCachedObject("RuleData", ruleData);
        m_cxt.setCachedObject("RuleBinder", "");

        int result = PluginFilters.filter("evaluateRule", null, null, m_cxt);
        // A filter result of 1 ends the evaluation here, so no field data is recorded for this
        // rule and postEvaluateRule is not run.
        if(result == 1)
        {
            return;
        }

        Object obj = m_cxt.getCachedObject("RuleBinder");
        // A filter may supply a replacement rule binder.
        if((obj != null) && (obj instanceof DataBinder))
        {
            ruleBinder = (DataBinder) obj;
            // The replacement binder is wrapped in a new DocProfileData that keeps the original
            // load time, so the later computeValue calls read the filter's data.
            long loadtime = ruleData.getLastLoadedTs();
            ruleData = new DocProfileData("dpRuleName");
            ruleData.init(ruleBinder, loadtime);
        }
	     DataResultSet drs = (DataResultSet) ruleBinder.getResultSet("RuleFields");

	    if(drs == null)
	    {
			drs = new DataResultSet(DocProfileScriptUtils.DP_FIELD_RULE_COLUMNS);
	    }
	    FieldInfo[] infos = ResultSetUtils.createInfoList(drs, DocProfileScriptUtils.DP_FIELD_RULE_COLUMNS, true);

	    // The code relies on the first two entries of infos being the field-name and type columns
	    // of RuleFields.
	    int fieldNameIndex = infos[0].m_index;
	    int typeIndex = infos[1].m_index;

	    // Required validation outside of requests can be disabled by configuration,
	    // and is skipped for PCM reservation content check-ins.
	    boolean enableRequiredValiationForNonRequest = SharedObjects.getEnvValueAsBoolean("EnableSimpleProfileRequiredValidationForNonRequest", true);
	    if(enableRequiredValiationForNonRequest == true)
	    {
			// Example: with the environment value left at its default of true and
			// isPcmReservationContentCheckin=1 in the local data, the flag becomes false, and
			// isRequired fields get no required setting outside request mode.
			enableRequiredValiationForNonRequest = !DataBinderUtils.getLocalBoolean(m_binder, "isPcmReservationContentCheckin", false);
	    }

	    boolean isError = false;
	    IdcVector fieldNames = new IdcVector();
	    String defaultScriptKey;
	    String defaultScriptKeyType;
	    String defaultScript;
	    String operator;
	    String operatorKey;

	    // Evaluate rule name fields
	    for(drs.first(); drs.isRowPresent(); drs.next())
	    {
	        String fieldName = drs.getStringValue(fieldNameIndex);
		    DataBinder fieldInfo = new DataBinder();
		    // Each field gets a new binder tagged with its rule under fieldName:rule. If a later
		    // rule lists the same field again, its entry replaces the earlier one in both maps.
		    fieldInfo.putLocal(fieldName + ":rule", ruleName);

		    m_fieldDataMap.put(fieldName, fieldInfo);
		    m_fieldToRuleMap.put(fieldName, ruleName);

		    // These keys are reset for each field because the catch block uses them to label and
		    // store the error for whichever phase failed.
		    defaultScriptKey = null;
		  	defaultScript = null;
		  	defaultScriptKeyType = "";
		    operatorKey = null;
	        operator = null;

	    	try
	    	{
			    String type = drs.getStringValue(typeIndex);
			    type = getTypeScriptValue(type);

		    	// Outside request mode, this is the only place where the isRequired flag and its
		    	// message are set.
		    	if((type != null) && (type.length() > 0) && (type.equals("isRequired")))
		    	{
		    	    if(enableRequiredValiationForNonRequest)
		    	    {
	    	      		fieldInfo.putLocal(fieldName + ":" + "isRequired", "1");
	    		        String msg = ruleBinder.getLocal(fieldName + "." + "dprFieldRequiredMsg");
	    	    		if((msg != null) && (msg.length() > 0))
	    	    		{
	    	    	      	fieldInfo.putLocal(fieldName + ":requiredMsg", msg);
	    	    		}
		    	    }
		    	    else
		    	    {
    		            Report.trace("docprofile", "Simple Profile required validation is disabled; rule: " + ruleName + "; field: " + fieldName, null);
		    	    }
		    	}

	    		if(m_isRequest)
	    		{
	    			if((type != null) && (type.length() > 0))
	    			{
	    	      		// In request mode the type flag, for example fieldName:isRequired=1, is
	    	      		// written whatever the configuration switch checked above says.
	    	      		fieldInfo.putLocal(fieldName + ":" + type, "1");
	    		        if(type.equals("isRequired"))
	    		        {
				        	String msg = ruleBinder.getLocal(fieldName + "." + "dprFieldRequiredMsg");
	    		        	if((msg != null) && (msg.length() > 0))
	    		        	{
	    		        	  	fieldInfo.putLocal(fieldName + ":requiredMsg", msg);
	    		        	}
	    		        }
	    			}
	    			else
	    			{
	    		        if(m_isPreview)
	    				{
	    					// In preview, a field with no type still gets the value 1 under its
	    					// own name.
	    					fieldInfo.putLocal(fieldName, "1");
	    				}
	    			}

	    			// Default value
	    			defaultScriptKeyType = "default";
	    	      	defaultScriptKey = fieldName + ":defaultValue";
	    	      	operatorKey = fieldName + ":defaultOperator";
	    			defaultScript = computeValue(COMPUTE_VALUE_MAP[0], fieldName, ruleData, pageMerger);
	    			operator = computeValue(COMPUTE_VALUE_MAP[1], fieldName, ruleData, pageMerger);

	    			if(defaultScript != null)
	    			{
	    		        // Preview keeps the computed default under fieldName:defaultValue so it
	    		        // can be shown; otherwise the default becomes the field's value itself.
	    		        if(m_isPreview)
	    				{
		    		      	fieldInfo.putLocal(defaultScriptKey, defaultScript);
	    				}
	    		        else
	    			    {
	    		          	fieldInfo.putLocal(fieldName, defaultScript);
	    			    }
	    			}

	    			// Default operator
	    			if(operator != null)
	    			{
	    	    		fieldInfo.putLocal(operatorKey, operator);
	    			}

	    			// Custom field data
	    			computeCustomFieldData(fieldName, ruleData, fieldInfo);

	    			//Restricted List Script
	    			computeRestrictedList(fieldName, ruleData, fieldInfo);

	    			//Buddy Fields - Computed After Fields
	    			fieldNames.addElement(fieldName);
	    		}

	    		// Derived values are computed on submit after any default, so outside preview a
	    		// derived value overwrites the default stored under the field name.
	    		if(m_isSubmit)
	    			{
	    				//Derived Value Script
	    				defaultScriptKeyType = "derived";
	    				defaultScriptKey = fieldName + ":derivedValue";
	    				defaultScript = computeValue(COMPUTE_VALUE_MAP[2], fieldName, ruleData, pageMerger);

	    	      if(defaultScript != null)
	    	      {
	    			        if(m_isPreview)
	    				{
	    				  	fieldInfo.putLocal(defaultScriptKey, defaultScript);
	    				}
	    			        else
	    				{
	    				  	fieldInfo.putLocal(fieldName, defaultScript);
	    				}
	    	      }
	    	}

	        }
	    	catch(Exception exp)
	    	{
	    	    // Any failure stops buddy computation for the whole rule, but the remaining fields
	    	    // are still processed.
	    	    isError = true;
	    		if(m_isPreview)
	    		{
	    			// In preview, the localized error is stored under the key of the failing phase
	    			// so it shows beside that field instead of ending the request.
	    			String tmpMsg = LocaleUtils.encodeMessage("csDpComputeError_" + defaultScriptKeyType, ServiceException.getFullErrorMessage(exp), fieldName);
	    			tmpMsg = LocaleResources.localizeMessage(tmpMsg, m_cxt);
	    			fieldInfo.putLocal(defaultScriptKey, tmpMsg);
	    		}
	    		else
	    		{
	    			handleError(exp, profileName, ruleName, fieldName, defaultScriptKeyType, m_isSubmit);
	    		}
	        }
	    }

	    if(!isError && m_isRequest)
	    {
        	try
    		{
    			computeBuddies(fieldNames, ruleData);
            }
        	catch(ServiceException exp)
        	{
        		if(m_isPreview)
        		{
        			// The buddy error message is appended to any existing ErrorMsg, and the result
        			// is stored in the request binder under the rule name.
        			String msg = LocaleUtils.encodeMessage("csDpUnableToEvaluateBuddies", null, profileName, ruleName);
        			String exMsg = m_binder.getLocal("ErrorMsg");
        			if((exMsg != null) && (exMsg.length() > 0))
        			{
         				exMsg = exMsg + "!$\n\n" + msg;
        			}
        			else
        			{
        				exMsg = msg;
        			}
        			m_binder.putLocal(ruleName, exMsg);
        		}
        		else
        		{
        			// Outside preview, a buddy failure is only reported as a warning, and the
        			// rule's field data stays in place.
        			Report.warning(null, exp, "csDpUnableToEvaluateBuddies", new Object[] {profileName, ruleName});
        		}
            }
    	}

        // The result of the post filter is not checked.
        PluginFilters.filter("postEvaluateRule", null, null, m_cxt);
    }

    /**
     * Replaces the standard metadata field display attribute in the field row when the
     * active profile belongs to a metadata set other than Document.
     *
     * @param fieldName The name of the field in the document profile
     * @param row The resultset row for the field
     * @param infos The columns of the resultset row
     */
	@Override
	protected void mergeInFieldInfo(String fieldName, Vector row, String[] infos)
	{
        // Get the active profile, cached in the context as ProfileData.
        DocProfileData profileData = (DocProfileData)m_cxt.getCachedObject("ProfileData");
        // When no profile is cached, the parent's standard merge applies.
        if(profileData == null)
        {
        	super.mergeInFieldInfo(fieldName, row, infos);
        	return;
        }
        DataBinder profileBinder = profileData.getData();
        String metaSetName = profileBinder.getLocal("dMetadataSet");
        // For a metadata set other than Document, only the display attribute in column 2 is
        // changed and the parent merge is skipped. A null dMetadataSet is treated like Document.
        if((metaSetName != null) && !metaSetName.equals("Document"))
        {
        	// Standard Meta Fields Attribute is displaying, so replace with non_standard
        	Object displayAttr = row.elementAt(2);
        	if(displayAttr.equals("std_meta_field_display"))
        	{
            	row.setElementAt("non_std_meta_field_display", 2);
        	}
        }
        else 
        	super.mergeInFieldInfo(fieldName, row, infos);
	}

  public static Object idcVersionInfo(Object m)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 175537 $";
  }

}
