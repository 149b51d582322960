/*
 * Helpers that prepare simple-profile data in DataBinders: the ProfileRules table, the
 * access-limit fields and the Idoc Script link conditions built from them, global rule values, and
 * profile flags. updateLimitAccessValues copies the six access fields from the input binder to the
 * output binder and marks dpHasLinkScripts when any of them is set. checkLinkScripts later reads
 * the same fields from the profile binder, together with the profile's activation rule, to write
 * the check-in and search link scripts. All methods are static and work only on the binders and
 * context passed in.
 */
package commonutils.simpleprofiles;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Properties;
import java.util.Vector;

public class SPProfileUtils
{
    public static String m_rulesTableName = "ProfileRules";
    public static String[] m_ruleColumns = new String[]
    {
    	"dpRuleName",
    	"dpRulePriority"
    };

    /**
     * The prefix of each name selects the access test. The Checkin or Search suffix selects the
     * right, W or R, and which link script the field belongs to.
     */
    public static String[] m_limitAccessFields = new String[]
    {
    	"dSecurityGroupCheckin",
    	"dDocAccountCheckin",
    	"dRoleCheckin",
    	"dSecurityGroupSearch",
    	"dDocAccountSearch",
    	"dRoleSearch"
    };

    public static String[] m_searchOrderFieldColumns = new String[]
    {
        "dField",
        "dIsAscending"
    };

    /**
     * Request routing fields that removeNonProfileFields strips from a binder.
     */
    public static String[] m_nonProfileFields = new String[]
    {
    	"RedirectParams",
    	"RedirectUrl",
    	"IdcService"
    };

	/**
	 * Creates and attaches an empty ProfileRules table on first use, so callers always get a table
	 * they can add rows to.
	 */
	public static DataResultSet getOrAddRules(DataBinder binder)
    {
	    DataResultSet drset = (DataResultSet)binder.getResultSet(m_rulesTableName);
    	if(drset == null)
    	{
    	    drset = new DataResultSet(m_ruleColumns);
    	    binder.addResultSet(m_rulesTableName, drset);
    	}
    	return drset;
    }

	public static void addRule(DataBinder binder, String ruleName)
		throws DataException
	{
	    DataResultSet ruleSet = getOrAddRules(binder);
	    int nameIndex = ResultSetUtils.getIndexMustExist(ruleSet, "dpRuleName");
	    // A rule already present under the same name is left unchanged, so adding a name twice
	    // keeps one row; a new rule gets priority top.
	    Vector row = ruleSet.findRow(nameIndex, ruleName);
	    if(row == null)
	    {
	    	Properties props = new Properties();
	    	props.put("dpRuleName", ruleName);
	    	props.put("dpRulePriority", "top");
	    	SPUtils.addResultSetRow(ruleSet, props);
	    }
	}

	public static String getItemParams()
	{
		// Idoc Script fragment for item URLs; dIsUserProfiles is included only when it is true.
		String params = "&dMetadataSet=<$url(dMetadataSet)$><$if dIsUserProfiles and isTrue(dIsUserProfiles)$>&dIsUserProfiles=1<$endif$>&dpName=<$urlEscape7Bit(dpName)$>";
		return params;
	}

	public static void updateLimitAccessValues(DataBinder inputBinder, DataBinder outputBinder, boolean isUpgrade)
	{
		String checkinScript = null;
		String searchScript  = null;

		int numFields = m_limitAccessFields.length;
		for(int i = 0; i < numFields; i++)
		{
			String fieldName = m_limitAccessFields[i];
			String fieldValue = inputBinder.getLocal(fieldName);

			// A missing value removes the field from the output binder, so clearing a field in the
			// input also clears it in the output.
			if(SPUtils.isValueMissing(fieldValue))
			{
				outputBinder.removeLocal(fieldName);
			}
			else
			{
				outputBinder.putLocal(fieldName, fieldValue);

				String right = null;
				if(fieldName.endsWith("Checkin"))
				{
					right = "W";
				}
				else
				{
					right = "R";
				}

				String clause = null;
				if(fieldName.startsWith("dSecurityGroup"))
				{
					// Example: dSecurityGroupCheckin=Public gives userHasGroupPrivilege("Public",
					// "W"), which is added to the check-in script. Further clauses are joined with
					// a newline and "and".
					clause = "userHasGroupPrivilege(\"" + fieldValue + "\", \"" + right + "\")";
				}
				else if(fieldName.startsWith("dDocAccount"))
				{
					clause = "userHasAccessToAccount(\"" + fieldValue + "\", \"" + right + "\")";
				}
				else if(fieldName.startsWith("dRole"))
				{
					clause = "userHasRole(\"" + fieldValue + "\")";
				}

				if(fieldName.endsWith("Checkin"))
				{
					checkinScript = SPUtils.addValueToString(checkinScript, clause, "\nand ");
				}
				else if(fieldName.endsWith("Search"))
				{
					searchScript = SPUtils.addValueToString(searchScript, clause, "\nand ");
				}
			}
		}

		// The scripts are built only to decide this flag and are not stored. The flag is never
		// removed here when both scripts are empty.
		if((checkinScript != null) || (searchScript != null))
		{
			outputBinder.putLocal("dpHasLinkScripts", "1");
		}
	}

	public static void checkLinkScripts(DataBinder profileBinder, String target, ExecutionContext cxt)
		throws DataException, ServiceException
	{
		// All link keys are cleared first so that earlier values cannot survive when a link is no
		// longer restricted.
		profileBinder.removeLocal("dpHasLinkScripts");
		profileBinder.removeLocal("dpHasCheckinLinkScript");
		profileBinder.removeLocal("dpCheckinLinkScriptIsCustom");
		profileBinder.removeLocal("dpCheckinLinkCustomScript");
		profileBinder.removeLocal("dpCheckinLinkScriptSummary");

		profileBinder.removeLocal("dpHasSearchLinkScript");
		profileBinder.removeLocal("dpSearchLinkScriptIsCustom");
		profileBinder.removeLocal("dpSearchLinkCustomScript");
		profileBinder.removeLocal("dpSearchLinkScriptSummary");

		boolean isCheckinLink = true;
		boolean isSearchLink = true;

		boolean isGlobal = DataBinderUtils.getBoolean(profileBinder, "dpIsGlobal", false);
		// A global profile never shows either link.
		if(isGlobal == true)
		{
			isCheckinLink = false;
			isSearchLink = false;
		}
		else
		{
			// Get Rule Binder and associated parameters
			DataBinder ruleBinder = (DataBinder)cxt.getCachedObject("SPConditionBinder");
			// Load the rule if it is not cached
			if(ruleBinder == null)
			{
				String profileName = profileBinder.getLocal("dpName");
				String ruleName = SPRuleUtils.getNonGroupRuleName(profileName);
				ruleBinder = SPRuleUtils.getRuleInfo(target, ruleName, false, false, cxt);
			}
			if(ruleBinder != null)
			{
				ResultSet conditionSet = ruleBinder.getResultSet("ActivationRuleClauses");
				// Only the first clause row is read. With no rule or no clause rows, both links
				// stay enabled. Otherwise a link is enabled only if dpAction lists CheckinNew or
				// Search respectively, compared without regard to case.
				if((conditionSet != null) && conditionSet.first())
				{
					boolean isCheckinCondition = false;
					boolean isSearchCondition = false;
					String actions = ResultSetUtils.getValue(conditionSet, "dpAction");
					Vector actionList =  StringUtils.parseArrayEx(actions, ',', '^', true);

					int numActions = actionList.size();
					for(int i = 0; i < numActions; i++)
					{
						String curAction = (String)actionList.elementAt(i);
						if(curAction.equalsIgnoreCase("CheckinNew"))
						{
							isCheckinCondition = true;
						}
						else if(curAction.equalsIgnoreCase("Search"))
						{
							isSearchCondition = true;
						}
					}

					isCheckinLink = isCheckinCondition;
					isSearchLink = isSearchCondition;
				}
			}
		}

		// A disabled link is written as a custom script of 0.
		if(isCheckinLink != true)
		{
			profileBinder.putLocal("dpHasLinkScripts", "1");
			profileBinder.putLocal("dpHasCheckinLinkScript", "1");
			profileBinder.putLocal("dpCheckinLinkScriptIsCustom", "1");
			profileBinder.putLocal("dpCheckinLinkCustomScript", "0");
			profileBinder.putLocal("dpCheckinLinkScriptSummary", "0");
		}
		else
		{
			// Builds an and-joined condition from the check-in access fields. Example with a group
			// G and a role R: userHasGroupPrivilege("G", "W"), a newline, "and", then
			// userHasRole("R"), all wrapped in an if that sets isLinkActive=1. If no fields are
			// set, no check-in keys are written.
			StringBuffer buffer = new StringBuffer();
			boolean isScript = false;

			String securityGroup = profileBinder.getLocal("dSecurityGroupCheckin");
			if(SPUtils.isValueMissing(securityGroup) != true)
			{
				buffer.append("userHasGroupPrivilege(\"" + securityGroup + "\", \"W\")");
				isScript = true;
			}

			String docAccount = profileBinder.getLocal("dDocAccountCheckin");
			if(SPUtils.isValueMissing(docAccount) != true)
			{
				if(isScript == true)
				{
					buffer.append("\nand ");
				}
				buffer.append("userHasAccessToAccount(\"" + docAccount + "\", \"W\")");
				isScript = true;
			}

			String role = profileBinder.getLocal("dRoleCheckin");
			if(SPUtils.isValueMissing(role) != true)
			{
				if(isScript == true)
				{
					buffer.append("\nand ");
				}
				buffer.append("userHasRole(\"" + role + "\")");
				isScript = true;
			}

			if(isScript == true)
			{
				String script = buffer.toString();
				script = "<$if " + script + "$>\n<$isLinkActive=1$>\n<$endif$>";

				profileBinder.putLocal("dpHasLinkScripts", "1");
				profileBinder.putLocal("dpHasCheckinLinkScript", "1");
				profileBinder.putLocal("dpCheckinLinkScriptIsCustom", "1");
				profileBinder.putLocal("dpCheckinLinkCustomScript", script);
				profileBinder.putLocal("dpCheckinLinkScriptSummary", script);
			}
		}

		if(isSearchLink != true)
		{
			profileBinder.putLocal("dpHasLinkScripts", "1");
			profileBinder.putLocal("dpHasSearchLinkScript", "1");
			profileBinder.putLocal("dpSearchLinkScriptIsCustom", "1");
			profileBinder.putLocal("dpSearchLinkCustomScript", "0");
			profileBinder.putLocal("dpSearchLinkScriptSummary", "0");
		}
		else
		{
			// Builds the search condition the same way, using the R right.
			StringBuffer buffer = new StringBuffer();
			boolean isScript = false;

			String securityGroup = profileBinder.getLocal("dSecurityGroupSearch");
			if(SPUtils.isValueMissing(securityGroup) != true)
			{
				buffer.append("userHasGroupPrivilege(\"" + securityGroup + "\", \"R\")");
				isScript = true;
			}

			String docAccount = profileBinder.getLocal("dDocAccountSearch");
			if(SPUtils.isValueMissing(docAccount) != true)
			{
				if(isScript == true)
				{
					buffer.append("\nand ");
				}
				buffer.append("userHasAccessToAccount(\"" + docAccount + "\", \"R\")");
				isScript = true;
			}

			String role = profileBinder.getLocal("dRoleSearch");
			if(SPUtils.isValueMissing(role) != true)
			{
				if(isScript == true)
				{
					buffer.append("\nand ");
				}
				buffer.append("userHasRole(\"" + role + "\")");
				isScript = true;
			}

			if(isScript == true)
			{
				String script = buffer.toString();
				script = "<$if " + script + "$>\n<$isLinkActive=1$>\n<$endif$>";
				profileBinder.putLocal("dpHasLinkScripts", "1");
				profileBinder.putLocal("dpHasSearchLinkScript", "1");
				profileBinder.putLocal("dpSearchLinkScriptIsCustom", "1");
				profileBinder.putLocal("dpSearchLinkCustomScript", script);
				profileBinder.putLocal("dpSearchLinkScriptSummary", script);
			}
		}
	}

	public static void setGlobalValues(DataBinder profileBinder, DataBinder ruleBinder)
	{
	    // An unset or empty dpIsGlobal is stored as 0 and a missing priority as an empty string,
	    // so the rule binder always gets both keys.
	    String isGlobalStr = profileBinder.getLocal("dpIsGlobal");
	    if((isGlobalStr == null) || (isGlobalStr.length() == 0))
	    {
	    	isGlobalStr = "0";
	    }
		ruleBinder.putLocal("dpRuleIsGlobal", isGlobalStr);

		String globalPriority = profileBinder.getLocal("dpGlobalPriority");
		if(globalPriority == null)
		{
			globalPriority = "";
		}
        ruleBinder.putLocal("dpRuleGlobalPriority", globalPriority);
	}

	/**
	 * Marks a binder as a simple profile; clearProfileFlag below removes the mark.
	 */
	public static void addProfileFlag(DataBinder binder)
	{
	    binder.putLocal("dpIsSimpleProfile", "1");
	}

	public static void clearProfileFlag(DataBinder binder)
	{
	    binder.removeLocal("dpIsSimpleProfile");
	}

	public static void removeNonProfileFields(DataBinder binder)
	{
	    int numFields = m_nonProfileFields.length;
	    for(int i = 0; i < numFields; i++)
	    {
	        binder.removeLocal(m_nonProfileFields[i]);
	    }
	}

    public static Object idcVersionInfo(Object m)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 122625 $";
    }

}
