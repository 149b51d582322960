/*
 * Installs, upgrades and uninstalls the physical content management data when the server fires
 * filter events. doFilter reads the event name from the context's cached filterParameter and hands
 * off to doInstall, doUninstall or a schema-load step. doInstall walks an upgrade ladder. Its
 * current step is a string counter kept in the Config table under ComponentUpdate; each step makes
 * its security, metadata and SQL changes and then stores the next step number. The helpers query
 * or change roles, groups, aliases, document types and metadata fields through workspace queries
 * or named services run by CompInstallUtils. Other helpers rebuild container depth data, migrate
 * custom field definitions from an .hda file, and merge profile and WSDL definitions.
 */
package evvotia;

import zendatra.apputilities.componentwizard.PreferenceData;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.common.VersionInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.LegacyDirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceData;
import zendatra.server.ServiceHandler;
import zendatra.server.SubjectManager;
import zendatra.server.datastoredesign.DataDesignInstallUtils;
import zendatra.server.utils.CompInstallUtils;
import zendatra.server.workflow.WfDesignManager;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcMessage;

import java.io.DataOutputStream;
import java.io.File;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import norrano.RecordsProcessingUtils;
import norrano.RmaExternalHandler;

public class EvvoTiaInstallFilter implements FilterImplementor
{
  /**
   * Passed as the version argument of every ComponentInstall and ComponentUpdate Config read and
   * write, so all stored step markers are keyed to this one value.
   */
  String m_strInstallVersion = "11.1.2.0.0 05/06/2008";

  String m_strRequestSecurityGroup = "Reservation";
  String m_strPcmRightsGroup = "$EcmGroup";
  String m_strRequestDocType = "REQUEST";
  /**
   * Built by prefixing the doc type, giving wwDocTypeDesc_REQUEST, and stored as the new document
   * type's description key.
   */
  String m_strRequestDocTypeName = "wwDocTypeDesc_" + m_strRequestDocType;
  /**
   * These roles are only looked up in this class: the install gives them rights and assigns them
   * to sysadmin when they exist, but never creates them.
   */
  String m_strAdminRole = "pcmadmin";
  String m_strRequestor = "pcmrequestor";
  String m_strRequestAlias = "ReservationGroup";
  String m_strRequestDisplayAlias = "wwReservationGroup";
  /**
   * User metadata field names; each is added with a caption key formed by prefixing ap, e.g.
   * apuBarcode.
   */
  String m_strBarcodeUserMeta = "uBarcode";
  String m_strLocationUserMeta = "uPcmLocation";
  String m_strOffSiteSecurityGroup = "OffSite";
  String m_strOffSiteDocType = "OFFSITEREQUEST";
  String m_strOffSiteDocTypeName = "wwDocTypeDesc_" + m_strOffSiteDocType;
  String m_strOffSiteAlias = "OffSiteRequestReviewGroup";
  String m_strOffSiteDisplayAlias = "wwOffSiteRequestReviewGroup";
  /**
   * Public so other code can refer to the advanced search user field, which is added as a multi
   * option list backed by the list key declared next.
   */
  public static final String m_strCustomPcmSearchFieldsUserMeta = "uPhysicalSearchFieldList";
  public static final String m_strCustomPcmSearchFieldsUserOptionList = "Users_PhysicalSearchFieldList";
  
  /**
   * Bounds for the override bit flags handed out by calculateOverrideBitFlag: 0x10 is 16 and
   * 0x20000000 is 536870912, and no flag it returns is below 16 or above the high bound.
   */
  protected static final int m_highBitValue = 0x20000000;
  protected static final int m_lowBitValue  = 0x10;

  /**
   * Every normal return is CONTINUE, so later filters for the same event still run; install and
   * uninstall failures are logged inside doInstall and doUninstall rather than thrown from here.
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    // Example: a product version of 11.1.1 yields 11 and the filter proceeds, while any 6.x
    // version stops here.
    int sigMajorVersion = getSignificantVersion();
    if (sigMajorVersion <= 6)
    {
      // Do not run code on major versions 6 and earlier
      return CONTINUE;
    }
    String param = null;
    Object paramObj = cxt.getCachedObject("filterParameter");
    if ((paramObj == null) || !(paramObj instanceof String))
    {
      // This filter is called by more than one event, only perform work
      // if this event is an event this filter knows about.
      return CONTINUE;
    }
    param = (String) paramObj;

    // Provisional servers skip only the install step; uninstall and schema events are still
    // handled.
    boolean isProvisional = SharedObjects.getEnvValueAsBoolean(
        "IsProvisionalServer", false);

    IdcExtendedLoader loader = null;
    // When the context is the loader itself, it also supplies the workspace if none was passed. A
    // Service context gets a freshly constructed loader from the class factory instead, and any
    // other context leaves loader null.
    if (cxt instanceof IdcExtendedLoader)
    {
      loader = (IdcExtendedLoader)cxt;
      if (ws == null)
      {
        ws = loader.getLoaderWorkspace();
      }
    }
    else if (cxt instanceof Service)
    {
      loader = (IdcExtendedLoader)ComponentClassFactory.createClassInstance(
          "IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
          "!csCustomInitializerConstructionError");
    }

    if (param.equals("extraAfterServicesLoadInit") && !isProvisional)
    {
      // The install runs only for the services-load event. IsPcmInitComplete is set afterwards
      // even when doInstall logged a failure, because doInstall catches its own exceptions.
      doInstall(loader, ws, binder, cxt);
      
      SharedObjects.putEnvironmentValue("IsPcmInitComplete", "1");
    }
    else if (param.equals("EvvoTiaComponentUninstallFilter"))
    {
      doUninstall(loader, ws, binder, cxt);
    }
    else if (param.equals("createSchemaObjects") && (ws != null))
    {
      // Builds a stand-alone Service over a fresh binder and an output stream wrapping null, so
      // the reservation handler can be initialized outside a request and load the transfer methods
      // list. The storage type and object type lists are then loaded into the filter's own binder.
      Service service = new Service();
      DataBinder dataBinder = new DataBinder();
      service.setBinder(dataBinder);
      ServiceHandler serviceHandler = new ServiceHandler();
      ServiceData serviceData = new ServiceData();
      DataOutputStream output = new DataOutputStream(null);

      service.init(ws, output, dataBinder, serviceData);
      serviceHandler.init(service);

      PcmReservationHandler pcmReservationHandler = new PcmReservationHandler();
      pcmReservationHandler.init(service);
      pcmReservationHandler.loadTransferMethodsList();

      EvvoTiaHandler.loadStorageTypesList(true, binder, ws);
      PcmCommonHandler.loadObjectTypes(binder, ws);
    }

    return CONTINUE;
  }

  /**
   * Each if block below handles one step, and the blocks are tested in order, so a fresh install
   * falls through every step in one call. Steps store their new value in Config before the next
   * one begins. An exception is caught and logged at the end, which abandons the remaining steps,
   * but the next startup resumes from the last stored step.
   */
  protected int doInstall(IdcExtendedLoader loader, Workspace ws,
                            DataBinder binder, ExecutionContext cxt)
  {
    String compName = "EvvoTia";

    boolean isInitialPostInstallConfig = SharedObjects.getEnvValueAsBoolean(
        "DoInitialPostInstallConfiguration", false);

    // A binder is needed later for the PUBLISH_STATIC_FILES call.
    if (binder == null)
    {
      binder = new DataBinder();
    }

    try
    {
      // The install marker is read with an empty third argument and, when that gives null, read
      // again with "0"; a marker still null after the base step is written as "0".
      String pcmInstall = loader.getDBConfigValue("ComponentInstall",
          compName, "");
      if (pcmInstall == null)
      {
        pcmInstall = loader.getDBConfigValue("ComponentInstall", compName, "0");
      }
      // A null update marker, or one of 0, 1 or 2, sends the run through the base step below,
      // which ends by storing 3.
      String pcmUpdate = loader.getDBConfigValue("ComponentUpdate",
          compName, m_strInstallVersion);

      // Get the component data that is stored in config directory
      Properties configData = PreferenceData.getComponentData(compName, null,
          2);

      if ((pcmUpdate == null) || (pcmInstall == null)
          || pcmUpdate.equals("0") || pcmUpdate.equals("1")
          || pcmUpdate.equals("2"))
      {
        // Add users and roles
        if (hasRole(m_strAdminRole, ws))
        {
          // Roles are added to sysadmin only when they already exist in the workspace.
          checkAndAddRoleToSysadmin(m_strAdminRole, ws);
        }
        if (hasRole(m_strRequestor, ws))
        {
          checkAndAddRoleToSysadmin(m_strRequestor, ws);
        }

        // do all the security related adds all at once.
        if (!hasSecurityGroup(m_strRequestSecurityGroup, ws))
        {
          addSecurityGroup(m_strRequestSecurityGroup, ws);
          if (hasRole(m_strAdminRole, ws))
          {
            DataBinder db = new DataBinder();
            db.putLocal("dRoleName", m_strAdminRole);
            ResultSet rs = ws.createResultSet("QroleDisplayName", db);
            String displayName = rs.getStringValueByName(
                "dRoleDisplayName");
            updateRole(m_strAdminRole, m_strRequestSecurityGroup,
                15L,
                displayName, ws);
          }

          if (hasRole(m_strRequestor, ws))
          {
            DataBinder db = new DataBinder();
            db.putLocal("dRoleName", m_strRequestor);
            ResultSet rs = ws.createResultSet("QroleDisplayName", db);
            String displayName = rs.getStringValueByName(
                "dRoleDisplayName");
            updateRole(m_strRequestor, m_strRequestSecurityGroup,
                3L, displayName, ws);
          }
        }

        // Adds Reservation to the comma-separated SpecialAuthGroups list unless it is already a
        // whole entry. Examples: null gives Reservation, Public,Secure gives
        // Public,Secure,Reservation, and Secure,Reservation is left as is. The if with an empty
        // body is the matching case, which keeps the list unchanged.
        String strAuthGroups = SharedObjects.getEnvironmentValue(
            "SpecialAuthGroups");
        String strAuth = strAuthGroups;
        if (strAuthGroups != null)
        {
          if ((strAuthGroups.equals(m_strRequestSecurityGroup)
              || strAuthGroups.startsWith(m_strRequestSecurityGroup + ",")
              || strAuthGroups.endsWith("," + m_strRequestSecurityGroup)
              || (strAuthGroups.indexOf("," + m_strRequestSecurityGroup + ",")
              != -1)));
          else
          {
            strAuth = strAuthGroups + "," + m_strRequestSecurityGroup;
          }

        }
        else
        {
          strAuth = m_strRequestSecurityGroup;
        }
        // Written into the component data read from the config directory; this method does not
        // save those properties itself.
        configData.put("SpecialAuthGroups", strAuth);

        if (!hasUserMetaData(m_strBarcodeUserMeta))
        {
          // UPDATE_USER_META is given action ADD, no option list and an empty default value.
          addUpdateUserMetaData(ws, m_strBarcodeUserMeta, "Text", "ap"
              + m_strBarcodeUserMeta, "0", "", "", "0", "0", "", "ADD");
        }

        if (!CompInstallUtils.hasDocType(m_strRequestDocType))
        {
          addDocType(m_strRequestDocType, m_strRequestDocTypeName, ws);
        }

        if (!hasAlias(m_strRequestAlias, ws))
        {
          addAlias(m_strRequestAlias, LocaleResources.getString(
              m_strRequestDisplayAlias, cxt), ws);
        }

        // enable subject manager to recognize new roles and security groups
        SubjectManager.notifyChanged("userlist");

        // Publish the refreshed changes so that it displays on AdminApplet.
        binder.putLocal("Include", "admin_actions_summary");
        CompInstallUtils.executeService(ws, "PUBLISH_STATIC_FILES", binder);

        // update config table setting for updates
        pcmUpdate = "3";

        // Storing 3 marks the base step done so it is not repeated; the install marker is created
        // only when none was found.
        loader.setDBConfigValue("ComponentUpdate", compName,
            m_strInstallVersion, pcmUpdate);

        if (pcmInstall == null)
        {
          loader.setDBConfigValue("ComponentInstall", compName,
              "0", "0");
        }

        // Reservation data is processed after the markers are stored, so if it fails, the next run
        // starts at step 3 and does not repeat the security and metadata changes.
        updateReservationData(ws);
      }

      // Step 3 has no work of its own: it advances to 4 in memory only, and the next value stored
      // is 5.
      if (pcmUpdate.equals("3"))
      {
        pcmUpdate = "4";
      }

      if (pcmUpdate.equals("4"))
      {
        if (hasUserMetaData(m_strBarcodeUserMeta))
        {
          // The barcode field is rewritten with EDIT only when its caption is not the expected
          // apuBarcode key; sysadmin goes in the default value argument.
          String fieldCaption = getUserMetaDataCaption(m_strBarcodeUserMeta);
          if (!fieldCaption.equals("ap" + m_strBarcodeUserMeta))
          {
            addUpdateUserMetaData(ws, m_strBarcodeUserMeta, "Text", "ap" + m_strBarcodeUserMeta, "0",
                                  "", "", "0", "0", "sysadmin", "EDIT");
          }
        }

        // update config table setting for updates
        pcmUpdate = "5";

        loader.setDBConfigValue("ComponentUpdate", compName,
            m_strInstallVersion, pcmUpdate);
      }

      if (pcmUpdate.equals("5"))
      {
        // Add location user meta data
        if (!hasUserMetaData(m_strLocationUserMeta))
        {
          addUpdateUserMetaData(ws, m_strLocationUserMeta, "Text",
              "ap" + m_strLocationUserMeta, "0", "", "", "0", "0", "", "ADD");
        }

        if (!hasCustomMetaData(ws, "Physical", "xdIrmtDistrictID"))
        {
          // Three of these fields are choice lists fed from the view named in the option list key;
          // the SkpNumber field is plain text with no option list.
          addUpdateCustomMetaData(ws, "Physical", "dIrmtDistrictID",
              "irmtExtDistrictID", "Text", "0", "1", "1", "1",
              "view://IrmtDistricts_View", "choice", "", "");
        }

        if (!hasCustomMetaData(ws, "Physical", "xdIrmtTransferStatus"))
        {
          addUpdateCustomMetaData(ws, "Physical", "dIrmtTransferStatus",
              "irmtExtTransferStatus", "Text", "0", "1", "1", "1",
              "view://IrmtTransferStatus_View", "choice", "", "");
        }

        if (!hasCustomMetaData(ws, "Physical", "xdIrmtSkpNumber"))
        {
          addUpdateCustomMetaData(ws, "Physical", "dIrmtSkpNumber", "irmtExtSkpNumber", "Text",
              "0", "1", "1", "0", "", "", "", "");
        }

        if (!hasCustomMetaData(ws, "Physical", "xdIrmtFileType"))
        {
          addUpdateCustomMetaData(ws, "Physical", "dIrmtFileType", "irmtExtFileType", "Text",
              "0", "1", "1", "1", "view://IrmtFileTypes_View", "choice", "", "");
        }
        // update config table setting for updates
        pcmUpdate = "6";

        loader.setDBConfigValue("ComponentUpdate", compName,
            m_strInstallVersion, pcmUpdate);
      }

      if (pcmUpdate.equals("6"))
      {
        // For each object type row visited, a missing RmaCounters row named after the type plus ID
        // is queued with next index 1. A blank prefix is set to the type's first letter in upper
        // case, e.g. type box gets counter boxID and prefix B. All queued statements run in one
        // batch after the loop.
        String query = "QobjectTypesAll";
        ResultSet rset = ws.createResultSet(query, null);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        drset.first();
        
        drset.isRowPresent();
        for (; drset.isRowPresent(); drset.next())
        {
            String objectType = ResultSetUtils.getValue(drset,"dObjectTypeID");
            String objectTypePrefix = objectType.substring(0, 1).toUpperCase();

            //update Object Number Counter table
          if (!RmaCounterExits(ws, objectType + "ID"))
          {
            String insertSQL = "INSERT INTO RmaCounters (dCounterName, dNextIndex) values ('"
                            + objectType + "ID', 1)";

            ws.addBatchSQL(insertSQL);
          }
            //Update Object Type Table     
          if (!objectPrefixExist(ws, objectType))
          {
            String updateSQL = "UPDATE ObjectTypes SET dObjectTypePrefix='" + objectTypePrefix
                                          + "' WHERE dObjectTypeID='" + objectType + "'";
            ws.addBatchSQL(updateSQL);
          }
        }
        ws.executeBatch();
        // update config table setting for updates
        pcmUpdate = "7";

        loader.setDBConfigValue("ComponentUpdate", compName,
                                m_strInstallVersion, pcmUpdate);
      }
      // Mirrors the Reservation setup for OffSite. The group is created with admin privilege 15
      // only when it is new, and the requestor role gets no rights on it. The step then adds the
      // OFFSITEREQUEST document type, the review alias and a plain text status field.
      if (pcmUpdate.equals("7"))
      {
        //    update OffSite related data
        if (!hasSecurityGroup(m_strOffSiteSecurityGroup, ws))
        {
          addSecurityGroup(m_strOffSiteSecurityGroup, ws);
          if (hasRole(m_strAdminRole, ws))
          {
            DataBinder db = new DataBinder();
            db.putLocal("dRoleName", m_strAdminRole);
            ResultSet rs = ws.createResultSet("QroleDisplayName", db);
            String displayName = rs.getStringValueByName(
                "dRoleDisplayName");
            updateRole(m_strAdminRole, m_strOffSiteSecurityGroup,
                15L,
                displayName, ws);
          }
        }

        if (!CompInstallUtils.hasDocType(m_strOffSiteDocType))
        {
          addDocType(m_strOffSiteDocType, m_strOffSiteDocTypeName, ws);
        }

        if (!hasAlias(m_strOffSiteAlias, ws))
        {
          addAlias(m_strOffSiteAlias, LocaleResources.getString(
              m_strOffSiteDisplayAlias, cxt), ws);
        }
        // notify subject manager of new roles and groups
        SubjectManager.notifyChanged("userlist");

        if (!hasCustomMetaData(ws, "Physical", "xdIrmtStatus"))
        {
          addUpdateCustomMetaData(ws, "Physical", "dIrmtStatus",
              "irmtExtStatus", "Text", "0", "1", "1", "0", "", "", "", "");
        }
        // update config table setting for updates
        pcmUpdate = "8";

        loader.setDBConfigValue("ComponentUpdate", compName,
                                m_strInstallVersion, pcmUpdate);
      }

      // Replaces payment type 'Credit Card' with 'CreditCard'. The work runs only when a 'Credit
      // Card' row exists. It deletes that row and 'Check', also deletes 'Invoice' when no invoice
      // uses it, adds 'CreditCard' if absent, re-adds 'Check' and repoints existing invoices.
      // Everything is queued and run as one batch.
      if (pcmUpdate.equals("8"))
      {
        // Update Charge payment type of 'Credit Card' to be 'CreditCard'
        boolean clearInvoice = false;
        ResultSet rset = ws.createResultSetSQL("SELECT * FROM ChargeInvoices "
                                               + "WHERE dPaymentType = 'Invoice'");
        // clearInvoice is true when no ChargeInvoices row has payment type Invoice, so the Invoice
        // type is removed only when nothing refers to it.
        if (rset == null || rset.isEmpty())
        {
          clearInvoice = true;
        }
        String query = "QchargePaymentTypes";
        rset = ws.createResultSet(query, null);
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);
        // findRow on column 0 matches against the first column of QchargePaymentTypes, the payment
        // type ID.
        Vector row = drset.findRow(0, "Credit Card");
        if (row != null)
        {
          String insertSQL = "DELETE FROM ChargePaymentTypes WHERE "
                             + "dPaymentTypeID = 'Credit Card'";
          ws.addBatchSQL(insertSQL);
          insertSQL = "DELETE FROM ChargePaymentTypes WHERE "
                      + "dPaymentTypeID = 'Check'";
          ws.addBatchSQL(insertSQL);

          if (clearInvoice)
          {
            insertSQL = "DELETE FROM ChargePaymentTypes WHERE "
                        + "dPaymentTypeID = 'Invoice'";
            ws.addBatchSQL(insertSQL);
          }

          // Checked against the list read before any delete was queued, so a CreditCard row that
          // already existed is not inserted twice.
          row = drset.findRow(0, "CreditCard");
          if (row == null)
          {
            insertSQL = "INSERT INTO ChargePaymentTypes "
                        + "(dPaymentTypeID, dPaymentTypeName, dPaymentTypeDesc) "
                        + "values ('CreditCard', 'wwCbcCreditCard', 'wwCbcCreditCard')";
            ws.addBatchSQL(insertSQL);
          }
          // Now re-create valid payment types
          insertSQL = "INSERT INTO ChargePaymentTypes "
                      + "(dPaymentTypeID, dPaymentTypeName, dPaymentTypeDesc) "
                      + "values ('Check', 'wwCbcCheck', 'wwCbcCheck')";
          ws.addBatchSQL(insertSQL);
          String updateSQL = "UPDATE ChargeInvoices SET dPaymentType = 'CreditCard'"
                             + " WHERE dPaymentType = 'Credit Card'";
          ws.addBatchSQL(updateSQL);
        }
        // The batch runs and the step is stored as done even when nothing was queued.
        ws.executeBatch();
        // update config table setting for updates
        pcmUpdate = "9";

        loader.setDBConfigValue("ComponentUpdate", compName,
                                m_strInstallVersion, pcmUpdate);
      }
      
      // Recomputes the checked-out flag from scratch: every item is reset to 0, then set to 1
      // where a checked-out user is present. The reset must run first, or stale 1 values on
      // returned items would remain.
      if (pcmUpdate.equals("9"))
      {
        // do the checked out count updates
        String updateSQL = "UPDATE ExtItems SET dIsCheckedOut = 0";
        ws.executeSQL(updateSQL);

        updateSQL = "UPDATE ExtItems SET dIsCheckedOut = 1 "
        +"WHERE NOT (dCheckedOutUser IS NULL OR dCheckedOutUser = '')";
        ws.executeSQL(updateSQL);       
        
        pcmUpdate = "10";
        loader.setDBConfigValue("ComponentUpdate", compName,
                                m_strInstallVersion, pcmUpdate);
      }
      if (pcmUpdate.equals("10"))
      {
        // Add user meta for Advanced Search
        if (!hasUserMetaData(m_strCustomPcmSearchFieldsUserMeta))
        {
          // Memo field with an option list of type multi keyed by Users_PhysicalSearchFieldList.
          addUpdateUserMetaData(ws, m_strCustomPcmSearchFieldsUserMeta, "Memo",
              "ap" + m_strCustomPcmSearchFieldsUserMeta,
              "1", "multi", m_strCustomPcmSearchFieldsUserOptionList, "0", "0",
              "", "ADD");
        }
        // update config table setting for updates
        pcmUpdate = "11";

        loader.setDBConfigValue("ComponentUpdate", compName,
            m_strInstallVersion, pcmUpdate);
      }

      // The marker is stored as 11 unconditionally, so the container rules block below runs on
      // every install call. Rules are inserted only when the rules file is empty and no object type
      // holds another yet.
      pcmUpdate = "11";
      loader.setDBConfigValue("ComponentUpdate", compName,
                              m_strInstallVersion, pcmUpdate);

      //Install code to populated Contianer Relationships rules to the table.
      if (pcmUpdate.equals("11"))
      {
      	//Get the data binder stream from evvotia/config/ContianerRelationshipsRules.hda file
        String dataDir = DirectoryLocator.getAppDataDirectory();
        // The rules file lives under the app data directory. If checkFile reports it missing or
        // unreadable, an empty binder stands in, so the rules result set below comes back null.
        String dir = dataDir + "evvotia/config";
        String fileName = "ContianerRelationshipsRules.hda";
        String extFilePath = dir + "/" + fileName;
        extFilePath = FileUtils.fileSlashes(extFilePath);

        DataBinder rulesBinder = null;
        
        if (FileUtils.checkFile(extFilePath, true, false) != 0)
        {
          rulesBinder = new DataBinder();
        }
        else
        {
          rulesBinder = ResourceUtils.readDataBinder(dir, fileName);
        }
        
        boolean isUpdateReq = false;
 
        // Get the container relationships present in the database
        String query = "QobjectTypesHolding";
        ResultSet resultSet = ws.createResultSet(query, null);
        DataResultSet contianerRelationshipsDB = new DataResultSet();
        contianerRelationshipsDB.copy(resultSet);

        DataResultSet contianerRelationshipsRS = (DataResultSet) rulesBinder.getResultSet("ContianerRelationshipsRules");
        
        // Nothing is present. Then get the rules data from shared objects.
        if (((contianerRelationshipsRS == null) || (!contianerRelationshipsRS.isRowPresent()))
        	&&	(contianerRelationshipsDB.isEmpty()))
        {
          isUpdateReq = true;
          contianerRelationshipsRS = SharedObjects.getTable("ContianerRelationships");
        }
        
        // Update the DB if there is atleast one rule to insert
        if (isUpdateReq)
        {
          // Insert all the rules available in rules table
          contianerRelationshipsRS.first();
          // Each rule names an object type and what it holds. A rule is applied with
          // UobjectTypeContianerRelationships only if QobjectType finds that type; otherwise it is
          // skipped silently.
          while (contianerRelationshipsRS.isRowPresent())
          {
            String objectTypeID = ResultSetUtils.getValue(contianerRelationshipsRS,"dExtObjectType");
            String extObjectTypeHolds = ResultSetUtils.getValue(contianerRelationshipsRS,"dExtObjectTypeHolds");
            Properties props = new Properties();
            PropParameters args = new PropParameters(props);
            props.put("dObjectTypeID", objectTypeID);
            ResultSet rset = ws.createResultSet("QobjectType", args);
                                
            if ((rset == null) || (!rset.isRowPresent()))
            {
            	// object type is not present in DB
            }
            else
            {	// Insert the rules.
            	props = new Properties();
            	args = new PropParameters(props);
            	props.put("dObjectTypeID", objectTypeID);
            	props.put("dExtObjectTypeHolds", extObjectTypeHolds);
            	ws.execute("UobjectTypeContianerRelationships", args);
			}
            contianerRelationshipsRS.next();
		  }  
		}
		// update config table setting for updates
        pcmUpdate = "11";
        loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, pcmUpdate);
      }
      
    // Process the Fields for Physical contents
      pcmUpdate = loader.getDBConfigValue("ComponentUpdate", "EvvoTia FieldAdditions",
    		  "7.1.4");
      if ((pcmUpdate == null))
      {
        //populate depth and root parent details for existing records
        updatePhysicalData(ws);
        
        // Must follow updatePhysicalData: nested items have just been given their root's ID, so
        // only rows it did not rewrite can still match dRootParentID -1.
        updateChildStatusForPhysical(ws);
        pcmUpdate = "1";
        loader.setDBConfigValue("ComponentUpdate", "EvvoTia FieldAdditions",
                                "7.1.4", pcmUpdate);
                 }
      // Get records from old custom meta field definitions and,
      // if required, add them to the MetadataSetDefs table
      if (!isInitialPostInstallConfig)
      {
        // Skipped during initial post-install configuration; otherwise a leftover
        // customExtItemsMeta.hda is migrated into MetadataSetDefs and renamed.
        String dirPath = DirectoryLocator.getAppDataDirectory()
            +"evvotia/config/";
        updateCustomMetaDefsToMetadataSetDefs(ws, dirPath, "customExtItemsMeta.hda",
            "PhysicalCustomMetaDefinition", "Physical");
      }
      String disable11gFeatures = SharedObjects.getEnvironmentValue("Disable11gFeatures");
      if (!StringUtils.convertToBool(disable11gFeatures, false)) {
        String profileListName = "EvvoTia_ProfileList";
      }
    }
    catch (Exception e)
    {
      // Any failure stops the remaining steps. It is printed and logged but not rethrown, so
      // server startup continues.
      e.printStackTrace();
      SystemUtils.err(e, LocaleUtils.encodeMessage(
          "csUnableToExecuteInstallFilter", compName));
    }
    
    // Add custom wsdl definitions, but only if this is not an initial post-installation
    // configuration, aka migration.
    try
    {
      // Kept in its own try so a failed upgrade step does not prevent the WSDL update, and the
      // reverse.
      if (!isInitialPostInstallConfig)
      {
        RmaExternalHandler.addCustomWsdl("EvvoTia", "barcodeDate",
            "wsdl_custom.hda", false, null);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      SystemUtils.err(e, LocaleUtils.encodeMessage(
          "csErrorUpdateCustomWSDLFile", null, compName));
    }
    return CONTINUE;
  }

  /**
   * Deletes both the install and update markers for the component, so the next install starts
   * again from the base step, which is taken for a null update value. The FieldAdditions entry and
   * the profile entries have other names or sections and are left in place. A failure is logged,
   * not thrown.
   */
  protected int doUninstall(IdcExtendedLoader loader, Workspace ws,
                            DataBinder binder, ExecutionContext cxt) 
  {
    String compName = "EvvoTia";

    try
    {
      ws.executeSQL("DELETE FROM Config WHERE (dSection = 'ComponentInstall'"
          + " OR dSection = 'ComponentUpdate')" + " AND (dName = '" + compName
          + "')");
    }
    catch (Exception e)
    {
      SystemUtils.err(e, LocaleUtils.encodeMessage(
          "csUnableToUninstallComponent", compName));
    }

    return CONTINUE;
  }

  /**
   * Marks every reservation item map row as primary and logs, rather than rethrows, a failure. It
   * then reprocesses the child items of each row QreservationItemsProcessed returns, passing the
   * request ID as both the first and second argument.
   */
  protected void updateReservationData(Workspace ws) throws DataException,
      ServiceException
  {
    // Update Reservation Item Map
    try
    {
      ws.executeSQL("UPDATE ReservationItemMap SET dIsPrimary=1");
    }
    catch (Exception e)
    {
      SystemUtils.err(e, LocaleUtils.encodeMessage(
          "csUnableToUpdateReservationItemMap", ""));
    }

    // Process any Requests that are undergoing processing.

    DataBinder contentBinder = new DataBinder();
    ResultSet rs = ws.createResultSet("QreservationItemsProcessed",
        contentBinder);

    rs.first();
    while (rs.isRowPresent())
    {
      String dRequestID = ResultSetUtils.getValue(rs,"dRequestID");
      String dID = ResultSetUtils.getValue(rs,"dID");
      PcmReservationHandler.processRequestChildItems(dRequestID, dRequestID,
          dID, false, false, ws);
      rs.next();
    }// end of while loop - end of QreservationItemsProcessed result set
  }

  /**
   * True when the Qgroup query returns any row for the group name.
   */
  protected static boolean hasSecurityGroup(String strSecurityGroup,
      Workspace ws) throws DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dGroupName", strSecurityGroup);
    ResultSet rs = ws.createResultSet("Qgroup", db);

    if (rs.isEmpty())
    {
      return false;
    }

    return true;
  }

  /**
   * Scans the shared UserMetaDefinition table for a row whose umdName equals the given name; a
   * null or empty table gives false.
   */
  protected static boolean hasUserMetaData(String umdName)
      throws ServiceException
  {
    ResultSet rs = SharedObjects.getTable("UserMetaDefinition");
    if ((rs != null) && (!rs.isEmpty()))
    {
      do
      {
        String strName = ResultSetUtils.getValue(rs,"umdName");
        if (strName.equals(umdName))
        {
          return true;
        }
      }
      while (rs.next());

    }
    else
    {
      return false;
    }

    return false;
  }

  /**
   * Uses the MetadataSet.Qfield query with the set and field name; a null result or no row gives
   * false.
   */
  protected static boolean hasCustomMetaData(Workspace ws,
                                             String dMetadataSet,
                                             String dName) throws DataException
  {
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dName", dName);
    props.put("dMetadataSet", dMetadataSet);
    
    ResultSet rs = ws.createResultSet("MetadataSet.Qfield", args);
    if (rs == null || !rs.isRowPresent())
    {
      return false;
    }
    return true;
  }
  
  /**
   * Same scan as hasUserMetaData, but returns the matching row's umdCaption, or an empty string
   * when the table is null or empty or no row matches.
   */
  protected static String getUserMetaDataCaption(String umdName)
      throws ServiceException
  {
    ResultSet rs = SharedObjects.getTable("UserMetaDefinition");
    if ((rs != null) && (!rs.isEmpty()))
    {
      do
      {
        String strName = ResultSetUtils.getValue(rs,"umdName");
        if (strName.equals(umdName))
        {
          return ResultSetUtils.getValue(rs,"umdCaption");
        }
      }
      while (rs.next());

    }
    else
    {
      return "";
    }
    return "";
  }

  protected static void addUpdateUserMetaData(Workspace ws, String umdName,
      String umdType, String umdCaption, String umdIsOptionList,
      String umdOptionListType, String umdOptionListKey, String umdIsAdminEdit,
      String umdIsViewOnly, String umdDefaultValue, String action)
      throws ServiceException
  {
    String overrideBitFlag = null;
    try
    {
      // A fresh override bit is computed for every call, EDIT included. A DataException from it,
      // such as running out of bits, becomes a ServiceException carrying only its message.
      overrideBitFlag = calculateOverrideBitFlag();
    }
    catch (DataException e)
    {
      throw new ServiceException(e.getMessage());
    }
    DataBinder db = new DataBinder();
    db.putLocal("umdName", umdName);
    db.putLocal("umdType", umdType);
    db.putLocal("umdCaption", umdCaption);
    db.putLocal("umdIsOptionList", umdIsOptionList);
    db.putLocal("umdOptionListType", umdOptionListType);
    db.putLocal("umdOptionListKey", umdOptionListKey);
    db.putLocal("umdIsAdminEdit", umdIsAdminEdit);
    db.putLocal("umdIsViewOnly", umdIsViewOnly);
    db.putLocal("umdOverrideBitFlag", overrideBitFlag);
    db.putLocal("umdDefaultValue", umdDefaultValue);

    db.putLocal("action", action);
    try
    {
      CompInstallUtils.executeService(ws,"UPDATE_USER_META", db);

      try
      {
        // If the table update fails on an ADD, the definition added just before is removed by
        // rerunning UPDATE_USER_META on the same binder with action DELETE, and the failure is
        // passed on to the caller.
        CompInstallUtils.executeService(ws,"UPDATE_USER_META_TABLE", db);
      }
      catch (ServiceException e)
      {
        if ("ADD".equals(action))
        {
          db.putLocal("umdName", umdName);
          db.putLocal("action", "DELETE");

          // Remove the metadata definition if we could not add it
          CompInstallUtils.executeService(ws,"UPDATE_USER_META", db);
        }
        throw e;
      }
    }
    catch (Exception e)
    {
      // Any failure, including one from the rollback, is rethrown as a ServiceException with
      // only the original message, without the cause.
      throw new ServiceException(e.getMessage());
    }
  }
  
  /**
   * Packs the field settings into a binder and runs METADATASET.CREATE_FIELD; the source argument
   * becomes dMetadataSet. The shared OptionListTypes table is attached only when it is present.
   */
  protected static void addUpdateCustomMetaData(Workspace ws, String source,
      String dName, String dCaption,
      String dType, String dIsRequired, String dIsEnabled, String dIsSearchable,
      String dIsOptionList,
      String dOptionListKey, String dOptionListType, String dDefaultValue,
      String dOrder)
      throws ServiceException
  {
    DataBinder db = new DataBinder();

    // Make the OptionListTypes result set available to the service.
    DataResultSet rset = SharedObjects.getTable("OptionListTypes");
    if (rset != null)
    {
      db.addResultSet("OptionListTypes", rset);
    }
    
    db.putLocal("dMetadataSet", source);
    db.putLocal("dName", dName);
    db.putLocal("dType", dType);
    db.putLocal("dCaption", dCaption);
    db.putLocal("dIsOptionList", dIsOptionList);
    db.putLocal("dOptionListType", dOptionListType);
    db.putLocal("dOptionListKey", dOptionListKey);
    db.putLocal("dIsRequired", dIsRequired);
    db.putLocal("dIsEnabled", dIsEnabled);
    db.putLocal("dIsSearchable", dIsSearchable);
    db.putLocal("dDefaultValue", dDefaultValue);
    db.putLocal("dOrder", dOrder);

    try
    {
      CompInstallUtils.executeService(ws,
        "METADATASET.CREATE_FIELD", db);
    }
    catch (Exception e)
    {
      throw new ServiceException(e.getMessage());
    }
  }

  /**
   * Localizes a key by passing it with a leading !, e.g. apuBarcode is sent as !apuBarcode.
   */
  protected static String getCaption(String strCaption, ExecutionContext cxt)
  {
    return LocaleResources.localizeMessage("!" + strCaption, cxt);
  }

  /**
   * Picks the override bit for a new user metadata field by doubling the largest flag in use. If
   * that passes the high bound, it takes the lowest free power of two from 16 instead. Examples:
   * flags 16, 32 and 64 give 128, and no flag of 16 or more gives 16. A largest flag of 0x20000000
   * doubles past the bound, so the scan tries 16, 32 and 64 and returns the first not listed.
   */
  protected static String calculateOverrideBitFlag() throws DataException
  {
    DataResultSet data = SharedObjects.getTable(
        "UserMetaDefinition");
    FieldInfo info = new FieldInfo();

    Vector usedBits = new Vector();
    int highBit = 0;
    int bit = m_lowBitValue;

    // Without an umdOverrideBitFlag column the result is 16.
    if (data.getFieldInfo("umdOverrideBitFlag", info) == true)
    {
      data.first();
      while (data.isRowPresent())
      {
        String value = data.getStringValue(info.m_index);
        if (value != null)
        {
          usedBits.addElement(value);
          // Flags are kept as text for the later scan, and a non-numeric value makes parseInt
          // throw NumberFormatException.
          int v = Integer.parseInt(value);
          // Values below 16 are remembered in usedBits but are never the base for doubling.
          if (v > highBit && v >= m_lowBitValue)
          {
            highBit = v;
          }
        }
        data.next();
      }

      if (highBit >= m_lowBitValue)
      {
        bit = highBit * 2;
      }
    }

    if (bit > m_highBitValue)
    {
      // look for the lowest bit value not yet used
      for (bit = m_lowBitValue; usedBits.contains("" + bit); bit *= 2)
      {
        ;
      }

      // The method fails only when every power of two from 16 up to the bound is already taken.
      if (bit > m_highBitValue)
      {
        throw new DataException("!apUserMetaBitValueHigh");
      }
    }
    return String.valueOf(bit);
  }

  /**
   * True when the Qalias query returns any row for the alias.
   */
  protected boolean hasAlias(String strAlias, Workspace ws)
      throws DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dAlias", strAlias);
    ResultSet rs = ws.createResultSet("Qalias", db);

    if (rs.isEmpty())
    {
      return false;
    }

    return true;
  }

  /**
   * Creates the group through ADD_GROUP with its own name as the description and privilege 0.
   */
  protected void addSecurityGroup(String strSecurityGroup, Workspace ws)
      throws ServiceException
  {
    DataBinder db = new DataBinder();

    db.putLocal("dGroupName", strSecurityGroup);
    db.putLocal("dDescription", strSecurityGroup);
    db.putLocal("dPrivilege", "0");

    CompInstallUtils.executeService(ws, "ADD_GROUP", db);
  }

  /**
   * Creates an alias with no users; the display name arrives already localized from the caller.
   */
  protected void addAlias(String strAlias, String strDisplayAlias, Workspace ws)
      throws ServiceException
  {
    DataBinder db = new DataBinder();

    db.putLocal("dAlias", strAlias);
    db.putLocal("dAliasDescription", strAlias);
    db.putLocal("AliasUsersString", "");
    db.putLocal("dAliasDisplayName", strDisplayAlias);

    CompInstallUtils.executeService(ws, "ADD_ALIAS", db);
  }

  /**
   * True when the Qrole query returns any row for the role name.
   */
  protected boolean hasRole(String strRole, Workspace ws) throws DataException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dRoleName", strRole);
    ResultSet rs = ws.createResultSet("Qrole", db);

    if (rs.isEmpty())
    {
      return false;
    }

    return true;
  }

  /**
   * Runs EDIT_ROLE to set the role's privilege on one group, sent as decimal text, e.g. 15 becomes
   * "15".
   */
  protected void updateRole(String strRole, String strSecurityGroup,
                            long nPrivilege, String strDisplayName, Workspace ws)
      throws ServiceException
  {
    DataBinder db = new DataBinder();
    db.putLocal("dRoleName", strRole);
    db.putLocal("dGroupName", strSecurityGroup);
    db.putLocal("dPrivilege", String.valueOf(nPrivilege));
    db.putLocal("dRoleDisplayName", strDisplayName);

    CompInstallUtils.executeService(ws, "EDIT_ROLE", db);
  }

  /**
   * this method assigns the given role to sysadmin if not yet assigned
   * 
   * @param strRole
   * @throws ServiceException
   * @throws DataException
   */
  protected void checkAndAddRoleToSysadmin(String strRole, Workspace ws)
      throws ServiceException, DataException
  {
    
    // Reads the UserSecurityAttributes row directly and inserts the role for sysadmin with
    // privilege 15 only when no row exists, so repeated installs do not duplicate it.
    String query = "SELECT * FROM UserSecurityAttributes WHERE dUserName "
        + "= 'sysadmin' AND dAttributeType = 'role' "
        + "AND dAttributeName = '" + strRole + "'";
    ResultSet rset = ws.createResultSetSQL(query);
    if (rset == null || rset.isEmpty())
    {
      ws.executeSQL("insert into UserSecurityAttributes (dUserName, "
       + "dAttributeName, dAttributeType,dAttributePrivilege) values "
       + "('sysadmin', '" + strRole + "', 'role', 15)");
    }
  }

  /**
   * Creates the type through ADD_DOCTYPE with the form.gif icon; the description argument is a
   * localization key such as wwDocTypeDesc_REQUEST.
   */
  protected void addDocType(String strRequestDocType,
                            String strRequestDocTypeName, Workspace ws)
      throws ServiceException
  {
    DataBinder db = new DataBinder();

    db.putLocal("dDocType", strRequestDocType);
    db.putLocal("dDescription", strRequestDocTypeName);
    db.putLocal("dGif", "form.gif");

    CompInstallUtils.executeService(ws, "ADD_DOCTYPE", db);
  }

  /**
   * Looks up the criteria workflows of the Reservation group, or of OffSite for the OffSiteProcess
   * workflow, and initializes WfDesignManager. When removing, it deletes wfName only if that group
   * lists it; an install call does nothing further. A failure while preparing is rethrown with a
   * message that names either adding or removing workflows.
   */
  protected void configureWorkflow(boolean isInstall, String wfName,
                                   Properties configData, Workspace ws)
      throws ServiceException
  {
    DataResultSet cwList = null;
    boolean canChangeWorkflows = false;
    try
    {
      // get the list of criteria workflows already configured for
      // the Reservation group.
      String group = m_strRequestSecurityGroup;
      if (wfName.equals("OffSiteProcess"))
        group = m_strOffSiteSecurityGroup;

      cwList = getCriteriaWorkflows(ws, group);
      WfDesignManager.init();
      canChangeWorkflows = true;
    }
    catch (ServiceException e)
    {
      String errMsg = null;
      if (isInstall)
      {
        errMsg = LocaleUtils.encodeMessage(
            "csPcmInstallErrorPreparingToAddWorkflows", null);
      }
      else
      {
        errMsg = LocaleUtils.encodeMessage(
            "csPcmInstallErrorPreparingToRemoveWorkflows", null);
      }
      throw new ServiceException(errMsg, e);
    }

    if (canChangeWorkflows)
    {
      // Deleting happens only for removal and only when the group's workflow list has a dWfName
      // equal to wfName.
      if (!isInstall && hasEntry(cwList, "dWfName", wfName))
      {
        // remove workflows
        try
        {
          CompInstallUtils.deleteWorkflow(ws, wfName);
        }
        catch (Exception e)
        {
          String errMsg = LocaleUtils.encodeMessage(
              "csPcmInstallUnableToRemoveWorkflow", null, wfName);
          throw new ServiceException(errMsg, e);
        }
      }
    }
    else
    {
      IdcMessage msg = new IdcMessage("csPcmCantChangeWorkflows", new Object[0]);
      Report.error("pcm", null, msg);
    }
  }

  /**
   * Runs GET_CRITERIA_WORKFLOWS_FOR_GROUP and returns the WorkflowsForGroup result set the service
   * leaves in the binder.
   */
  protected DataResultSet getCriteriaWorkflows(Workspace ws, String group)
      throws ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dSecurityGroup", group);

    CompInstallUtils.executeService(ws, "GET_CRITERIA_WORKFLOWS_FOR_GROUP",
        binder);
    return (DataResultSet) binder.getResultSet("WorkflowsForGroup");
  }

  /**
   * True when some row holds the value in the named column; a null set gives false.
   */
  protected boolean hasEntry(DataResultSet drset, String column, String value)
  {
    if (drset == null)
    {
      return false;
    }
    FieldInfo f = new FieldInfo();
    drset.getFieldInfo(column, f);
    Vector v = drset.findRow(f.m_index, value);
    return (v != null);
  }

  /**
   * Keeps the text before the first dot and parses it, e.g. 11.1.1 gives 11. Without a dot the
   * whole string is parsed, and non-numeric text throws NumberFormatException.
   */
  protected int getSignificantVersion()
  {
    String strVersion = VersionInfo.getProductVersionInfo();
    int nIndex = strVersion.indexOf(".");
    if (nIndex != -1)
    {
      strVersion = strVersion.substring(0, nIndex);
    }
    return Integer.valueOf(strVersion).intValue();
  }

  /**
   * Merges the component's shipped wsdl_custom.hda into the copy under the data directory's
   * soap/custom folder when their barcodeDate values differ. Both files are first read into empty
   * binders; the later call with true writes. Shared result sets are merged keyed on the shipped
   * set's first column, and sets only in the shipped file are added whole. The data copy is
   * written back with the shipped date, so the next call finds the dates equal and does nothing.
   */
  protected void addBarcodeWsdl() throws DataException, ServiceException
  {
    // construct path to wsdl_custom.hda for data/soap/custom directory
    // If file does not exist, create it
    String wsdlDir = DirectoryLocator.getAppDataDirectory() + "soap/custom/";
    FileUtils.checkOrCreateDirectory(wsdlDir, 3);
    DataBinder wsdlBinder = new DataBinder();
    ResourceUtils.serializeDataBinder(wsdlDir, "wsdl_custom.hda", wsdlBinder,
        false, false);

    // Construct path to new wsdl_custom.hda file that is in the component
    // data/soap/custom directory
    String compHdaFilePath = CompInstallUtils
        .computeAbsoluteComponentLocation("EvvoTia");
    String compDir = FileUtils.getDirectory(compHdaFilePath);
    String barcodeWsdlDir = compDir + "/data/soap/custom/";
    DataBinder barcodeBinder = new DataBinder();
    ResourceUtils.serializeDataBinder(barcodeWsdlDir, "wsdl_custom.hda",
        barcodeBinder, false, false);

    // compare the two wsdl_custom.hda files to see if the date match
    String barcodeDate = wsdlBinder.getAllowMissing("barcodeDate");
    String barcodeDate2 = barcodeBinder.getAllowMissing("barcodeDate");

    boolean barcodeChanged = false;
    // A data copy with no barcodeDate at all always triggers the merge.
    if (barcodeDate == null || !barcodeDate.equals(barcodeDate2))
    {
      barcodeChanged = true;
    }
    // if not the same, merge the wsdl_custom.hda that ships with the
    // EvvoTia component into the one in the data directory.
    if (barcodeChanged)
    {
      Enumeration en = barcodeBinder.getResultSetList();
      while (en.hasMoreElements())
      {
        String rsetName = (String) en.nextElement();
        DataResultSet drset = (DataResultSet) barcodeBinder
            .getResultSet(rsetName);
        DataResultSet oldWsdlSet = (DataResultSet) (wsdlBinder
            .getResultSet(rsetName));
        if (oldWsdlSet == null)
        {
          // if oldWsdlSet is null, means not exists
          wsdlBinder.addResultSet(rsetName, drset);
          continue;
        }
        String key = drset.getFieldName(0);
        oldWsdlSet.merge(key, drset, false);
      }
      wsdlBinder.putLocal("barcodeDate", barcodeDate2);
      ResourceUtils.serializeDataBinder(wsdlDir, "wsdl_custom.hda", wsdlBinder,
          true, false);
    }
  }
  /** for initial install, update all existing physical object*/
  
  public void updatePhysicalData(Workspace ws) throws DataException, ServiceException
  {
        // start from the top level records, which have no permanent container
        String query = "SELECT dID FROM ExtItems Where dPermContainer = -1";
        MutableResultSet result = RecordsProcessingUtils.
                    createMutableResultSet(new String[]{"dID"});

        ResultSet rset = ws.createResultSetSQL(query);
        result.copy(rset);
        result.first();
        while (result.isRowPresent())
        {
          //Update root parent ID and depth for current root parents
          String rootParentID = 
                    ResultSetUtils.getValue(result, "dID");

          int depth = 1;
          //root parent id will be same as paren id for root parent record
          recusivelyUpdateRootParentIDAndDepth(ws, rootParentID, rootParentID, depth, 
                          false);
          result.next();
        }
  }
  
  /**
   * Depth-first walk: each child of parentID is visited with depth plus one before parentID's own
   * row is updated, so updates run bottom-up. isUpdate is false only for the top-level call, which
   * leaves that row unchanged. Both IDs go into the SQL unquoted, so they must be numeric dID
   * values.
   */
  public void recusivelyUpdateRootParentIDAndDepth(Workspace ws, String rootParentID,
                      String parentID, int depth, boolean isUpdate) throws DataException, ServiceException
  {
    String query = "SELECT dID FROM ExtItems Where dPermContainer = "+parentID;
    MutableResultSet result = RecordsProcessingUtils.
                createMutableResultSet(new String[]{"dID"});

    ResultSet rset = ws.createResultSetSQL(query);
    result.copy(rset);
    result.first();
    while (result.isRowPresent())
    {
      String newParentID = 
                ResultSetUtils.getValue(result, "dID");

      int newDepth = depth+1;
      recusivelyUpdateRootParentIDAndDepth(ws, rootParentID, newParentID, newDepth,
				true);
      result.next();
    }
    //update only if this is invoked from recursion flow.
    if (isUpdate)
    {
      String updateQuery = "Update ExtItems SET dRootParentID = "+rootParentID+", dDepth = "+depth+
                                          " Where dID = "+parentID;
      ws.executeSQL(updateQuery);
    }
    return;
  }
  
  /**
   * For each item whose dRootParentID is -1, reads dChildStatus, using 0 when it is not a number,
   * and passes it with the item's ID to PcmCommonHandler.updateChildStatus.
   */
  public void updateChildStatusForPhysical(Workspace ws) throws DataException, ServiceException
  {
        // process the records that have no root parent
        String query = "SELECT dID, dChildStatus FROM ExtItems Where dRootParentID = -1";
        MutableResultSet result = RecordsProcessingUtils.
                    createMutableResultSet(new String[]{"dID", "dChildStatus"});

        ResultSet rset = ws.createResultSetSQL(query);
        result.copy(rset);
        result.first();
        while (result.isRowPresent())
        {
          String rootParentID = ResultSetUtils.getValue(result, "dID");
              int childStatus = NumberUtils.parseInteger(ResultSetUtils.getValue(result, 
                                    "dChildStatus"),0);
              
              //call common handler method to update the child status of the parent record
              PcmCommonHandler.updateChildStatus(ws, rootParentID, childStatus);
              result.next();
            }
  }
  
  /**
   * Migrates field definitions from an old .hda file into MetadataSetDefs and OptionsList. Nothing
   * happens if the file is missing or unreadable, or if the workspace has no MetadataSetDefs
   * table. Otherwise each row of the named result set is inserted unless the metadata set already
   * has a field of that name. The file is then renamed so later runs skip it.
   */
  protected void updateCustomMetaDefsToMetadataSetDefs(Workspace ws, String dirPath,
                              String fileName, String resultSet,
                              String metadataSet)
    throws ServiceException, DataException
  {
    File file = new File(dirPath, fileName);
    if (file.exists() && file.canRead())
    {
      // make sure table exists to 'migrate' records from custom meta field definitions
      String[] tableList = ws.getTableList();
      int index = StringUtils.findStringIndexEx(tableList, "MetadataSetDefs", true);
      if (index < 0)
      {
        return;
      }

      // add new fields including option list entries
      DataBinder db = ResourceUtils.readDataBinder(dirPath, fileName);
      DataResultSet drset = (DataResultSet) db.getResultSet(resultSet);
 
      drset.first();
      while (drset.isRowPresent())
      {
        String dName = drset.getStringValueByName("dName");
        String dOptionListKey = drset.getStringValueByName("dOptionListKey");
        // create default date to insert since result set must contain a value for each field
        String currentDate = LocaleUtils.formatODBC(new Date());

        // Check for existing field definition
        String sql = "SELECT * FROM MetadataSetDefs WHERE dMetadataSet='" + metadataSet
            + "' AND dName='" + dName + "'";
        ResultSet rset = ws.createResultSetSQL(sql);
        if (!rset.isRowPresent())
        {
          sql = "INSERT INTO MetadataSetDefs (dMetadataSet, dName, dCreateDate, "
              +"dLastModifiedDate,  dType, dIsRequired, dIsEnabled, dIsSearchable, "
              +"dCaption,  dIsOptionList, dOptionListKey, dDefaultValue, "
              +"dOptionListType)  VALUES (";
          sql += "'" + metadataSet + "', ";
          sql += "'" + dName + "', ";
          sql += currentDate + ", ";
          sql += currentDate + ", ";

          sql += "'" + drset.getStringValueByName("dType") + "', ";
          sql += "'" + drset.getStringValueByName("dIsRequired") + "', ";
          sql += "'" + drset.getStringValueByName("dIsEnabled") + "', ";
          sql += "'" + drset.getStringValueByName("dIsSearchable") + "', ";

          sql += "'" + drset.getStringValueByName("dCaption") + "', ";
          sql += "'" + drset.getStringValueByName("dIsOptionList") + "', ";
          sql += "'" + dOptionListKey + "', ";
          sql += "'" + drset.getStringValueByName("dDefaultValue") + "', ";

          sql += "'" + drset.getStringValueByName("dOptionListType") + "')";
          ws.executeSQL(sql);

          // Add option list entries
          String dOptionListEntries = drset.getStringValueByName("dOptionListEntries");
          // Option entries are a comma list; each is trimmed and numbered from 1, e.g. "Red,
          // Green" gives Red with order 1 and Green with order 2. Entries are added only together
          // with a new field, so an existing field's options are left alone.
          if ((dOptionListEntries != null) && (dOptionListEntries.length() > 0))
          {
            String[] entries = dOptionListEntries.split(",");
            for (int i = 0; i < entries.length; i++)
            {
              String entry = entries[i].trim();
              sql = "INSERT INTO OptionsList (dKey, dOption, dOrder) VALUES ('"
                  + dOptionListKey + "', '" + entry + "', " + (i + 1) + ")";
              ws.executeSQL(sql);
            }
          }
        }
        drset.next();
      }


      // rename customExtItemsMeta.hda file
      Date date = new Date();
      // The new name is built by plain concatenation, so dirPath must end with a separator, as the
      // caller's does. The file keeps its name followed by a dash and the current time in
      // milliseconds.
      File renameFile = new File(dirPath + fileName + "-" + date.getTime());
      file.renameTo(renameFile);
    }
  }
  
  /**
   * Applies profile and rule definition files shipped with the component. The current profile
   * version comes from the ComponentProfileUpdate entry, else from ComponentProfileInstall, else
   * from a baseline string. A row of the named profile list is applied when
   * compareComponentVersion accepts its version against that current version and its check flag
   * passes. It is then loaded from the component's data/profile folder and created or edited. Its
   * rules follow the same pattern, and the newest applied versions are written back to Config.
   */
  protected void updatePhysicalProfiles(IdcExtendedLoader loader, 
                               Workspace ws, String profileListName,
                               String compName)
      throws DataException, ServiceException
  {
    String newestProfileVersion = "0.0.0.0.0 1/1/1000";
    String curProfileVersion = null;
    boolean isProfileInstall = false;
    boolean isProfileUpdate = false;
    boolean isProfileFirstUpdate = false;
    boolean isProfileModified = false;

    DataBinder db = new DataBinder();
    db.putLocal("dSection", "ComponentProfileInstall");
    db.putLocal("dName", compName);
    ResultSet rs = ws.createResultSet("QconfigTableEntry", db);
    String curProfileInstallVersion = rs.getStringValueByName("dVersion");
    db = new DataBinder();
    db.putLocal("dSection", "ComponentProfileUpdate");
    db.putLocal("dName", compName);
    rs = ws.createResultSet("QconfigTableEntry", db);
    String curProfileUpdateVersion = rs.getStringValueByName("dVersion");
    // No install entry means a first install, and the Install row is inserted later. An install
    // entry without an update entry means a first update, which inserts the Update row; otherwise
    // the existing Update row is changed.
    if (curProfileInstallVersion == null)
    {
      isProfileInstall = true;
      curProfileVersion = "0.0.0.0.0 1/1/1000";
    }
    else
    {
      isProfileUpdate = true;
      if (curProfileUpdateVersion == null)
      {
        isProfileFirstUpdate = true;
        curProfileVersion = curProfileInstallVersion;
      }
      else
      {
        curProfileVersion = curProfileUpdateVersion;
      }
    }

    String componentDir = LegacyDirectoryLocator.getZendatraDir()
        + "custom/EvvoTia/data/profile/";
    DataResultSet profileList = SharedObjects.getTable(profileListName);
    DataResultSet existingProfileSet = SharedObjects
        .getTable("PhysicalProfiles");
    profileList.first();
    while (profileList.isRowPresent())
    {
      String dpName = profileList.getStringValueByName("dpName");
      String dComponentName = profileList.getStringValueByName(
        "dComponentName");
      String dVersion = profileList.getStringValueByName("dVersion");
      String dCheckFlag = profileList.getStringValueByName("dCheckFlag");
      String dFileName = profileList.getStringValueByName("dFileName");
      if (DataDesignInstallUtils.compareComponentVersion(curProfileVersion,
          dVersion) && DataDesignInstallUtils.evaluateCheckFlag(dCheckFlag))
      {
        String profileFilePath = componentDir + dFileName;
        profileFilePath = FileUtils.fileSlashes(profileFilePath);

        // A missing file is reported and skipped: it does not count as a modification or change
        // the newest version.
        if (FileUtils.checkFile(profileFilePath, true, false) != 0)
        {
          String msg = LocaleUtils.encodeMessage(
              "csPCMUnableToFindFile", null, profileFilePath);
          Report.error(null, msg, null);
        }
        else
        {
          isProfileModified = true;
          // newestProfileVersion is replaced whenever the same comparison accepts the row's
          // version against it, so it ends as the newest version applied in this run.
          if (DataDesignInstallUtils.compareComponentVersion(
              newestProfileVersion, dVersion))
          {
            newestProfileVersion = dVersion;
          }
          // Import the profile over the existing one if it exists or just
          // create it brand new
          DataBinder profileDB = ResourceUtils.readDataBinder(componentDir,
              dFileName);
          boolean profileExists = true;
          // A profile absent from PhysicalProfiles, or an empty or missing table, leads to
          // CREATE_PROFILE instead of EDIT_PROFILE.
          if ((existingProfileSet != null) && (!existingProfileSet.isEmpty()))
          {
            int index = ResultSetUtils.getIndexMustExist(
                existingProfileSet, "dpName");
            if (existingProfileSet.findRow(index, dpName) == null)
            {
              profileExists = false;
            }
          }
          else
          {
            profileExists = false;
          }
          if (profileExists)
          {
	          CompInstallUtils.executeService(ws,"PROFILES.EDIT_PROFILE", profileDB);
          }
          else
          {
	          CompInstallUtils.executeService(ws,"PROFILES.CREATE_PROFILE", profileDB);
          }
          // Now update the rules of this profile
          String newestRuleVersion = "0.0.0.0.0 1/1/1000";
          String curRuleVersion = null;
          boolean isRuleInstall = false;
          boolean isRuleUpdate = false;
          boolean isRuleFirstUpdate = false;
          boolean isRuleModified = false;
          db = new DataBinder();
          db.putLocal("dSection", "ComponentProfileRuleInstall");
          // Rule markers are keyed by the component name and the profile name joined by a colon,
          // so each profile tracks its rule versions separately.
          db.putLocal("dName", compName + ":" + dpName);
          rs = ws.createResultSet("QconfigTableEntry", db);
          String curRuleInstallVersion = rs.getStringValueByName("dVersion");
          db = new DataBinder();
          db.putLocal("dSection", "ComponentProfileRuleUpdate");
          db.putLocal("dName", compName + ":" + dpName);
          rs = ws.createResultSet("QconfigTableEntry", db);
          String curRuleUpdateVersion = rs.getStringValueByName("dVersion");
          if (curRuleInstallVersion == null)
          {
            isRuleInstall = true;
            curRuleVersion = "0.0.0.0.0 1/1/1000";
          }
          else
          {
            isRuleUpdate = true;
            if (curRuleUpdateVersion == null)
            {
              isRuleFirstUpdate = true;
              curRuleVersion = curRuleInstallVersion;
            }
            else
            {
              curRuleVersion = curRuleUpdateVersion;
            }
          }
          // Create or Edit Rules for this created/edited profile
          CompInstallUtils.executeService(ws,"PROFILES.GET_RULES",
            profileDB);
          DataResultSet existingRuleSet = (DataResultSet) profileDB
              .getResultSet("ProfileRules");
          String tableName = dComponentName + "." + dpName + ".ProfileRules";
          // The rule list is the shared table named after the row's component and profile, e.g.
          // EvvoTia.SomeProfile.ProfileRules.
          DataResultSet ruleList = SharedObjects.getTable(tableName);
          ruleList.first();
          while (ruleList.isRowPresent())
          {
            String dpRuleName = ruleList.getStringValueByName("dpRuleName");
            String rule_dFileName = ruleList
                .getStringValueByName("dFileName");
            String rule_dVersion = ruleList
                .getStringValueByName("dVersion");
            if (DataDesignInstallUtils.compareComponentVersion(
                curRuleVersion, rule_dVersion))
            {
              String ruleFilePath = componentDir + rule_dFileName;

              ruleFilePath = FileUtils.fileSlashes(ruleFilePath);

              if (FileUtils.checkFile(ruleFilePath, true, false) != 0)
              {
                String msg = LocaleUtils.encodeMessage(
                    "csPCMUnableToFindFile", null, ruleFilePath);
                Report.error(null, msg, null);
              }
              else
              {
                isRuleModified = true;
                if (DataDesignInstallUtils.compareComponentVersion(
                    newestRuleVersion, rule_dVersion))
                {
                  newestRuleVersion = rule_dVersion;
                }
                // Need to create the rule and then add it to the profile
                DataBinder ruleDB = ResourceUtils.readDataBinder(
                    componentDir, rule_dFileName);
                boolean ruleExists = true;
                if ((existingRuleSet != null)
                    && (!existingRuleSet.isEmpty()))
                {
                  int index = ResultSetUtils.getIndexMustExist(
                      existingRuleSet, "dpRuleName");
                  if (existingRuleSet.findRow(index, dpRuleName) == null)
                  {
                    ruleExists = false;
                  }
                }
                else
                {
                  ruleExists = false;
                }
                // Each rule is saved on its own and also attached to the profile, with EDIT calls
                // for known rule names and CREATE calls otherwise.
                if (ruleExists)
                {
                  CompInstallUtils.executeService(ws,"PROFILES.EDIT_RULE",
                      ruleDB);
				  CompInstallUtils.executeService(ws,"PROFILES.EDIT_PROFILE_RULE",
					ruleDB);
                }
                else
                {
                  CompInstallUtils.executeService(ws,"PROFILES.CREATE_RULE",
                      ruleDB);
				  CompInstallUtils.executeService(ws,"PROFILES.CREATE_PROFILE_RULE",
					ruleDB);
                }
              }
            }
            ruleList.next();
          }
          // Record the newest rule version that was applied
          if (isRuleModified)
          {
            String sql = null;
            if (isRuleInstall)
            {
              sql = "INSERT INTO Config (dSection, dName, dVersion, dValue) "
                    +"VALUES ('ComponentProfileRuleInstall', '" + compName
                  + ":" + dpName + "', '" + newestRuleVersion + "', '1')";
            }
            else if (isRuleFirstUpdate)
            {
              sql = "INSERT INTO Config (dSection, dName, dVersion, dValue) "
                    +"VALUES ('ComponentProfileRuleUpdate', '" + compName
                  + ":" + dpName + "', '" + newestRuleVersion + "', '1')";
            }
            else if (isRuleUpdate)
            {
              sql = "UPDATE Config SET dVersion = '" + newestRuleVersion
                  + "' WHERE dSection = 'ComponentProfileRuleUpdate'"
                  + " AND dName = '" + compName + ":" + dpName + "'";
            }
            ws.executeSQL(sql);
          }
        }
      }
      profileList.next();
    }
    // Same three-way choice for the profile markers: insert the Install row, insert the first
    // Update row, or update the existing Update row.
    if (isProfileModified)
    {
      String sql = null;
      if (isProfileInstall)
      {
        sql = "INSERT INTO Config (dSection, dName, dVersion, dValue) "
            +"VALUES ('ComponentProfileInstall', '" + compName + "', '"
            + newestProfileVersion + "', '1')";
      }
      else if (isProfileFirstUpdate)
      {
        sql = "INSERT INTO Config (dSection, dName, dVersion, dValue) "
            +"VALUES ('ComponentProfileUpdate', '" + compName + "', '"
            + newestProfileVersion + "', '1')";
      }
      else if (isProfileUpdate)
      {
        sql = "UPDATE Config SET dVersion = '" + newestProfileVersion
            + "' WHERE dSection = 'ComponentProfileUpdate'"
            + " AND dName = '" + compName + "'";
      }
      ws.executeSQL(sql);
    }
  }
  
  /**
   * True when QobjectNumberCounter finds the named counter, e.g. boxID.
   */
  protected static boolean RmaCounterExits(Workspace ws,String dCounterName) 
    throws DataException
  {
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dCounterName", dCounterName);
    ResultSet rset = ws.createResultSet("QobjectNumberCounter", args);
    if (rset == null || !rset.isRowPresent())
    {
      return false;
    }
    return true;
  }
  
  /**
   * False when the type is not found or its dObjectTypePrefix is null or empty; only a non-empty
   * prefix counts.
   */
  protected static boolean objectPrefixExist(Workspace ws,String objectType) 
    throws DataException
  {
    Properties props = new Properties();
    PropParameters args = new PropParameters(props);
    props.put("dObjectTypeID", objectType);
    ResultSet rset = ws.createResultSet("QobjectType", args);
    if (rset == null || !rset.isRowPresent())
    {
      return false;
    }
    String prefix = ResultSetUtils.getValue(rset, "dObjectTypePrefix");
    if ((prefix == null) || (prefix.length() <= 0))
    {
      return false;
    }
    return true;
  }

  /**
   * Retrieve release and revision information.
   *
   * @param arg not used
   * @return String containing release and revision information
   */
  public static Object idcVersionInfo(Object arg) {
    // Returns a fixed release description; the argument is ignored.
    return "releaseInfo=dev," +"releaseRevision=$Rev$";
  }
}
