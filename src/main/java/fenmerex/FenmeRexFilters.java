package fenmerex;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoHandler;
import norrano.RmaAccessSecurityHandler;

import pelmetia.PelmeTiaFilter;

import garroria.GarroRiaInstallFilter;

public class FenmeRexFilters implements FilterImplementor
{
	/**
	 * Flag indicating whether class level attributes are loaded or not.
	 */
	public static boolean m_areHashTablesLoaded = false;

	/**
	 * Supplemental markings that disable classification downgrading,
	 * keyed by their lower case value.
	 */
	public static Properties m_tblDisablingSupplementalMarkings = new Properties();

	/**
	 * Container that has field names which are disabled by special
	 * supplemental markings.
	 */
	public static Object[] m_arrDisabledBySupplementalMarkings = null;

	/**
	 * Handles the filter hooks of the component: adds classified dispositions,
	 * merges meta field definitions after config init, initializes the classified
	 * metadata definitions, starts the automatic declassification date computation
	 * and validates classified metadata after the checkin data is validated.
	 * @param ws the workspace for the CS system
	 * @param binder the binder which contains the data
	 * @param cxt the ExecutionContext within which to perform the check
	 */
	@SuppressWarnings("deprecation")
	public int doFilter(Workspace ws, DataBinder binder,
			ExecutionContext cxt) throws DataException, ServiceException
	{
		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		Service s = null;
		if (cxt instanceof Service)
		{
			s = (Service)cxt;
		}
		boolean lowestClassification = false;

		if ((null != paramObj) && (paramObj instanceof String))
		{
			param = (String)paramObj;
			String dSource = null;
			if (null != binder)
			{
				dSource = binder.getAllowMissing("dSource");
			}

			if ((null != dSource)
					&& (!dSource.equals("Physical"))
					&& (!dSource.equals("CS"))
					&& dSource.length() > 0)
			{
				return 0;
			}


			// Start Trace
			long lStartTime = System.currentTimeMillis();
			GarroRiaInstallFilter.startTrace(param, this.getClass(), "doFilter()");
			try
			{
				if (param.equals("rmaGetExtendedDispositions"))
				{
					DataBinder theBinder = (DataBinder) cxt.getCachedObject("dispositionsData");
					DataResultSet dispositionsResultSet = (DataResultSet) cxt.getCachedObject(
							"dispositionsResultSet");
					Properties tblAlreadyAddedCategories = (Properties) cxt.getCachedObject(
							"AlreadyAddedCategories");
					ResultSet inputRset = (ResultSet)cxt.getCachedObject("infoResultSet");
					Boolean isRecord = (Boolean)cxt.getCachedObject("isRecord");

					//An extended disposition is added only if the document being checked in is of
					//type record and there are some dispositions available.

					if (isRecord != null && dispositionsResultSet != null &&
							dispositionsResultSet.isRowPresent() && isRecord.booleanValue())
					{
					    String xDeclassifyOnDate = null;
					    String xDowngradeOnDate = null;

						//Fill these values if they are available in the info resultset
						if (inputRset != null && inputRset.isRowPresent())
						{
							xDeclassifyOnDate = ResultSetUtils.getValue(inputRset, "xDeclassifyOnDate");
							xDowngradeOnDate = ResultSetUtils.getValue(inputRset, "xDowngradeOnDate");
						}

						//A declassification date should be present
						//to add the declassification dispositions.
						if (xDeclassifyOnDate != null && xDeclassifyOnDate.length() > 0)
						{
							ResultSet classifiedDispositions = SharedObjects.getTable(
									"FenmeRex_DeclassificationDispositions");

							if (classifiedDispositions != null &&
									(!classifiedDispositions.isEmpty()))
							{
								dispositionsResultSet.merge(null, classifiedDispositions, false);
								//Caching back the modified resultset
								cxt.setCachedObject("dispositionsResultSet", dispositionsResultSet);
							}
						}

						//A downgrade date should be present
						//to add the downgrade dispositions.
						if (xDowngradeOnDate != null && xDowngradeOnDate.length() > 0)
						{
							ResultSet classifiedDispositions = SharedObjects.getTable(
							"FenmeRex_DowngradeDispositions");

							if (classifiedDispositions != null &&
									(!classifiedDispositions.isEmpty()))
							{
								dispositionsResultSet.merge(null, classifiedDispositions, false);
								//Caching back the modified resultset
								cxt.setCachedObject("dispositionsResultSet", dispositionsResultSet);
							}
						}
					}

					return 0;
				}

				if (param.equals("extraAfterConfigInit"))
				{
					//Merging the meta field definition for DataStoreDesign system
					mergeDocMetaFieldForCreation();
					//Merging the meta field definition for the oracle text system.
					mergeDocMetaFieldForCreationForOracleText(ws, binder, cxt);
					return 0;
				}


				if (param.equals("initSubjects"))
				{
					if (ws == null)
					{
						return 0;
					}

					String[] metadefTables =
					{
							"DeclassifyMetadefinition",
							"DowngradeClassifiedMetadefinition",
							"UpgradeClassifiedMetadefinition",
							"ReviewClassifiedMetadefinition",
					};

					for (int i = 0; i < metadefTables.length; i++)
					{
						String tablename = metadefTables[i];

						if (tablename != null && tablename.length() > 0)
						{
							DataResultSet drset = new DataResultSet();

							DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");

							drset.copyFieldInfo(docMetaDef);

							ResultSet rset = SharedObjects.getTable(tablename);

							if (rset != null)
							{
								MetaFieldData metaData = new MetaFieldData();
								drset.mergeFields(rset);
								drset.merge("dName", rset, false);
								metaData.init(drset);
								SharedObjects.putTable(tablename, metaData);
							}
						}
					}

					DataResultSet drs = SharedObjects.getTable("ImportExportManifest");
					DataResultSet merge = null;


					if (SharedObjects.getEnvValueAsBoolean("UieExposeAdminToUI", false))
					{
						merge = SharedObjects.getTable("FenmeRex_ImportExportManifest_UieExposeAdminToUI");
					}
					else
					{
						merge = SharedObjects.getTable("FenmeRex_ImportExportManifest");
					}
					drs.merge("Name", merge, false);
					SharedObjects.putTable("ImportExportManifest", drs);

					return 0;
				}

				if (param.equals("MaximumYearsBeforeDeclassifyChanged"))
				{
					String runAutoComputeDeclassificationDate = binder.getLocal("RunAutoComputeDeclassificationDate");

					if (runAutoComputeDeclassificationDate != null && runAutoComputeDeclassificationDate.equals("1"))
					{
						s.executeService("START_AUTO_DECLASSIFY_DATE_COMPUTE_AND_DECLASSIFY");
					}

					return 0;
				}

				if (!param.equals("postValidateCheckinData"))
				{
					return 0;
				}

				/*
				 * If skipClassifiedValidation is set in the binder, do not proceed with
				 * the validation
				 */
				boolean skipClassifiedValidation = StringUtils.convertToBool(binder.getLocal("skipClassifiedValidation")
						, false);
				if (skipClassifiedValidation)
				{
					return 0;
				}

				/*
				 * Only if the environment value RmaNoClassifiedMarkings
				 * is defined, we want to continue with the validation.
				 * So get its value first.
				 */
				String rmaNoClassifiedMarkings = SharedObjects.getEnvironmentValue("RmaNoClassifiedMarkings");
				boolean doNotThrowException = false;
				int upgradeOrDowngrade = 0;
				String oldxClassifiedMarkings = null;
				String oldxInitialClassification = null;
				String xClassifiedMarkings = binder.getLocal("xClassifiedMarkings");
				String xInitialClassification = binder.getLocal("xInitialClassification");
				if (rmaNoClassifiedMarkings == null ||
						rmaNoClassifiedMarkings.trim().length() == 0)
				{
					return 0;
				}
				else
				{
					if (xClassifiedMarkings == null || xClassifiedMarkings.trim().length() == 0)
					{
						xClassifiedMarkings = rmaNoClassifiedMarkings;
						binder.putLocal ("xClassifiedMarkings", xClassifiedMarkings);
					}
				}
				if (rmaNoClassifiedMarkings.trim().equalsIgnoreCase(xClassifiedMarkings.trim ()))
				{
					doNotThrowException = true;
					lowestClassification = true;
				}
				String source = binder.getAllowMissing ("dSource");
				String idcSource = SharedObjects.getEnvironmentValue ("IDC_Name");

				if (idcSource == null || idcSource.length() == 0)
				{
					idcSource = "cs";
				}

				if (null != source &&
						source.length() != 0 &&
						!source.equalsIgnoreCase("cs") &&
						!source.equalsIgnoreCase("physical"))
				{
					if (!source.equalsIgnoreCase(idcSource))
					{
						doNotThrowException = true;
					}
				}

				String exemptionCat = binder.getLocal ("xDeclassifyExemptionCategory");
				if (exemptionCat == null)
				{
					exemptionCat = "";
				}

				ResultSet docInfoSet = binder.getResultSet("DOC_INFO");
				if (docInfoSet != null && docInfoSet.isRowPresent ())
				{
					String oldExemptionCat = ResultSetUtils.getValue(docInfoSet, "xDeclassifyExemptionCategory");
					if (oldExemptionCat == null)
					{
						oldExemptionCat = "";
					}
					oldxClassifiedMarkings = ResultSetUtils.getValue(docInfoSet,
							"xClassifiedMarkings");
					oldxInitialClassification = ResultSetUtils.getValue(docInfoSet,
							"xInitialClassification");

					if (oldxInitialClassification == null ||
							oldxInitialClassification.trim().length() == 0)
					{
						oldxInitialClassification = rmaNoClassifiedMarkings;
					}
					NorraNoHandler rmaHandler =
							(NorraNoHandler)s.getHandler(
									"norrano.NorraNoHandler");

					String classifiedMarkingsOrder = NorraNoHandler.
							m_classifiedMarkingOrder;

					upgradeOrDowngrade = FenmeRexHandler.checkIsUpgrade(xClassifiedMarkings,
							oldxClassifiedMarkings, classifiedMarkingsOrder);
					if (upgradeOrDowngrade == 0 && lowestClassification)
					{
						return 0;
					}
					boolean isExemptionChanged = !exemptionCat.equals(oldExemptionCat);
					Service service = null;
					if (cxt instanceof Service)
					{
						service = (Service)cxt;
						UserData userData = service.getUserData();
						boolean isDowngradeRights = RmaAccessSecurityHandler.hasRmaRightsEx(
								userData, "record.upgradedowngrade");
						//Todo:
						//Change the string to locale resources
						if (!isDowngradeRights && isExemptionChanged && !doNotThrowException)
						{
							throw new ServiceException ("The user '" + userData.m_name + "'" +
									" has insufficient rights to update the exemption" +
									" category.");
						}
					}
				}

				if (upgradeOrDowngrade == 0 && lowestClassification)
				{
					return 0;
				}
				int offsetYears = SharedObjects.getEnvironmentInt("MaximumYearsBeforeDeclassify", 9);
				int offsetMonths = SharedObjects.getEnvironmentInt("MaximumMonthsBeforeDeclassify", 0);
				String xDeclassifyOnDate = binder.getLocal("xDeclassifyOnDate");
				boolean hasDisablingMarkings = false;

				String strDisablingMarking = null;

				String xOriginatingOrganization = binder.getLocal("xOriginatingOrganization");
				if (xOriginatingOrganization != null &&
						xOriginatingOrganization.length()<= 0 &&
						!doNotThrowException)
				{
					String errMsg = LocaleResources.getString(
							"csRecordMustHaveField", cxt,
							LocaleResources.getString("wwxOriginatingOrganization", cxt));
					Report.trace ("fenmerex",
							errMsg, null);
					binder.putLocal("xOriginatingOrganization", "wwRmaDefaultValue");
				}

				String xRecordFormat = binder.getLocal("xRecordFormat");
				if (xRecordFormat != null &&
						xRecordFormat.length()<= 0 &&
						!doNotThrowException)
				{
					String errMsg = LocaleResources.getString(
							"csRecordMustHaveField", cxt,
							LocaleResources.getString("wwxRecordFormat", cxt));
					Report.trace ("fenmerex",
							errMsg, null);
					binder.putLocal("xRecordFormat", "Text");
				}

				if (!m_areHashTablesLoaded)
				{
					ResultSet rsetDisablingSupplementalMarkings = SharedObjects.getTable(
							"SupplementalMarkingsDisablingClassificationDowngrading");
					loadResultSetFieldInTable(rsetDisablingSupplementalMarkings,
							"dName", m_tblDisablingSupplementalMarkings);

					Vector tempVector = new Vector<Object>();
					ResultSet rsetFieldsDisabledBySupplementalMarkings =
							SharedObjects.getTable("FieldsDisabledBySpecialSupplementalMarkings");

					loadResultSetFieldInVector(rsetFieldsDisabledBySupplementalMarkings,
							"dName", tempVector);
					m_arrDisabledBySupplementalMarkings = tempVector.toArray();
					m_areHashTablesLoaded = true;
				}
				String xSupplementalMarkings = binder.getLocal("xSupplementalMarkings");
				if (null != xSupplementalMarkings && xSupplementalMarkings.length()>0)
				{
					Vector supplemenentalMarkings = StringUtils.parseArrayEx(xSupplementalMarkings,
							',','^' ,true);
					int size = supplemenentalMarkings.size();
					String tempString = null;

					for (int i = 0; i < size; ++i )
					{
						tempString = (String)supplemenentalMarkings.get(i);
						tempString = tempString.toLowerCase();
						if (null != tempString && tempString.length() > 0 )
						{
							String value = m_tblDisablingSupplementalMarkings.getProperty(tempString);
							if (null != value)
							{
								hasDisablingMarkings = true;
								strDisablingMarking = tempString;
								xSupplementalMarkings = value;
								binder.putLocal("xSupplementalMarkings", value);
							}
						}
					}

				}
				//If xPublicationDate is empty and SetXPublicationDateIfEmptyForRecord is enabled,
				// then set xPublicationDate to current date.
				String xPublicationDateCheck = binder.getLocal("xPublicationDate");
				if (xPublicationDateCheck != null && xPublicationDateCheck.length() <= 0)
				{
					boolean isSetValue = true;
					boolean isSetFieldValue = SharedObjects.getEnvValueAsBoolean("SetXPublicationDateIfEmptyForRecord", true);
					if (isSetFieldValue == false)
					{
						isSetValue = false;
					}
					if (isSetValue)
					{
						String dateString = LocaleUtils.formatODBC(new java.util.Date());
						binder.putLocal("xPublicationDate", dateString);
					}
				}
				if (xInitialClassification != null && xInitialClassification.length() <= 0 &&
						!doNotThrowException)
				{
					String errMsg = LocaleResources.getString(
							"csRecordMustHaveField", cxt,
							LocaleResources.getString("csxInitialClassification", cxt));

					throw (new ServiceException(errMsg));
				}

				String xClassificationReason = binder.getLocal("xClassificationReason");
				String xClassifiedBy = binder.getLocal("xClassifiedBy");
				if (xClassifiedBy != null && xClassifiedBy.length() > 0 &&
						(xClassificationReason == null ||
						xClassificationReason.length() <= 0) &&
						!doNotThrowException)
				{
					String msg = LocaleResources.getString(
							"wwClassificationReasonMustBeSpecifiedWithClassifiedBy", cxt);
					throw new ServiceException(msg);
				}


				// ensure that either xClassifiedDerivedFrom or xClassifiedBy is filled in
				String xClassifiedDerivedFrom = binder.getLocal("xClassifiedDerivedFrom");
				String xClassifiedDerivedFromTopic = binder.getLocal("xClassifiedDerivedFromTopic");

				if ((xClassifiedDerivedFrom == null || xClassifiedDerivedFrom.length() <= 0) &&
						(xClassifiedBy == null || xClassifiedBy.length() <= 0) &&
						!doNotThrowException)
				{
					String msg = LocaleResources.getString(
					"wwClassifiedByMustBeSpecifiedIfNoClassifiedDerivedFrom", cxt);

					throw new ServiceException(msg);
				}

				String xDowngradeOnEventDescription =
					binder.getLocal("xDowngradeOnEventDescription");
				String xDowngradeOnDate = binder.getLocal("xDowngradeOnDate");
				String xDowngradeInstructions = binder.getLocal("xDowngradeInstructions");
				if (((xDowngradeOnEventDescription != null &&
							xDowngradeOnEventDescription.length() > 0) ||
							(xDowngradeOnDate != null && xDowngradeOnDate.length() > 0)) &&
							(xDowngradeInstructions == null ||
									xDowngradeInstructions.length() <= 0 ) &&
									!doNotThrowException)
				{
					String msg = LocaleResources.getString(
							"wwDowngradeInstructionsRequiredIfOneOfDowngradeOnEvent"
							+ "OrDowngradeOnDateIsSpecified", cxt);

					throw new ServiceException(msg);
				}

				String xDeclassifyExemptionCategory =
					binder.getLocal("xDeclassifyExemptionCategory");
				String xDeclassifyOnEventDescription =
					binder.getLocal("xDeclassifyOnEventDescription");

				if (!hasDisablingMarkings)
				{
					if ((xDeclassifyExemptionCategory == null ||
							xDeclassifyExemptionCategory.length() <= 0) &&
							(xDeclassifyOnEventDescription == null ||
									xDeclassifyOnEventDescription.length() <= 0 ) &&
									(xDeclassifyOnDate == null || xDeclassifyOnDate.length() <= 0) &&
									!doNotThrowException)
					{
						String msg = LocaleResources.getString(
								"wwMustSpecifyAtLeastOneOfDeclassifyExemptionCategoryDeclassify"
								+ "OnEventDeclassifyOnDate", cxt);

						throw new ServiceException(msg);
					}

					if ((xDeclassifyExemptionCategory == null ||
							xDeclassifyExemptionCategory.length() <= 0) &&
							(xDeclassifyOnDate != null && xDeclassifyOnDate.length() > 0))
					{
						Date declassifyOnDate = LocaleResources.parseDate(
								xDeclassifyOnDate, cxt);
						String xPublicationDate = binder.getLocal("xPublicationDate");
						if (xPublicationDate != null &&
								xPublicationDate.length() > 0)
						{
							Date publicationDate = LocaleResources.parseDate(
									xPublicationDate, cxt);
							Date newDeclassificationDate =
								FenmeRexHandler.getNewDeclassificationDate(
										publicationDate, offsetYears, offsetMonths, 0, 23, 59, 59, 999);
							if (declassifyOnDate.getTime () > newDeclassificationDate.getTime () &&
									!doNotThrowException)
							{
								String msg = LocaleResources.
								getString("wwPublicationDateCannotPrecedeDeclassify"
										+ "OnDateByMoreThanYearsMonths", cxt, new String[] {
									Integer.toString(offsetYears), Integer.toString(offsetMonths)
								});

								throw new ServiceException(msg);
							}
						}
					}

					if ((xDeclassifyExemptionCategory == null ||
						xDeclassifyExemptionCategory.length() <= 0) &&
						(xDeclassifyOnDate == null || xDeclassifyOnDate.length() == 0))
					{
						String xPublicationDate = binder.getLocal("xPublicationDate");
						if (xPublicationDate != null &&
								xPublicationDate.length() > 0)
						{
							Date publicationDate = LocaleResources.parseDate(xPublicationDate, cxt);
							Date newDeclassificationDate =
								FenmeRexHandler.getNewDeclassificationDate(
										publicationDate, offsetYears, offsetMonths, 0, 0, 0, 0, 0);

							//TODO: specify timezone
							binder.putLocal("xDeclassifyOnDate",
									LocaleUtils.formatODBC(newDeclassificationDate));
						}
					}
				}

				// Audit a classification upgrade or downgrade; audit failures are ignored.
				try
				{
					if (upgradeOrDowngrade != 0)
					{
						FenmeRexHandler.auditClassifiedUpgradeDownGrade(binder,
								ws , s , upgradeOrDowngrade , docInfoSet);
					}
				}
				catch (Exception e)
				{
				}

				return 0;
			}
			finally
			{
				GarroRiaInstallFilter.endTrace(param, this.getClass(), "doFilter()", lStartTime);
			}
		}
		return 0;
	}

	/**
	 * Method that merges the Classified enhancements meta field definitions
	 * into the DataStoreDesign creation meta definition table.
	 * @throws DataException In case if there is data error
	 */
	public void mergeDocMetaFieldForCreation() throws DataException, ServiceException
	{
		mergeResultSet("DataStoreDesignCreateDocMetaDefinition",
				"FenmeRexMeta","dName", false);

		mergeResultSet("DataStoreDesignCreateDocMetaDefinition",
				"FenmeRexMetaOther","dName", false);
	}

	/**
	 * Method that merges the date fields of the Classified enhancements meta field
	 * definitions as non searchable into the DataStoreDesign creation meta definition
	 * table when Oracle Text is the search indexer engine.
	 * @param ws The Workspace for CS
	 * @param binder The DataBinder containing input parameters
	 * @param cxt The ExecutionContext instance
	 * @throws DataException In case if there is data error
	 */
	public void mergeDocMetaFieldForCreationForOracleText(Workspace ws,
			DataBinder binder, ExecutionContext cxt)
			throws DataException, ServiceException
	{
		String indexEngine = SharedObjects.getEnvironmentValue("SearchIndexerEngineName");
		if (indexEngine != null && indexEngine.equalsIgnoreCase("OracleTextSearch"))
		{
			DataResultSet dateSet = PelmeTiaFilter.createResultSetOfDateFieldsFromResultSet(ws, binder,
					cxt, SharedObjects.getTable("FenmeRexMeta"));
			DataResultSet dateSet2 = PelmeTiaFilter.createResultSetOfDateFieldsFromResultSet(ws, binder,
					cxt, SharedObjects.getTable("FenmeRexMetaOther"));
			dateSet.merge("dName", dateSet2, false);

			FieldInfo fi = new FieldInfo();
			fi.m_name = "dIsSearchable";
			fi.m_type = 6;

			Vector fieldList = new Vector();
			fieldList.addElement(fi);
			dateSet.appendFields(fieldList);
			dateSet.fillField(fi.m_index, "0");

			DataResultSet baseDRS = SharedObjects.getTable("DataStoreDesignCreateDocMetaDefinition");
			baseDRS.merge("dName", dateSet, false);
			SharedObjects.putTable("DataStoreDesignCreateDocMetaDefinition", baseDRS);
		}
	}

	/**
	 * Method used to merge two resultset
	 * @param baseRSName Name of the resultset (held in SharedObjects) with which the merging
	 * will take place. Result will be merged with baseRS
	 * @param mergingRSName Name of the resultset (held in SharedObjects) to be merged
	 * @param colName Column for which the merge will happen (should be unique in both baseRS and mergingRS)
	 * @param isReplace boolean used in resultset.merge method
	 * @throws DataException In case there are issues in data
	 * @throws ServiceException In case there are errors in sharred objects
	 */
	protected static void mergeResultSet(String baseRSName,
			String mergingRSName, String colName, boolean isReplace)
			throws DataException, ServiceException
	{
		DataResultSet baseDRS = SharedObjects.getTable(baseRSName);
		DataResultSet mergingDRS = SharedObjects.getTable(mergingRSName);

		if (baseDRS == null)
		{
			Report.error("fenmerex", baseRSName + "=null", null);
			return;
		}
		if (mergingDRS == null)
		{
			Report.error("fenmerex", mergingRSName + "=null", null);
		}
		else
		{
			baseDRS.merge(colName, mergingDRS, isReplace);
			SharedObjects.putTable(baseRSName, baseDRS);
		}
	}

	/**
	 * Loads field data in resultset to hashtable for fast look up
	 * @param rset ResultSet containing values to be loaded
	 * @param fieldName Column from which values to be loaded
	 * @param table Hashtable in which the values to be loaded
	 */
	public void loadResultSetFieldInTable(ResultSet rset, String fieldName,
			Properties table)
	{
		if (rset == null || rset.isEmpty () || fieldName == null ||
				fieldName.length() <= 0 || table == null)
		{
			return;
		}

		int index = -1;
		FieldInfo fieldInfo = new FieldInfo();
		String tempString;

		rset.getFieldInfo(fieldName, fieldInfo);
		index = fieldInfo.m_index;
		if (index < 0)
		{
			return;
		}
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			tempString = rset.getStringValue(index);
			table.put(tempString.toLowerCase(), tempString);
		}
	}

	/**
	 * Loads field data in resultset to a vector
	 * @param rset ResultSet containing values to be loaded
	 * @param fieldName Column from which values to be loaded
	 * @param vector Vector to which values should be loaded
	 */
	public void loadResultSetFieldInVector(ResultSet rset, String fieldName, Vector vector)
	{
		if (rset == null || rset.isEmpty () || fieldName == null
				|| fieldName.length() <= 0 || vector == null)
		{
			return;
		}

		int index = -1;
		FieldInfo fieldInfo = new FieldInfo();
		String tempString;

		rset.getFieldInfo(fieldName, fieldInfo);
		index = fieldInfo.m_index;
		if (index < 0)
		{
			return;
		}
		for (rset.first(); rset.isRowPresent(); rset.next())
		{
			tempString = rset.getStringValue(index);
			vector.add(tempString);
		}
	}

	/**
	 * Method to provide idcVersionInfo
	 * @param arg any parameter
	 */
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}
}
