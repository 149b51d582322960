/*
 * Adds two Idoc script functions to the content server. One tests whether a disposition action
 * occurs at a given trigger or further along that trigger's chain of steps. The other appends
 * notification rows for the current document. evaluateFunction checks the argument count against
 * the function table, binds the calling Service, its binder and its workspace into fields, reads
 * the string arguments and dispatches on the function's type id. Both rma methods read and write
 * the request binder through those fields, so they only work after evaluateFunction has set them
 * for the current call.
 */
package prilevel;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Vector;

/**
 * Custom script extension for Disposition
 **/

public class PrileVelScriptExtensions extends ScriptExtensionsAdaptor
{
	/**
	 * Reset at the start of every evaluateFunction call from the execution context; the rma
	 * methods reach the binder and workspace only through these fields, not through arguments.
	 */
	private Service m_service = null;
	private DataBinder m_binder = null;
	private Workspace m_workspace = null;

	public PrileVelScriptExtensions()
	{
		super();
		m_variableTable = new String[] {};
		m_variableDefinitionTable = new int[][] {};

		// Names are matched by position to the rows of m_functionDefinitionTable, so a new
		// function needs a name here and a row below at the same index.
		m_functionTable = new String[] {
										"rmaCheckIfActionAfterTrigger",
										"rmaSendNotification"
										};

										//REQ TYPE  VALID ERROR RETURN
										//          ARGS  ARG1  ARG2  TYPE
		m_functionDefinitionTable = new int[][] {
												{ 0,    2,    0,    0,    1 },
												{ 1,    1,    0,    -1,   -1 }
												};
	}

	public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context)
		  throws ServiceException
	{
			//load in table entry for this method
		int [] iaData = (int [])info.m_entry;

			//get method name
		String sFunctionName = info.m_key;

			//inspect number of arguments (we have one extra for returns)
		int nSuppliedArgs = args.length-1;
		// A negative count in column 1 would skip this check, but both rows give a fixed count (2
		// and 1), so any other count throws.
		int nExpectedArgs = iaData[1];
		if(nExpectedArgs >= 0 && nExpectedArgs != nSuppliedArgs)
		{
				//returns an error, expected arg count is wrong
			String msg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null, sFunctionName,
					(nExpectedArgs + ""));
			throw new IllegalArgumentException(msg);
		}

		String msg = LocaleUtils.encodeMessage("csScriptMustBeInService", null, sFunctionName, "Service");
		// Throws with the prepared message when the script is not running inside a service.
		m_service = ScriptExtensionUtils.getService(context, msg);
		m_binder = m_service.getBinder();
		m_workspace = m_service.getWorkspace();

			//load in user info
		UserData userData = (UserData)context.getCachedObject("UserData");

		// Type ids 13 and 14 are exempt from needing user data, but neither table row uses them,
		// so both functions here require user data in the context.
		if( userData == null
				&& iaData[0] != 13
				&& iaData[0] != 14)
		{
			msg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null, sFunctionName);
			throw new ServiceException(msg);
		}

			//load in arguments, if they exist and are string literals
		String sArg1 = null, sArg2 = null;
		// Argument type 0 means the argument is read as its display string; other types leave it
		// null. Example: rmaSendNotification("a,b") gives nSuppliedArgs 1, so only sArg1 is set
		// and sArg2 stays null.
		if(nSuppliedArgs > 0 && iaData[2] == 0)
		{
			sArg1 = ScriptUtils.getDisplayString(args[0], context);
		}
		if(nSuppliedArgs > 1 && iaData[3] == 0)
		{
			sArg2 = ScriptUtils.getDisplayString(args[1], context);
		}

			//prepare return
		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0;
		Object oResult = null;

			//execute method
		switch(iaData[0])
		{
			// Any exception from the DISP_INFO walk is swallowed and the function evaluates to
			// false instead of failing the script.
			case 0:
			  try {
			  bResult = rmaCheckIfActionAfterTrigger(sArg1, sArg2);
				} catch (Exception e) {
					bResult = false; //OK
				}
				break;
			// The switch does nothing for this function; the notification rows are built below,
			// and the returned value is the default false.
			case 1:
				break;
			default:
				return false;
		}

		if(sArg2 == null) {
			rmaSendNotification(sArg1);
		}

			//next line assumed only 1 "return" argument which is at arg[valid arg count]
		args[nSuppliedArgs] = ScriptExtensionUtils.computeReturnObject(iaData[4], bResult, iResult, dResult, oResult);
		return true;
	}

	public boolean evaluateValue(ScriptInfo info, boolean[] bVal, String[] sVal,
			ExecutionContext context, boolean isConditional) throws ServiceException
	{
			//load in table entry for this variable
		int [] iaData = (int [])info.m_entry;

			//get variable name
		String sVarName = info.m_key;

			//static service - returns invalid if called from outside a service
		if(!(context instanceof Service))
		{
			// Outside a Service, a variable whose row has 1 in column 1 yields false and an empty
			// string instead of an error; any other row throws.
			if(iaData[1] == 1)
			{
				bVal[0] = false;
				sVal[0] = "";
				return true;
			}
			throw new ServiceException("Script variable " + sVarName + " must have be evaluated in context of a Service object.");
		}

			//get user info
		UserData userData = (UserData)context.getCachedObject("UserData");
		if(userData == null)
			throw new ServiceException("Script variable " + sVarName + " must have user data context.");

			//prepare return
		boolean bResult = false;
		String sResult = null;

			//execute method
		int iDataType = iaData[0];
		// Column 1 chooses the output form. A value of 0 fills the string slot, or for
		// conditionals tests the string for non-empty. Any other value writes the boolean, as "1"
		// or "0" when the call is not conditional.
		if(iaData[1] == 0)
		{//String return
			if(isConditional)
				bVal[0] = (sResult != null && sResult.length() > 0);
			else
				sVal[0] = sResult;
		}
		else
		{//Boolean return
			if(isConditional)
				bVal[0] = bResult;
			else
				sVal[0] = (bResult ? "1" : "0");
		}

		return true;
	}

	/**
	 * Returns true if the action is defined on the step of the trigger
	 * or on one of the steps chained after it.
	 * @param action the action to look for
	 * @param trigger the event trigger to start from
	 * @return true if the action is found
	 *
	 * The function does not use the information from the localdata but focus
	 * on the information of the DISP_INFO table, sorted by dDispOrder.
	 **/
	protected boolean rmaCheckIfActionAfterTrigger(String action, String trigger) throws DataException {
		// The walk depends on this order: a chained step is followed only if it sorts after the
		// step it points to.
		DataResultSet drset = (DataResultSet)m_binder.getResultSet("DISP_INFO");
		String[] sortKeys = {"dDispOrder"};
		ResultSetUtils.sortResultSet(drset, sortKeys);
		boolean retVal = false;
		boolean isTriggerFound = false;
		String previousID = null;
		drset.first();
		// Example: row A has trigger T and action X, and row B has dPreviousID A and action Y.
		// Asking for Y after T matches T on A and records A. B's dPreviousID then advances the
		// chain to B, finds Y and returns true.
		while (drset.isRowPresent()) {
			// Only the first row carrying the trigger starts a chain; later rows with the same
			// trigger are skipped once isTriggerFound is set.
			if (!isTriggerFound && trigger.equals(drset.getStringValueByName("dDispEventTrigger"))){
				//trigger is found for first time therefore we check the action
				if(action.equals(drset.getStringValueByName("dDispAction"))) {
					retVal = true;
					return retVal;
					}
				isTriggerFound = true;
				previousID = drset.getStringValueByName("dDispositionID");
			} else if (isTriggerFound && previousID.equals(drset.getStringValueByName("dPreviousID"))) {
					previousID = drset.getStringValueByName("dDispositionID");
					if(action.equals(drset.getStringValueByName("dDispAction"))) {
						retVal = true;
						return retVal;
					}
			}

			drset.next();
		}

		return retVal;
	}

	/**
	 * Add the necessary rows to the ALL_NOTIFICATIONS resultset for the
	 * document in DOC_INFO
	 * @param userList Accounts which can receive notifications
	 **/
	protected void rmaSendNotification(String userList) {
		// Works on a copy: existing ALL_NOTIFICATIONS rows are copied in, and the binder's set is
		// replaced only at the end.
		ResultSet rset = m_binder.getResultSet("ALL_NOTIFICATIONS");
		DataResultSet customNotifications = new DataResultSet();
		// With no existing set the five columns are declared here; every row vector below is
		// positional and must follow this same column order.
		if (rset == null ) {
			// We have to set the name of the fields of the result set
			String[] fields = {"dID", "dScriptID", "dScriptMessage", "dUser", "dDocTitle"};
			Vector<FieldInfo> fieldVector = new Vector<FieldInfo>();
			for(int i=0; i<fields.length; i++){
				FieldInfo finfo = new FieldInfo();
				finfo.m_name = fields[i];
				finfo.m_type = 6;
				fieldVector.add(finfo);
			}

			customNotifications.mergeFieldsWithFlags(fieldVector, 3);
		} else {
			customNotifications.copy(rset);
		}
		// Add rows only if document information is available
		ResultSet docInfo = m_binder.getResultSet("DOC_INFO");
		// Without a DOC_INFO row no rows are added at all.
		if (docInfo != null && docInfo.first()) {
			String dID = docInfo.getStringValueByName("dID");
			String dDocTitle= docInfo.getStringValueByName("dDocTitle");
			String dScriptID = m_binder.getLocal("dScriptID");
			String dMessage= m_binder.getAllowMissing("NotificationMessage");
			if(dMessage == null){
				// Using the default notification message
				dMessage ="wwRmaCustomNotificationMessage";
			}
			// Remove the notification message because it is set only if the
			// user write a custom one
			m_binder.removeLocal("NotificationMessage");

			//  DEFAULT NOTIFICATIONS
			// Get a comma separated list of notification users from the
			// environment value RmaReviewer
			String defaultNotificationUsers = SharedObjects.getEnvironmentValue("RmaReviewer");
			String[] defaultUsers = null;
			// An unset or empty RmaReviewer adds no default rows. Each entry is trimmed and looked
			// up with QaliasUsers. For example, "ops, alice" gives one row per member of alias ops
			// and, if alice is not an alias, one row for alice.
			if (defaultNotificationUsers != null && defaultNotificationUsers.length() > 0){
				defaultUsers = defaultNotificationUsers.split(",");
				// An empty entry, as in the middle of "a,,b", is still looked up and, if no alias
				// matches, becomes a row with an empty user.
				for (int i=0; i<defaultUsers.length; i++) {
					// Removing whitespaces
					String dUser = defaultUsers[i].trim();
					boolean isAlias = false;
					// We have to check if the i-th person of the list is an alias
					// then add rows for every user of the alias list
					DataBinder binder = new DataBinder();
					binder.putLocal("dAlias", dUser);
					try{
						ResultSet aliasUsers = m_workspace.createResultSet("QaliasUsers", binder);
						if(!aliasUsers.isEmpty()){
							// Only here we need to add rows to the resultset
							isAlias = true;
							for (aliasUsers.first(); aliasUsers.isRowPresent(); aliasUsers.next()) {
								dUser = aliasUsers.getStringValueByName("dUserName");
								// We add the row to the DataResultSet
								Vector<String> rowValues = new Vector<String>();
								rowValues.add(dID);
								rowValues.add(dScriptID);
								rowValues.add(dMessage);
								rowValues.add(dUser);
								rowValues.add(dDocTitle);
								customNotifications.addRow(rowValues);
							}

							}
					} catch (Exception e) {
						// A failed alias query is logged and the entry is treated as a plain user
						// name, so one row is still added for it.
						Report.error("prilevel", e, null);
					}
					if(!isAlias) {
						// We add the single user row to the resultset
						Vector<String> rowValues = new Vector<String>();
						rowValues.add(dID);
						rowValues.add(dScriptID);
						rowValues.add(dMessage);
						rowValues.add(dUser);
						rowValues.add(dDocTitle);
						customNotifications.addRow(rowValues);
						}
				}
			}

			// CUSTOM NOTIFICATIONS
			if(userList != null && userList.length() > 0){
				// The name of the single addressees is comma separated
				String[] users = userList.split(",");
				// Nothing removes duplicates: a user named in both lists, or reached through two
				// aliases, gets one row per occurrence.
				for(int i= 0; i<users.length; i++) {
					// Removing whitespaces
					String dUser = users[i].trim();
					// The literal entry RmaReviewer is skipped; the configured reviewers were
					// already added from the environment value above.
					if(!dUser.equals("RmaReviewer")) {
						boolean isAlias = false;
						// We have to check if the i-th person of the list is an alias
						DataBinder binder = new DataBinder();
						binder.putLocal("dAlias", dUser);
						try{
							ResultSet aliasUsers = m_workspace.createResultSet("QaliasUsers", binder);
							if(!aliasUsers.isEmpty()){
								// Only here we need to add rows to the resultset
								isAlias = true;
								for (aliasUsers.first(); aliasUsers.isRowPresent(); aliasUsers.next()) {
									dUser = aliasUsers.getStringValueByName("dUserName");
									// We add the row to the DataResultSet
									Vector<String> rowValues = new Vector<String>();
									rowValues.add(dID);
									rowValues.add(dScriptID);
									rowValues.add(dMessage);
									rowValues.add(dUser);
									rowValues.add(dDocTitle);
									customNotifications.addRow(rowValues);
								}

							}
						} catch (Exception e) {
							Report. error("prilevel", e, null);
						}
						if(!isAlias){
							// We have to add a row to the DataResultSet
							Vector<String> rowValues = new Vector<String>();
							rowValues.add(dID);
							rowValues.add(dScriptID);
							rowValues.add(dMessage);
							rowValues.add(dUser);
							rowValues.add(dDocTitle);
							customNotifications.addRow(rowValues);
						}
					}
				}
			}
		}
		// With no rows the binder is left untouched, so an earlier ALL_NOTIFICATIONS set, or its
		// absence, stays as it was.
		if(!customNotifications.isEmpty()){
			m_binder.addResultSet("ALL_NOTIFICATIONS", customNotifications);
		}
	}

	public static Object idcVersionInfo(Object arg) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}

}
