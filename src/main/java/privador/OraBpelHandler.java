/*
 * Backs the configuration screens and runtime actions for connection and process definitions: each
 * public method serves one service action, reads its inputs from the request binder m_binder, and
 * hands storage to the manager and remote calls to the integrator set up in init. Edits reserve
 * the type's config directory while a definition is read, changed and written, and release it in a
 * finally block. Loaders cache the current connection or process config on the service under keys
 * such as "OraBpelconnection" and "OraBpelprocess". getDeployedProcesses and getPayloadDefinition
 * read those keys back, so a loader must run earlier in the same request. Fault records are
 * listed, cleared and re-sent through one filter built from the request's date, profile, process
 * and document id fields.
 */
package privador;

import privador.data.PayloadMap;
import privador.webservices.WSDLUtils;

import zendatra.common.FileUtils;
import zendatra.common.IdcMessageFactory;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.common.Validation;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.Action;
import zendatra.server.DocProfileManager;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class OraBpelHandler extends ServiceHandler
{
  /**
   * Shared configuration store obtained from the loader in init; it is null until init runs, so
   * every action method depends on init having been called first.
   */
  protected OraBpelManager m_manager = null;
  /**
   * Built in init from the manager and this service; it loads payload definitions, invokes
   * services and tests connections for the actions below.
   */
  protected OracleIntegration m_integrator = null;

  @Override
  public void init(Service service) throws ServiceException, DataException
  {
    // super.init must run first so that m_service is set before it is passed to the integrator.
    super.init(service);
    m_manager = BpelManagerLoader.getManager();
    m_integrator = new OracleIntegration(m_manager, m_service);
  }

  /**
   * Adds the configurations of the requested obType under the result set name given as the
   * action's first parameter. For the "process" type it also adds all connections as CONNECTIONS.
   * obType must be present, because type.equals fails on null.
   */
  public void getConfigurations() throws DataException, ServiceException
  {
    String rsName = m_currentAction.getParamAt(0);
    String type = m_binder.get("obType");
    ResultSet rset = m_manager.getConfigurations(type);
    m_binder.addResultSet(rsName, rset);
    if (type.equals("process"))
    {
      ResultSet conSet = m_manager.getConfigurations("connection");
      m_binder.addResultSet("CONNECTIONS", conSet);
    }
  }

  public void clearFaults() throws DataException, ServiceException
  {
    String whereClause = getBpelFaultWhereClause();
    // With no filter fields set the where clause is empty, and every row in BpelFaultData is
    // deleted; otherwise only matching rows are removed.
    m_workspace.executeSQL("DELETE from BpelFaultData" + ((whereClause.length() > 0) ? (" WHERE " + whereClause) : ""));
  }

  /**
   * Walks the FAULTS result set posted with the request, deletes each fault's record and then
   * re-sends that document through the JMS publisher under the current user's name. FAULTS must be
   * present in the binder.
   */
  public void repairFaults() throws DataException, ServiceException
  {
    ResultSet faults = m_binder.getResultSet("FAULTS");

    // Clear the listed faults and deliver them back to JMS
    for (faults.first();faults.isRowPresent();faults.next())
    {
      String docID = faults.getStringValueByName("dDocID");
      String processId = faults.getStringValueByName("dProcessId");
      String profileID = faults.getStringValueByName("dDocProfileId");

      // Remove the bpel faults record with the right combination of docID and processID
      MapParameters params = new MapParameters(new HashMap());
      params.setObject("dDocId", docID);
      params.setObject("dProcessId", processId);
      // The named query DBpelFault reads the dDocId and dProcessId parameters, so only the record
      // for that pair is removed.
      m_workspace.execute("DBpelFault", params);
      try
      {
        // Each deletion is committed before its message goes out; a DataException from the commit
        // is ignored, and the re-send still happens.
        m_workspace.commitTran();
      }
      catch (DataException e)
      {
      }

      JMSPublisher.getInstance().sendBpelInject(docID, processId, profileID, m_service.getUserData().m_name);
    }
  }

  /**
   * Runs no SQL itself: it sets dataSource, whereClause, MaxQueryRows and resultName in the binder
   * and lets createResultSetSQL build the FAULTS result set. The row cap comes from the
   * MaxBpelFaults environment setting, or 500 when it is unset.
   */
  public void listFaults() throws DataException, ServiceException
  {
    String whereClause = getBpelFaultWhereClause();
    m_binder.putLocal("dataSource", "BpelFaults");
    m_binder.putLocal("whereClause", whereClause);
    m_binder.putLocal("MaxQueryRows", "" + SharedObjects.getEnvironmentInt("MaxBpelFaults", 500));
    m_binder.putLocal("resultName", "FAULTS");
    m_service.createResultSetSQL();
  }

  /**
   * Builds the filter shared by listFaults and clearFaults from five optional local fields,
   * joining the present ones with AND in a fixed order: start date, end date, profile, process,
   * document id. Null and empty fields are skipped, so no input gives an empty string. Example:
   * processId=p1 with docId=42 gives dProcessId = 'p1' AND dDocId = 42.
   */
  public String getBpelFaultWhereClause() throws DataException, ServiceException
  {
    String startDate = m_binder.getLocal("startDate");
    String endDate = m_binder.getLocal("endDate");
    String dID = m_binder.getLocal("docId");
    String dProcessId = m_binder.getLocal("processId");
    String dDocProfileId = m_binder.getLocal("dDocProfileId");
    StringBuffer whereClause = new StringBuffer();
    if (startDate != null && startDate.length() > 0)
    {
      if (whereClause.length() > 0)
      {
        whereClause.append(" AND ");
      }
      // The date is parsed with the service's locale and rewritten in ODBC form; both bounds
      // include the given date.
      whereClause.append("dFaultDate >= " + LocaleUtils.formatODBC(LocaleResources.parseDate(startDate,
          m_service)));
    }
    if (endDate != null && endDate.length() > 0)
    {
      if (whereClause.length() > 0)
      {
        whereClause.append(" AND ");
      }
      whereClause.append("dFaultDate <= " + LocaleUtils.formatODBC(LocaleResources.parseDate(endDate,
          m_service)));
    }
    if (dDocProfileId != null && dDocProfileId.length() > 0)
    {
      if (whereClause.length() > 0)
      {
        whereClause.append(" AND ");
      }
      // Single quotes are doubled, so O'Neil becomes 'O''Neil' inside the string literal.
      whereClause.append("dDocProfileId = '" + dDocProfileId.replace("'", "''") + "'");
    }
    if (dProcessId != null && dProcessId.length() > 0)
    {
      if (whereClause.length() > 0)
      {
        whereClause.append(" AND ");
      }
      whereClause.append("dProcessId = '" + dProcessId.replace("'", "''") + "'");
    }
    if (dID != null && dID.length() > 0)
    {
      if (whereClause.length() > 0)
      {
        whereClause.append(" AND ");
      }
      // The document id is numeric; anything else must not reach the SQL text
      long docId;
      try
      {
        // Surrounding spaces are trimmed before parsing: " 42 " gives 42, while "4a" raises a
        // DataException.
        docId = Long.parseLong(dID.trim());
      }
      catch (NumberFormatException e)
      {
        throw new DataException("Invalid document id: " + dID);
      }
      whereClause.append("dDocId = " + docId);
    }
    return whereClause.toString();
  }

  public void soaEvalAndQueueInvoke() throws DataException, ServiceException
  {
    m_integrator.soaEvalAndQueueInvoke(m_binder, m_service);
  }

  public void logFault() throws DataException, ServiceException
  {
    // Stamps the current time as dFaultDate; the IBpelFault insert takes its other values from the
    // request binder.
    String strDate = LocaleUtils.formatODBC(new Date());
    m_binder.putLocal("dFaultDate", strDate);
    m_workspace.execute("IBpelFault", m_binder);
  }

  /**
   * Loads the obConfigID configuration of type obType, which must exist, and caches it as
   * "OraBpel" plus the type. It then copies the config's data into the request binder with
   * passwords masked. For process configs the payload definition is loaded too, except for the
   * payload mapping update service. For the configuration info service it is loaded only when the
   * config already holds payload info.
   */
  public void loadBpelConfiguration() throws DataException, ServiceException
  {
    String type = m_binder.get("obType");
    String name = m_binder.get("obConfigID");
    OraBpelConfig config = m_manager.retrieveConfiguration(name, type, true);
    m_service.setCachedObject("OraBpel" + type, config);
    UserData userData = m_service.getUserData();
    String idcService = m_service.getServiceData().m_name;
    if (type.equalsIgnoreCase("process") && !idcService.startsWith("ORABPEL_PAYLOAD_MAPPING_UPDATE"))
    {
      boolean getPayload = true;
      if (idcService.startsWith("ORABPEL_CONFIGURATION_INFO"))
      {
        if (!config.hasPayloadInfo())
        {
          getPayload = false;
        }
      }
      if (getPayload)
      {
        // forceLoad is set in the config's own binder, because that binder is what
        // retrievePayloadDefinition receives.
        config.getData().putLocal("forceLoad", "true");
        m_integrator.retrievePayloadDefinition(config.getData(), userData);
      }
    }
    // Masking runs after the merge, so it acts on the copied values in the request binder.
    m_binder.merge(config.getData().createShallowCopy());
    // Hide password for editing
    fixupPasswordFields(m_binder);
  }

  /**
   * Always loads and caches the obConnectionID connection. When isNewBpel is false it also loads
   * and caches the existing process obConfigID, merges it into the binder with masked passwords,
   * and publishes componentId built from the stored domain, process and revision.
   */
  public void loadBpelProcessInfo() throws DataException, ServiceException
  {
    String conId = m_binder.get("obConnectionID");
    OraBpelConfig config = m_manager.retrieveConfiguration(conId, "connection", true);
    m_service.setCachedObject("OraBpelconnection", config);
    boolean isNew = DataBinderUtils.getBoolean(m_binder, "isNewBpel", false);
    if (!isNew)
    {
      // This happens when editting a process definition
      conId = m_binder.get("obConfigID");
      config = m_manager.retrieveConfiguration(conId, "process", true);
      m_service.setCachedObject("OraBpelprocess", config);
      m_binder.merge(config.getData().createShallowCopy());
      // Hide password for editing
      fixupPasswordFields(m_binder);
      String processId = config.getDataValue("obProcess");
      String revTag = config.getDataValue("obRevision");
      String domainId = config.getDataValue("obDomainId");
      String cmpId = WSDLUtils.createCompositeId(domainId, processId, revTag);
      m_binder.putLocal("componentId", cmpId);
    }
  }

  /*
   * Check fields and replace them with stars if they are mapped to secured ones
   */
  public void fixupPasswordFields(DataBinder binder) throws DataException
  {
    // Iterates over a clone of the local data so the putLocal calls below can change the binder
    // while its keys are walked. Each key that CryptoPasswordUtils reports as a password field
    // gets five stars as its value, and its companion key, returned in encKey, is set to
    // ClearText. addOrEditConfigDefinition reads five stars as an unchanged password.
    Properties props = (Properties)binder.getLocalData().clone();
    Set set = props.keySet();
    for (Object key : set)
    {
      String k = (String)key;
      String[] encKey = new String[1];
      boolean isPasswordField = CryptoPasswordUtils.isPasswordField(k, encKey);
      if (!isPasswordField)
      {
        continue;
      }
      binder.putLocal(k, "*****");
      binder.putLocal(encKey[0], "ClearText");
    }
  }

  public void checkExistence() throws DataException, ServiceException
  {
    // The retrieved config is not used; the call is made for the check selected by its third
    // argument.
    String id = m_binder.get("obConfigID");
    boolean isNew = DataBinderUtils.getBoolean(m_binder, "isNewBpel", false);
    String type = m_binder.get("obType");
    // Existence is required only when editing an existing configuration
    m_manager.retrieveConfiguration(id, type, !isNew);
  }

  /**
   * Reads the type, new flag and id from the request; addOrEditConfigDefinition does the locking
   * and writing.
   */
  public void addOrEditConfiguration() throws DataException, ServiceException
  {
    String type = m_binder.get("obType");
    boolean isNew = DataBinderUtils.getBoolean(m_binder, "isNewBpel", false);
    String name = m_binder.get("obConfigID");
    addOrEditConfigDefinition(name, isNew, type);
  }

  /**
   * Only connections are checked, so a process type returns at once. When any process still uses
   * the connection, it fails with csOBConnectionInUse, passing the connection name and the list of
   * process names.
   */
  public void isConnectionInUse() throws DataException, ServiceException
  {
    String type = m_binder.get("obType");
    if ("process".equals(type))
    {
      return;
    }
    String name = m_binder.get("obConfigID");
    List l = m_manager.isConnectionInUse(name);
    int size = l.size();
    if (size > 0)
    {
      String processStr = StringUtils.createString(l, ',', '^');
      throw new ServiceException(null, "csOBConnectionInUse", new Object[]
          {
              name, processStr
          });
    }
  }

  /**
   * Deletes the obConfigID definition of type obType while holding that type's config directory;
   * the finally block releases the directory even when the deletion throws.
   */
  public void deleteConfiguration() throws DataException, ServiceException
  {
    String name = m_binder.get("obConfigID");
    String type = m_binder.get("obType");
    String lockDir = m_manager.getConfigDirectory(type);
    FileUtils.reserveDirectory(lockDir);
    try
    {
      m_manager.deleteConfigDefinition(name, m_binder, false, type);
    }
    finally
    {
      FileUtils.releaseDirectory(lockDir);
    }
  }

  /**
   * Stores the process, operation and connection of a process configuration.
   */
  public void updateBpelProcess() throws DataException, ServiceException
  {
    // A new config starts empty, and an existing one is read straight from storage. Stored payload
    // info is cleared when the process, operation or profile in the request differs from the
    // stored values. Only process, operation, connection id and the fixed type are then copied in
    // before the write.
    boolean isNew = DataBinderUtils.getBoolean(m_binder, "isNewBpel", false);
    String lockDir = m_manager.getConfigDirectory("process");
    FileUtils.reserveDirectory(lockDir);
    try
    {
      String id = m_binder.get("obConfigID");
      OraBpelConfig config = null;
      if (isNew)
      {
        config = new OraBpelConfig(id);
      }
      else
      {
        config = m_manager.readConfigData(id, "process");
      }
      if (config.hasProcessOrOperationChanged(m_binder) || config.hasProfileChanged(m_binder))
      {
        config.clearPayloadInfo();
      }
      config.setDataValue("obProcess", m_binder.get("obProcess"));
      config.setDataValue("obOperation", m_binder.get("obOperation"));
      config.setDataValue("obConnectionID", m_binder.get("obConnectionID"));
      config.setDataValue("obType", "process");
      m_manager.writeAndUpdateConfigData(config, "process", false, isNew);
    }
    finally
    {
      FileUtils.releaseDirectory(lockDir);
    }
  }

  public void testBpelLocator() throws ServiceException, DataException
  {
    boolean logError = false;
    Action action = m_service.getCurrentAction();
    // Any first action parameter that is present turns on error logging; its value is not
    // examined.
    if (action.m_params.size() > 0)
    {
      String logErrorParameter = action.getParamAt(0);
      if (logErrorParameter != null)
      {
        logError = true;
      }
    }
    m_integrator.testBpelLocator(m_binder, logError);
  }

  /**
   * Lists the composites deployed on the connection that loadBpelProcessInfo cached under
   * OraBpelconnection. They are added as a result set named by the action's first parameter, one
   * row per composite. A failure to fetch them becomes a service error naming the connection.
   */
  public void getDeployedProcesses() throws ServiceException, DataException
  {
    String rsName = m_currentAction.getParamAt(0);
    OraBpelConfig config = (OraBpelConfig)m_service.getCachedObject("OraBpelconnection");
    List<BpelComposite> activeProcesses = new ArrayList<BpelComposite>();

    try
    {
      activeProcesses = m_integrator.getBpelComposites(config);
    }
    catch(Exception e)
    {
      String errMsg = LocaleUtils.encodeMessage("csOBErrorGettingDeployedProcesses", null, config.m_name);
      m_service.createServiceException(e, errMsg);
    }

    // This array fixes the order of values in each row; a new column needs a matching branch
    // below, or it stays N/A.
    String[] clmns = new String[]
    {
        "componentId", "processId", "domainId", "services", "operations", "soapLocation", "revisionTag", "fault", "idString"
    };
    DataResultSet drsProcesses = new DataResultSet();
    Table processesTable = new Table();
    processesTable.m_colNames = clmns;
    for (BpelComposite process : activeProcesses)
    {
      String domainID = process.getDomainID();
      String processID = process.getName();
      String revTag = process.getRevision();
      String services = WSDLUtils.retrieveServices(process);
      String opNames = "";
      try
      {
        // A composite whose operation names cannot be read is reported and left out, so the
        // listing still succeeds for the rest.
        opNames = WSDLUtils.retrieveOperationNames(process);
      }
      catch(DataException e)
      {
        Report.error("privador", e, "csOBSkippingProcess", new Object[]{processID});
        continue;
      }
      String[] row = new String[clmns.length];
      for (int j = 0; j < clmns.length; j++)
      {
        row[j] = "N/A";
        if (clmns[j].equals("componentId"))
        {
          // Example: domain d1, process p1 and revision 1.0 give d1/p1!1.0, the same form
          // importProcessConfiguration builds.
          row[j] = domainID + "/" + processID + "!" + revTag;
        }
        else if (clmns[j].equals("processId"))
        {
          row[j] = processID;
        }
        else if (clmns[j].equals("domainId"))
        {
          row[j] = domainID;
        }
        else if (clmns[j].equals("services"))
        {
          row[j] = services;
        }
        else if (clmns[j].equals("operations"))
        {
          row[j] = opNames;
        }
        else if (clmns[j].equals("soapLocation"))
        {
          String soapLocation = process.getSoapUrl();
          if (soapLocation == null)
          {
            soapLocation = "";
          }
          row[j] = soapLocation;
        }
        else if (clmns[j].equals("revisionTag"))
        {
          row[j] = revTag;
        }
        else if (clmns[j].equals("fault"))
        {
          row[j] = process.getFault();
        }
        else if (clmns[j].equals("idString"))
        {
          row[j] = processID;
        }
      }
      processesTable.m_rows.add(row);
    }
    // When init fails only a trace is written, and the result set is still added.
    if (!drsProcesses.init(processesTable))
    {
      Report.trace("privador", "Unable to initialize bpel process table.", null);
    }
    m_binder.addResultSet(rsName, drsProcesses);
  }

  public void getPayloadDefinition() throws DataException, ServiceException
  {
    // Reads the process config cached by an earlier loader. When it names a profile that
    // DocProfileManager finds, the profile's trigger value goes into the binder under the trigger
    // field. The payload definition is then loaded into the request binder with forceLoad set.
    OraBpelConfig config = (OraBpelConfig)m_service.getCachedObject("OraBpelprocess");
    String profileID = config.getDataValue("obProfileID");
    if (profileID != null && profileID.length() > 0)
    {
      DocProfileData profile = DocProfileManager.getProfile(profileID);
      if (profile != null)
      {
        String triggerField = DocProfileManager.getTriggerField();
        String triggerValue = profile.getValue("dpTriggerValue");
        m_binder.putLocal(triggerField, triggerValue);
      }
    }
    UserData userData = m_service.getUserData();
    m_binder.putLocal("forceLoad", "true");
    m_integrator.retrievePayloadDefinition(m_binder, userData);
  }

  public void addOrEditConfigDefinition(String name, boolean isNew, String type) throws ServiceException,
      DataException
  {
    // Creates or updates a definition while holding the type's config directory. Each standard
    // field of the type missing from the ExtraConfigDefinitionFields list is added to it. Every
    // listed field is then copied from the request into the config's binder before the write. For
    // an existing process, payload info is cleared when the process, operation, profile or web
    // service invocation changed.
    String lockDir = m_manager.getConfigDirectory(type);
    FileUtils.reserveDirectory(lockDir);
    try
    {
      OraBpelConfig config = null;
      if (isNew)
      {
        config = new OraBpelConfig(name);
      }
      else
      {
        config = m_manager.readConfigData(name, type);
      }
      DataBinder binder = config.getData();
      if (type.equals("process") && !isNew
          && (config.hasProcessOrOperationChanged(m_binder)
          || config.hasProfileChanged(m_binder)
          || config.hasWebserviceInvokeChanged(m_binder)))
      {
        config.clearPayloadInfo();
      }
      String fieldStr = m_binder.getLocal("ExtraConfigDefinitionFields");
      List fields = StringUtils.makeListFromSequenceSimple(fieldStr);
      String[][] stdFields = m_manager.getStandardFields(type);
      for (int i = 0; i < stdFields.length; i++)
      {
        String field = stdFields[i][0];
        if (!fields.contains(field))
        {
          // Inserting at index 0 puts missing standard fields ahead of the extra ones, in reverse
          // of their stdFields order.
          fields.add(0, field);
        }
      }

      int num = fields.size();
      for (int i = 0; i < num; i++)
      {
        String field = (String)fields.get(i);
        String value = m_binder.getLocal(field);
        if ("obProfileAutoInvoke".equals(field))
        {
          // Any value that does not read as true, including a missing one, is stored as "false",
          // so an unchecked box is saved explicitly.
          if (!StringUtils.convertToBool(value, false))
          {
            value = "false";
          }
        }
        if ("obIsWeb".equals(field))
        {
          if (!StringUtils.convertToBool(value, false))
          {
            value = "false";
          }
        }
        String[] encKey = new String[1];
        // A password field is written here only when the request carries it; a null password falls
        // to the else branch and is stored as an empty string.
        if (CryptoPasswordUtils.isPasswordField(field, encKey) && value != null)
        {
          // Five stars is the mask written by fixupPasswordFields, meaning the user did not retype
          // the password.
          if (!value.equals("*****"))
          {
            binder.putLocal(field, value);
            binder.putLocal(encKey[0], "ClearText");
          }
          else
          {
            // Password was not edited; keep the stored one
            binder.putLocal("IsStripPasswords", "0");
          }
        }
        else
        {
          // Missing values are stored as empty strings, so a field cleared on the form overwrites
          // its old value.
          if (value == null)
          {
            value = "";
          }
          binder.putLocal(field, value);
        }
      }
      m_manager.writeAndUpdateConfigData(config, type, isNew, false);
    }
    finally
    {
      FileUtils.releaseDirectory(lockDir);
    }
  }

  //
  // Collects the posted payload mappings and applies them to the
  // payload definition of the process.
  //
  public void preparePayloadMappingEdits() throws DataException, ServiceException
  {
    // Reads posted rows f0_, f1_ and so on until the first missing _field key, so a gap in the
    // numbering ends the scan. Each row's _choice selects the source: @literal takes the _literal
    // text, FormatValue takes the _comboText, and any other choice is kept as the mapped field
    // name.
    Map mapping = new HashMap();
    String fieldName = m_binder.getLocal("f0_field");
    String lookupFieldKey;
    String lookupValueKey;
    String value;
    int i = 0;
    // fieldName starts as f0_field only to decide whether to enter the loop; each pass re-reads
    // its own key, so no f0_field means no mappings.
    while (fieldName != null)
    {
      lookupFieldKey = "f" + i + "_field";
      lookupValueKey = "f" + i + "_choice";
      fieldName = m_binder.getLocal(lookupFieldKey);
      if (fieldName == null)
      {
        break;
      }
      PayloadMap map = new PayloadMap(fieldName);
      value = m_binder.getLocal(lookupValueKey);
      if (value != null && value.equals("@literal"))
      {
        // Literal values are posted in the matching _literal field
        String lookupLiteralKey = "f" + i + "_literal";
        map.m_literal = m_binder.getLocal(lookupLiteralKey);
      }
      if (value != null && value.equals("FormatValue"))
      {
          String comboTextLiteralKey = "f" + i + "_comboText";
          map.m_combo = m_binder.getLocal(comboTextLiteralKey);
      }
      else
      {
        // This branch also runs for @literal, so m_field then holds the choice text as well as the
        // literal.
        map.m_field = value;
      }
      // A field name posted twice keeps the later row's mapping.
      mapping.put(fieldName, map);
      i++;
    }

    // Load payload information into a new binder.
    String configId = m_binder.get("obConfigID");
    // The process config is cached under OraBpelprocess before the payload definition is loaded
    // into a new, empty binder.
    OraBpelConfig config = m_manager.retrieveConfiguration(configId, "process", true);
    UserData userData = m_service.getUserData();
    m_service.setCachedObject("OraBpelprocess", config);
    DataBinder payloadBinder = new DataBinder();
    payloadBinder.putLocal("forceLoad", "true");
    m_integrator.retrievePayloadDefinition(payloadBinder, userData);
    DataResultSet rs = (DataResultSet)payloadBinder.getResultSet("obPayload");
    if (rs == null)
    {
      throw new DataException(null, "csOBErrorUnableToFindPayloadRS", new Object[]
          {
              "obPayload"
          });
    }
    // Prepare edits to rs in a separate binder
    DataBinder rsBinder = new DataBinder();
    // Edits are written into rs and its nested result sets in place, and rsBinder collects the
    // sets that received a value, under their names.
    updatePayloadRs(payloadBinder, rs, "obPayload", rsBinder, mapping, "");
    // After clearing, only obPayload and the sets gathered in rsBinder come back, so nested sets
    // without edits are not kept.
    payloadBinder.clearResultSets();
    payloadBinder.addResultSet("obPayload", rs);
    payloadBinder.merge(rsBinder);
    // The edited payload binder is cached as OraBpelPayload for later steps of the request.
    m_service.setCachedObject("OraBpelPayload", payloadBinder);
  }

  //
  // Recursively navigate the payload resultsets attaching user configuration
  // changes to them. Changed result sets are collected in rsBinder.
  //
  public void updatePayloadRs(DataBinder payload, DataResultSet rs, String rsName, DataBinder rsBinder, Map tempMap,
      String prefix) throws DataException
  {
    // For each row, a dotted key built from prefix and the row's name is looked up in the user's
    // mappings; a match is written to column index 4. Rows whose type starts with ComplexType_
    // also descend into the payload result set named by that type, with the key as the new prefix.
    // Example: a row named order of type ComplexType_Order, holding a row named id, gives the keys
    // order and order.id.
    String name;
    String type = null;
    String newValue;
    boolean resultSetNotAdded = true;
    for (rs.first(); rs.isRowPresent(); rs.next())
    {
      name = ResultSetUtils.getValue(rs, "name");
      type = ResultSetUtils.getValue(rs, "type");
      if (type.startsWith("ComplexType_"))
      {
        // Recurse down into another result set.
        StringBuffer key = new StringBuffer(prefix);
        if (key.length() > 0)
        {
          key.append(".");
        }
        key.append(name);
        PayloadMap payloadMap = (PayloadMap)tempMap.get(key.toString());
        newValue = null;
        if (payloadMap != null)
        {
          Report.trace("privador", "payloadMap not null " + key, null);
          newValue = payloadMap.m_field;
          // For a complex row only m_field is used, and it is written even when null.
          rs.setCurrentValue(4, newValue);
          Report.trace("privador", "payloadMap check the newValue:" + newValue, null);
          if (newValue != null && newValue.length() > 0)
          {
            rsBinder.addResultSet(rsName, rs);
          }
        }
        else
        {
          Report.trace("privador", "payloadMap null " + key, null);
        }
        DataResultSet nextRs = (DataResultSet)payload.getResultSet(type);
        if (nextRs != null)
        {
          StringBuffer nextPrefix = new StringBuffer(prefix);
          if (nextPrefix.length() > 0)
          {
            nextPrefix.append(".");
          }
          nextPrefix.append(name);
          updatePayloadRs(payload, nextRs, type, rsBinder, tempMap, nextPrefix.toString());
        }
      }
      else
      {
        StringBuffer key = new StringBuffer(prefix);
        if (key.length() > 0)
        {
          key.append(".");
        }
        key.append(name);
        PayloadMap payloadMap = (PayloadMap)tempMap.get(key.toString());
        newValue = null;
        if (payloadMap != null)
        {
          if (payloadMap.isLiteral())
          {
            // Literals are marked with a leading @ and combo text with #, so the literal abc is
            // stored as @abc; plain field mappings have no prefix.
            newValue = "@" + payloadMap.m_literal;
          }
          else if (payloadMap.isCombo())
          {
            newValue = "#" + payloadMap.m_combo;
          }
          else
          {
            newValue = payloadMap.m_field;
          }
          // resultSetNotAdded lets simple rows add rs to rsBinder at most once per call.
          if (resultSetNotAdded && newValue != null && newValue.length() > 0)
          {
            rsBinder.addResultSet(rsName, rs);
            resultSetNotAdded = false;
          }
          // The value is written even when null or empty, replacing the earlier mapping in that
          // row.
          rs.setCurrentValue(4, newValue);
        }
      }
    }
  }

  public void updateConfigurationPayloadMappings() throws DataException, ServiceException
  {
    // The integrator saves the mappings from the values in the request binder.
    m_integrator.updateConfigurationPayloadMappings(m_binder);
  }

  public void invokeProcess() throws ServiceException, DataException
  {
    m_integrator.invokeService(m_binder);
  }

  public void updateCompanionData() throws DataException
  {
    m_integrator.updateCompanionData(m_binder);
  }

  /**
   * Checks each standard field of obType using its flags in columns 1 to 4 (file segment, script,
   * required, skip validation) and writes trimmed values back into the binder. For a process,
   * componentId is first parsed into the local data.
   */
  public void validateFields() throws ServiceException, DataException
  {
    String type = m_binder.get("obType");
    String errSegmentPrefix = "csOBConfigFieldError_";
    String[][] fields = m_manager.getStandardFields(type);
    if (type.equals("process"))
    {
      String componentId = m_binder.get("componentId");
      WSDLUtils.parseCompositeId(componentId, m_binder.getLocalData());
    }
    IdcMessage errMsg = null;
    for (int i = 0; i < fields.length; i++)
    {
      String key = fields[i][0];
      boolean isFileSegment = StringUtils.convertToBool(fields[i][1], false);
      boolean isScript = StringUtils.convertToBool(fields[i][2], false);
      boolean isRequired = StringUtils.convertToBool(fields[i][3], false);
      boolean skipValidation = StringUtils.convertToBool(fields[i][4], false);
      // Example: for obProcess the limit comes from the obProcess:maxLength environment setting,
      // or 255 when it is unset.
      int maxLength = SharedObjects.getEnvironmentInt(key + ":maxLength", 255);
      String value = m_binder.getLocal(key);
      String errSegment = errSegmentPrefix + key;
      if (value == null)
      {
        value = "";
      }
      else
      {
        value = value.trim();
        m_binder.putLocal(key, value);
      }
      // A CSF key given together with a non-blank principal or credentials sets a message.
      if (key.equals("obSecurityCsfKey") && value.length() > 0)
      {
        String obSecurityCredentials = m_binder.getLocal("obSecurityCredentials");
        String obSecurityPrincipal = m_binder.getLocal("obSecurityPrincipal");
        if ((obSecurityCredentials != null && obSecurityCredentials.trim().length() > 0) ||
            (obSecurityPrincipal != null && obSecurityPrincipal.trim().length() > 0))
        {
          errMsg = IdcMessageFactory.lc("wwOBSecurityCredentialsAndCSFKeyUsed", new Object[0]);
        }
      }
      if (key.equals("obSecurityCredentials"))
      {
        String cvalue = m_binder.getLocal("cobSecurityCredentials");
        String obSecurityCsfKey = m_binder.getLocal("obSecurityCsfKey");
        // Without a CSF key, the credentials must equal cobSecurityCredentials, and a missing
        // confirmation also sets a message. The value compared is already trimmed, while the
        // confirmation is compared as posted.
        if ( (obSecurityCsfKey == null || obSecurityCsfKey.trim().length() == 0) &&
            (cvalue == null || 
            !cvalue.equals(value)) )
        {
        	errMsg = IdcMessageFactory.lc("wwOBSecurityCredentialsNotConfirmed", new Object[0]);
        }
      }
      if (isRequired || value.length() != 0)
      {
        if (isFileSegment)
        {
          errMsg = Validation.checkUrlFileSegmentForDB(value, errSegment, maxLength, null);
        }
        else if (!isScript)
        {
          // skipValidation keeps only the required check, and script fields get no check here.
          if (skipValidation)
          {
            if (isRequired && value.length() == 0)
            {
              errMsg = IdcMessageFactory.lc("syValidationMsgMissing", new Object[]
                {
                    errSegment
                });
            }
          }
          else
          {
            errMsg = Validation.checkFormFieldForDB(value, errSegment, maxLength, null);
          }
        }
        // errMsg may still hold a message set by the security checks above, for this field or an
        // earlier one, unless a Validation call in between replaced it; any non-null message here
        // is raised through createServiceException.
        if (errMsg != null)
        {
          m_service.createServiceException(errMsg);
        }
      }
    }
  }
  
  /*
   * Loads a process definition file so it can be imported
   */
  public void importProcessConfiguration() throws DataException, ServiceException
  { 	  
	  // Reads the uploaded definition file at the posted path and copies its process fields into
	  // the request as a new process for ORABPEL_CONFIGURATION_UPDATE. It then runs that service
	  // and caches the definition binder as OraBpelPayload. A missing path is reported through
	  // createServiceException.
	  String processDefinition = m_binder.getLocal("processDefinitionFile:path");
	  if(processDefinition == null)
	  {
		  m_service.createServiceException(IdcMessageFactory.lc("syValidationMsgMissing", new Object[]
		      {
		          "processDefinitionFile"
		      }));
	  }
	  Report.trace("privador", "Loading process definition from path : " + processDefinition, null);
	  DataBinder processDef = ResourceUtils.readDataBinderFromPath(processDefinition);
	  m_binder.putLocal("IdcService", "ORABPEL_CONFIGURATION_UPDATE");
	  m_binder.putLocal("obType", "process");
	  m_binder.putLocal("isNewBpel", "1");
	  m_binder.putLocal("obConfigID", processDef.getLocal("obConfigID"));
	  m_binder.putLocal("obConfigDescription", processDef.getLocal("obConfigDescription"));
	  m_binder.putLocal("obConnectionID", processDef.getLocal("obConnectionID"));
	  // componentId takes the domain/process!revision form that validateFields parses for process
	  // types.
	  m_binder.putLocal("componentId", processDef.getLocal("obDomainId") + "/" + processDef.getLocal("obProcess") + "!" + processDef.getLocal("obRevision"));
	  m_binder.putLocal("obService",processDef.getLocal("obService"));
	  m_binder.putLocal("obOperation",processDef.getLocal("obOperation"));
	  m_binder.putLocal("obProfileID",processDef.getLocal("obProfileID"));
	  m_binder.putLocal("obProfileAutoInvoke",processDef.getLocal("obProfileAutoInvoke"));
	  m_binder.putLocal("obIsWeb",processDef.getLocal("obIsWeb"));

	  // The nested service runs after the binder is filled, so it reads these values with
	  // isNewBpel set to 1.
	  m_service.executeServiceSimple("ORABPEL_CONFIGURATION_UPDATE");
	  m_service.setCachedObject("OraBpelPayload", processDef);
  }

  /**
   * Returns a fixed release description string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 166600 $";
  }
}
