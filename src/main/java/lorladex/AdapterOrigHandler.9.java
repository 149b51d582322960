/*
 * Serves an external repository adapter, with each public method acting as a service step that
 * reads its input from m_binder and writes its result tables and locals back to it. Every
 * reporting method ends by setting ermStatusCode to 0 on success; on failure its catch blocks set
 * ermStatusCode to 101 or 102 and ermStatusMessage, then rethrow. getNewTasks depends on
 * checkMultipleTaskStatus by placing a temporary "taskList" table in the binder and reading back
 * "taskStatusList". The ...Sub methods wrap the item subservices and the per-source extra metadata
 * queries in one workspace transaction, rolling back on DataException or ServiceException.
 */
package lorladex;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import oracle.urm.simpledatabase.SimpleDatabaseException;
import norrano.RecordsProcessingUtils;

public class AdapterOrigHandler extends ServiceHandler
{
	/**
	 * Transaction type passed to beginTranEx by every transactional wrapper below, so they all
	 * open their transactions the same way.
	 */
	protected static int m_tranType = 4;

	/**
	 * Receives the search tracking data in returnSearchResults; it starts null here, so it must be
	 * assigned before that method runs.
	 */
	protected ErmHandler m_ermHandler = null;

	/**
	 * Supplies the external source name for the search methods and keeps namespace membership in
	 * step with checkin, move and delete.
	 */
	protected AdapterCommonHandler m_adapterCommonHandler = null;

	/**
	 * Builds "taskStatusList" from the binder's "taskList", with one row per dTaskID holding
	 * isValidTaskID, isTaskCompleted and hasError as the strings "true" or "false". The output
	 * keeps the input order, and an empty taskList gives an empty table.
	 */
	public void checkMultipleTaskStatus()
		throws DataException, ServiceException
	{
		try
		{
			DataResultSet taskStatusRS = 
				new DataResultSet(new String[]
			{
				"dTaskID",
				"isValidTaskID",
				"isTaskCompleted",
				"hasError"
			});

			DataResultSet taskList = 
				(DataResultSet) m_binder.getResultSet("taskList");

			// A missing table is a ServiceException, so the catch below reports it with code 102.
			if (null == taskList)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"taskList"));
			}

			taskList.first();
			
			while (taskList.isRowPresent())
			{
				String taskID = 
					ResultSetUtils.getValue(taskList, "dTaskID");
				// Both scheduled-task queries take their parameters from m_binder, so the current
				// id must be placed there first; after the loop, the last task's id stays in the
				// binder.
				m_binder.putLocal("dTaskID", taskID);
				
				boolean isComplete = 
					false;
				boolean hasError = 
					false;
				boolean isValidTaskID = 
					true;
				String scheduleQuery = 
					"QscheduledTask";
				ResultSet rset = m_workspace.createResultSet(scheduleQuery, m_binder);
				if (rset.isRowPresent())
				{
					rset.first();
					String dStatus = 
						ResultSetUtils.getValue(rset, "dStatus");
					// Status "C" marks the task complete, and its error flag then comes from the
					// task history; "F" marks it complete and failed; any other status leaves both
					// flags false.
					if (dStatus.equalsIgnoreCase("C"))
					{
						isComplete = 
							true;

						String scheduleHistoryQuery = 
							"QallScheduledTaskHistory";
						rset = m_workspace.createResultSet(
							scheduleHistoryQuery,
							m_binder);
						if (rset.isRowPresent())
						{
							rset.first();
							String dOutData = 
								ResultSetUtils.getValue(rset, "dOutData");

							// dOutData is split on commas into properties, and only the hasError
							// key is read; a history without that key leaves hasError false.
							Properties prop = 
								RecordsProcessingUtils.parseStringToProperties(
								dOutData,
								",",
								true);

							String hasErrorValue = 
								prop.getProperty("hasError");
							if (null != hasErrorValue)
							{
								// Only the first character decides: "1", "true" or "TRUE" set the
								// flag, while "0", "false" or "yes" do not.
								hasErrorValue = 
									hasErrorValue.substring(0, 1);
								if (hasErrorValue.equals("1")
									|| hasErrorValue.equalsIgnoreCase("T"))
								{
									hasError = 
										true;
								}
							}
						}
					}
					else if (dStatus.equalsIgnoreCase("F"))
					{
						isComplete = 
							true;
						hasError = 
							true;
					}
				}
				else
				{
					// No scheduled-task row means the id is unknown, and the completion and error
					// flags stay false.
					isValidTaskID = 
						false;
				}

				// Values are added in the same order as the columns declared for taskStatusRS.
				Vector row = 
					new Vector();
				row.add(taskID);
				row.add(isValidTaskID ? "true" : "false");
				row.add(isComplete ? "true" : "false");
				row.add(hasError ? "true" : "false");
				taskStatusRS.addRow(row);

				taskList.next();
			}

			m_binder.addResultSet("taskStatusList", taskStatusRS);
		}
		catch (ServiceException e)
		{
			// Code 102 marks a failure while reading task status.
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		// Reached only when no exception escaped, so a failed call leaves the 102 code set above.
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Requires dSource and lists the new scheduled tasks for it, exposing dExtraParameter as
	 * batchType. It runs them through checkMultipleTaskStatus, merges the status columns in by
	 * dTaskID, and publishes the result as "newTasksList".
	 */
	public void getNewTasks()
		throws DataException, ServiceException
	{
		try
		{
			String dSource = 
				m_binder.getLocal("dSource");

			if (null == dSource || dSource.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"dSource"));
			}

    	    // A separate binder holds the match pattern so m_binder's own dSource is untouched;
    	    // for example, dSource "Ext1" becomes "%dSource=Ext1%", which matches any dInData
    	    // containing that text.
    	    DataBinder db = new DataBinder();
        	db.putLocal("dInData", "%dSource=" + dSource + "%");
			
			ResultSet rset = m_workspace.createResultSet(
				"QnewScheduledTasks",
				db);

            MutableResultSet newTasksList = new DataResultSet();
			newTasksList.copy(rset);
			newTasksList.renameField("dExtraParameter", "batchType");

			// Temporary input for checkMultipleTaskStatus, which reads it under this exact name.
			m_binder.addResultSet("taskList", newTasksList);
			
			// If the nested call fails, it sets code 102 and rethrows, and the catch blocks here
			// then overwrite that with 101, so the caller sees 101.
			checkMultipleTaskStatus();
			
			DataResultSet taskStatusList = 
				(DataResultSet) m_binder.getResultSet("taskStatusList");
				
			// mergeFields first adds the status columns, so merge can then fill them into the rows
			// whose dTaskID matches.
			newTasksList.mergeFields(taskStatusList);
			newTasksList.merge("dTaskID", taskStatusList, true);
			newTasksList.removeFields(new String[] {"isValidTaskID"});

			// Removes the intermediate tables so the response carries only newTasksList.
			m_binder.removeResultSet("taskList");
			m_binder.removeResultSet("taskStatusList");
			
			m_binder.addResultSet("newTasksList", newTasksList);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Checks that the task exists and then runs UmarkScheduledTaskOld for it, reporting any
	 * failure as 101.
	 */
	public void markTaskOld()
		throws DataException, ServiceException
	{
		try
		{
			String dTaskID = m_binder.getLocal("dTaskID");
			if (dTaskID == null || dTaskID.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"dTaskID"));
			}
			
			DataBinder db = new DataBinder();
			db.putLocal("dTaskID", dTaskID);
			
			ResultSet rset = m_workspace.createResultSet(
				"QscheduledTask",
				db);
			// An unknown id is reported with csErmTaskIdNotExist, carrying the id, before any
			// update is attempted.
			if (null == rset || rset.isEmpty())
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmTaskIdNotExist",
					null,
					dTaskID));
			}

			// The update receives a binder holding only dTaskID.
			db = new DataBinder();
			db.putLocal("dTaskID", dTaskID);

			m_workspace.execute("UmarkScheduledTaskOld", db);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Publishes "searchRequests", with one row per incomplete federated search of this adapter's
	 * source. Each row holds the search id, the item limit, the file limit and an XML query built
	 * from the stored criteria.
	 */
	public void getSearchRequest()
		throws DataException, ServiceException
	{
		try
		{
			String extSourceName = 
				m_adapterCommonHandler.getExternalSourceName();

			// When this is true, criteria on dDocName are rewritten to dLongName before field
			// mapping.
			boolean useLongKeyName = 
				isUseLongKeyName(extSourceName);

			DataResultSet searchResultSet = 
				new DataResultSet(new String[]
				{
					"dSearchTaskID", 
					"maxNumItems", 
					"maxNumFiles", 
					"searchQuery"
				});

			// Fixed limits used for every request row and also returned as binder locals.
			String maxNumItems = 
				"99999999";

			String maxNumFiles = 
				"99999999";
			
			DataBinder db = new DataBinder();
			db.putLocal("dSource", extSourceName);
			ResultSet rset = m_workspace.createResultSet(
				"QfederatedSearchSourceBySource",
				db);
				
			DataResultSet drset = new DataResultSet();
			drset.copy(rset);
			
			drset.first();
			while (drset.isRowPresent())
			{
				String searchTaskID = 
					drset.getStringValueByName("dSearchTaskID");
				
				String isSearchComplete = 
					drset.getStringValueByName("isSearchComplete");
					
				// A missing or unparseable isSearchComplete counts as false, so that search is
				// still included.
				if (!StringUtils.convertToBool(isSearchComplete, false))
				{
					// Cells are added in column order: id and maxNumItems now, then the file
					// limit, then the query.
					Vector row = 
						new Vector();
					row.add(searchTaskID);
					row.add(maxNumItems);
					
       	            db = new DataBinder();
					db.putLocal("dSearchTaskID", searchTaskID);
					rset = m_workspace.createResultSet(
						"QfederatedSearch",
						db);
					String isIncludeContent = 
						rset.getStringValueByName("isIncludeContent");
					// Searches that include content get the file limit; all others get "0", so no
					// files are requested.
					if (StringUtils.convertToBool(isIncludeContent, false))
					{
						row.add(maxNumFiles);
					}
					else
					{
						row.add("0");
					}
					
       	            db = new DataBinder();
					db.putLocal("dSearchTaskID", searchTaskID);
					rset = m_workspace.createResultSet(
						"QfederatedSearchCriteria",
						db);
						
					DataResultSet criteria = new DataResultSet();
					criteria.copy(rset);

					// Each criteria row becomes one item; for example, a condition row followed by
					// a conjunction row gives
					// "<query><item><field>F</field><op>O</op><value>V</value></item><item><conj>AND</conj></item></query>",
					// with values appended as stored.
					String queryString = 
						"<query>";

					criteria.first();

					while (criteria.isRowPresent())
					{
						queryString += "<item>";

						String conjunction = 
							ResultSetUtils.getValue(criteria, "critConjunction");

						// An empty conjunction marks a condition row; a row with a conjunction
						// contributes only that conjunction.
						if (conjunction.length() == 0)
						{
							String field = 
								ResultSetUtils.getValue(criteria, "critField");
							String operator = 
								ResultSetUtils.getValue(criteria, "critOperator");
							String value = 
								ResultSetUtils.getValue(criteria, "critValue");

							if (useLongKeyName && field.equals("dDocName"))
							{
								field = "dLongName";
							}

							// Prefer the mapped external field name, then the external custom column name
							String fieldName = 
								getMappedExternalFieldName(extSourceName, field);
							if (null != fieldName)
							{
								field = fieldName;
							}
							else
							{
								// Falls back to the custom column name; when neither lookup gives
								// a name, the internal field name is kept.
								fieldName = 
									getExternalCustomColumnName(extSourceName, field);
								if (null != fieldName)
								{
									field = fieldName;
								}
							}

							queryString +=
								"<field>" + field + "</field>" +
								"<op>" + operator + "</op>" +
								"<value>" + value + "</value>";
						}
						else
						{
							queryString +=
								"<conj>" + conjunction + "</conj>";
						}

						queryString += "</item>";

						criteria.next();
					}

					queryString += "</query>";

					row.add(queryString);

					// Only incomplete searches reach this point, so completed ones never appear in
					// the table.
					searchResultSet.addRow(row);
				}
				
				drset.next();
			}

			m_binder.addResultSet("searchRequests", searchResultSet);

			m_binder.putLocal("maxNumItems", "99999999");
			m_binder.putLocal("maxNumFiles", "99999999");
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Accepts a block of results for one search. It checks five required parameters, requires both
	 * counts to be non-negative integers, and requires an uploaded results file when the item
	 * count is above zero. It then copies the search name into the binder and passes everything to
	 * saveSearchTrackingData.
	 */
	public void returnSearchResults()
		throws ServiceException, DataException, SimpleDatabaseException
	{
		try
		{
			String extSourceName = 
				m_adapterCommonHandler.getExternalSourceName();

			String searchTaskID = 
				m_binder.getLocal("dSearchTaskID");
			String searchItemCount = 
				m_binder.getLocal("searchItemCount");
			String fileItemCount = 
				m_binder.getLocal("fileItemCount");
			String firstBlock = 
				m_binder.getLocal("firstBlock");
			String hasMore = 
				m_binder.getLocal("hasMore");

			// Converted before the null checks; a missing value would be false here, but the
			// checks below reject it anyway.
			boolean hasMoreItems = 
				StringUtils.convertToBool(hasMore, false);
			boolean firstBlockUpload = 
				StringUtils.convertToBool(firstBlock, false);

			if (null == searchTaskID || searchTaskID.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"searchTaskID"));
			}

			if (null == searchItemCount || searchItemCount.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"searchItemCount"));
			}

			if (null == fileItemCount || fileItemCount.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"fileItemCount"));
			}

			if (null == firstBlock || firstBlock.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing", 
					null, 
					"firstBlock"));
			}

			if (null == hasMore || hasMore.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing", 
					null, 
					"hasMore"));
			}

			// Text that is not a number parses to -1 and fails the check below; for example, "abc"
			// is rejected and "0" is accepted.
			int searchItemCountInt = 
				NumberUtils.parseInteger(searchItemCount, -1);
			int fileItemCountInt = 
				NumberUtils.parseInteger(fileItemCount, -1);

			if (searchItemCountInt < 0)
			{
				throw new ServiceException(
					LocaleResources.getString(
						"csErmExternalParameterInvalidNumber", 
						null, 
						"searchItemCount", 
						searchItemCount));
			}

			if (fileItemCountInt < 0)
			{
				throw new ServiceException(
					LocaleResources.getString(
						"csErmExternalParameterInvalidNumber", 
						null, 
						"fileItemCount", 
						fileItemCount));
			}

			// The ":path" local holds the uploaded file's location; it is required only when
			// searchItemCount is above zero, so with zero items the path passed on may be null.
			String searchResultsFile = 
				m_binder.getLocal("searchResultsFile");
			String searchResultsFilePath = 
				m_binder.getLocal("searchResultsFile:path");

			if (searchItemCountInt > 0 &&
				(null == searchResultsFile || searchResultsFile.length() == 0
				|| null == searchResultsFilePath || searchResultsFilePath.length() == 0))
			{
				throw new ServiceException(
					LocaleResources.getString(
						"csErmExternalParameterMissing", 
						null, 
						"searchResultsFile"));
			}

    	    DataBinder db = new DataBinder();
        	db.putLocal("dSearchTaskID", searchTaskID);

	        ResultSet rset = m_workspace.createResultSet(
        		"QfederatedSearchName",
	    	    db);

    	    // Exposes the search's name in the response binder.
    	    m_binder.putLocal("searchTaskName", rset.getStringValueByName("searchTaskName"));

			m_ermHandler.saveSearchTrackingData(
				extSourceName,
				searchTaskID,
				searchItemCount,
				fileItemCount,
				firstBlockUpload,
				hasMoreItems,
				searchResultsFilePath);
		}
		catch (DataException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			// Runtime failures store their raw message, with no localization.
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Runs setFederatedStatus and reports any failure as 102 with a localized message; runtime
	 * exceptions keep their raw message. setFederatedStatus has an empty body in this class, so
	 * here the call returns at once and the code is 0.
	 */
	public void searchRequestStatus()
		throws DataException, ServiceException
	{
		String errorMessage = "";

		try
		{
			setFederatedStatus();
		}
		catch (DataException e)
		{
			errorMessage = LocaleResources.localizeMessage(
				e.getMessage(),
				m_service);
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}
		catch (ServiceException e)
		{
			errorMessage = LocaleResources.localizeMessage(
				e.getMessage(),
				m_service);
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}
		catch (RuntimeException e)
		{
			errorMessage = e.getMessage();
			m_binder.putLocal("ermStatusCode", "102");
			m_binder.putLocal("ermStatusMessage", errorMessage);
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	public void setFederatedStatus()
		throws DataException, ServiceException
	{
	}

	/**
	 * Copies an uploaded icon into the LorlaDex images folder under the web layout
	 * directory, using objectIcon as the file name. A missing upload and a name that resolves
	 * outside that folder are both reported as a missing objectIcon parameter.
	 */
	public void uploadExternalObjectIcon()
		throws ServiceException
	{
		try
		{
			String objectIcon = 
				m_binder.getLocal("objectIcon");
			String objectIconPath = 
				m_binder.getLocal("objectIcon:path");

			if (null == objectIcon || objectIcon.length() == 0
				|| null == objectIconPath || objectIconPath.length() == 0)
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"objectIcon"));
			}

			String iconDir = 
				SharedObjects.getEnvironmentValue("WeblayoutDir");
			// Appended with no separator, so this relies on the WeblayoutDir value ending in a
			// slash.
			iconDir += "images/LorlaDex/";
			String to = iconDir + objectIcon;
			to = FileUtils.fileSlashes(to);

			// For example, objectIcon "../x.gif" resolves to images/x.gif, outside the target
			// folder, and is rejected before any copy.
			if (!isWithinFolder(FileUtils.fileSlashes(iconDir), to))
			{
				throw new ServiceException(LocaleResources.getString(
					"csErmExternalParameterMissing",
					null,
					"objectIcon"));
			}

			String from = 
				FileUtils.fileSlashes(objectIconPath);

			FileUtils.copyFile(from, to);
		}
		catch (ServiceException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal(
				"ermStatusMessage",
				LocaleResources.localizeMessage(e.getMessage(), m_service));
			throw e;
		}
		catch (RuntimeException e)
		{
			m_binder.putLocal("ermStatusCode", "101");
			m_binder.putLocal("ermStatusMessage", e.getMessage());
			throw e;
		}

		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. The prefix includes a
	 * trailing separator, so a sibling such as "LorlaDexX" or the folder itself does not
	 * count as inside. Any IOException during resolution returns false.
	 */
	private static boolean isWithinFolder(String folder, String path)
	{
		try
		{
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Returns the shared DocTypes table unchanged under the name docTypes.
	 */
	public void getDocTypes()
		throws DataException
	{
		DataResultSet docTypes = 
			SharedObjects.getTable("DocTypes");

		m_binder.addResultSet("docTypes", docTypes);
		
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Returns the shared DocMetaDefinition table as defaultInternalFields.
	 */
	public void getInternalDefaultFields()
		throws DataException
	{
		DataResultSet defaultInternalFields = 
			SharedObjects.getTable("DocMetaDefinition");

		m_binder.addResultSet("defaultInternalFields", defaultInternalFields);
		
		m_binder.putLocal("ermStatusCode", "0");
	}

	/**
	 * Runs CHECKIN_NEW_SUB inside its own transaction and rolls back before rethrowing a
	 * DataException or ServiceException.
	 */
	protected void checkinInternalItemSub()
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			m_service.executeService("CHECKIN_NEW_SUB");

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	/**
	 * In one transaction, creates the external item, then writes the source's extra metadata row
	 * when needed, then records the item in the namespace. dDocName and dID are read from m_binder
	 * after the create step, and a null namespace skips that last step.
	 */
	public void checkinExternalItemSub(String extSourceName, String namespace)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			checkinExternalItemService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				checkinExternalItemXM(extSourceName);
			}

			if (null != namespace)
			{
				String dDocName = m_binder.getLocal("dDocName");
				String dID = m_binder.getLocal("dID");
				m_adapterCommonHandler.insertItemForNamespace(namespace, dDocName, dID, extSourceName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	/**
	 * Moves an item by deleting it under the old namespace source and recreating it under the new
	 * one within a single transaction, so a failure at any step rolls back both halves.
	 */
	public void moveExternalItemSub(String extSourceName, String namespace, String externalNamespaceSourceName)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			// Captured before the delete so the same name is used when updating the namespace.
			String dDocName = m_binder.getLocal("dDocName");

			// The delete subservice reads dSource from the binder, so it is switched to the old
			// source first and restored to the new source before the checkin.
			m_binder.putLocal("dSource", externalNamespaceSourceName);
			
			deleteExternalItemService();

			if (hasExtraMetaDataField(externalNamespaceSourceName))
			{
				deleteExternalItemXM(externalNamespaceSourceName);
			}

			m_binder.putLocal("dSource", extSourceName);

			checkinExternalItemService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				checkinExternalItemXM(extSourceName);
			}

			if (null != namespace)
			{
				String dID = m_binder.getLocal("dID");
				m_adapterCommonHandler.updateItemForNamespace(namespace, dDocName, dID, extSourceName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	public void checkinExternalItemService()
		throws DataException, ServiceException
	{
		m_service.executeService("CREATE_EXTERNAL_ITEM_SUB");
	}
	
	/**
	 * Each source has its own queries named by prefixing the source name: for source "Src" these
	 * are SrcIexternalItemXM, SrcQexternalItemXM, SrcUexternalItemXM and SrcDexternalItemXM, all
	 * fed from m_binder.
	 */
	public void checkinExternalItemXM(String extSourceName)
		throws DataException, ServiceException
	{
		m_workspace.execute(extSourceName + "IexternalItemXM", m_binder);
	}

	/**
	 * Runs the edit subservice and then the extra-metadata write in one transaction.
	 */
	protected void editExternalItemSub(String extSourceName)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			editExternalItemService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				editExternalItemXM(extSourceName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}
	
	protected void editExternalItemService()
		throws DataException, ServiceException
	{
		m_service.executeService("EDIT_EXTERNAL_ITEM_SUB");
	}
	
	/**
	 * When trans is false, no transaction is begun, committed or rolled back here, so the caller's
	 * transaction covers both steps and exceptions pass straight through.
	 */
	protected void editExternalItemSparseSub(String extSourceName, boolean trans)
		throws DataException, ServiceException
	{
		if (trans)
		{
			try
			{
				m_workspace.beginTranEx(m_tranType);

				editExternalItemSparseService();

				if (needToHandleExtraMetaData(extSourceName))
				{
					editExternalItemXM(extSourceName);
				}

				m_workspace.commitTran();
			}
			catch (DataException e)
			{
				m_workspace.rollbackTran();
				throw e;
			}
			catch (ServiceException e)
			{
				m_workspace.rollbackTran();
				throw e;
			}
		}
		else
		{
			editExternalItemSparseService();

			if (needToHandleExtraMetaData(extSourceName))
			{
				editExternalItemXM(extSourceName);
			}
		}
	}

	protected void editExternalItemSparseService()
		throws DataException, ServiceException
	{
		m_service.executeService("EDIT_EXTERNAL_ITEM_SPARSE");
	}

	public void editExternalItemXM(String extSourceName)
		throws DataException, ServiceException
	{
		// The lookup uses m_binder, so it must already hold the item's keys.
		ResultSet rset = 
			m_workspace.createResultSet(extSourceName + "QexternalItemXM", m_binder);

		// Insert the extra metadata row when none exists yet, otherwise update it
		if (rset.isEmpty())
		{
			checkinExternalItemXM(extSourceName);
		}
		else
		{
			m_workspace.execute(extSourceName + "UexternalItemXM", m_binder);
		}
	}

	/**
	 * Deletes the item, its extra metadata row and its namespace entry in one transaction. The
	 * metadata test here is hasExtraMetaDataField, which is not the needToHandleExtraMetaData test
	 * used on checkin and edit.
	 */
	protected void deleteExternalItemSub(String extSourceName, String namespace)
		throws DataException, ServiceException
	{
		try
		{
			m_workspace.beginTranEx(m_tranType);

			deleteExternalItemService();

			if (hasExtraMetaDataField(extSourceName))
			{
				deleteExternalItemXM(extSourceName);
			}

			if (null != namespace)
			{
				String dDocName = m_binder.getLocal("dDocName");
				m_adapterCommonHandler.deleteItemFromNamespace(namespace, dDocName);
			}

			m_workspace.commitTran();
		}
		catch (DataException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
		catch (ServiceException e)
		{
			m_workspace.rollbackTran();
			throw e;
		}
	}

	protected void deleteExternalItemService()
		throws DataException, ServiceException
	{
		m_service.executeService("DELETE_EXTERNAL_ITEM_SUB");
	}
	
	public void deleteExternalItemXM(String extSourceName)
		throws DataException, ServiceException
	{
		m_workspace.execute(extSourceName + "DexternalItemXM", m_binder);
	}
}
