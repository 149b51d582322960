package evvotia;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.server.WhereQuerySanitizer;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class ChargeBacksHandler extends ServiceHandler
{
  public ChargeBacksHandler()
  {
  }

  private static final String DISABLE_CHARGE_RECORDS_QUERY_SANITIZER = "DisableCbcChargeRecordsQuerySanitizer";

  /**
   * validateChargeType - Description: Makes sure the charge type Amount is
   * valid, If not returns a message and does not process request. Performs
   * validation and makes sure the required fields are complete.
   * 
   * @exception ServiceException
   * @exception DataException
   */
  public void validateChargeType() throws ServiceException, DataException
  {
    // Validate the Charge Amount
		String amount = m_binder.getLocal("dChargeAmount");
    boolean validAmount = validateChargeAmount(amount);
    
    //If not a valid amount, throw exception
    if (!validAmount) 
    {
      String msg = LocaleUtils.encodeMessage("csCBCInvalidChargeAmount", null);

      throw new ServiceException(msg);
		}
    
    //Logic to prohibit non-editable metadata from being edited is in metadata
    //filter executed always.
    PcmCommonHandler.loadMetaFieldDataTable("ChargeTypeMetaDefinition");
    PcmCommonHandler.validateMetaDataEx("ChargeTypeMetaDefinition", false, m_binder, m_service);
  }

  public void validateChargePaymentType() throws ServiceException, DataException
  {
    //Logic to prohibit non-editable metadata from being edited is in metadata
    //filter executed always.
    PcmCommonHandler.loadMetaFieldDataTable("ChargePaymentTypeMetaDefinition");
    PcmCommonHandler.validateMetaDataEx("ChargePaymentTypeMetaDefinition", false, m_binder, m_service);
  }

  public void validateChargeBiller() throws ServiceException, DataException
  {
    //Logic to prohibit non-editable metadata from being edited is in metadata
    //filter executed always.
    PcmCommonHandler.loadMetaFieldDataTable("ChargeBillerMetaDefinition");
    PcmCommonHandler.validateMetaDataEx("ChargeBillerMetaDefinition", false, m_binder, m_service);
  }

  /**
   * Get Charge Type ID and Date for both adjustment and other transactions.
   * Extract Object Info from dID or dDocName if present.
   * 
   * @exception ServiceException
   * @exception DataException
   */
  public void validateChargeTransaction() throws ServiceException, DataException
  {
    Workspace ws = m_service.getWorkspace();
    boolean isAdjustment = m_service.isConditionVarTrue("IsAdjustment");
    
    //If an Adjustment skip all External Item validations
    if (!isAdjustment)
    {
      String chargeAction = m_binder.getLocal("dChargeAction");
      if (chargeAction == null)
      {
        chargeAction = "";
      }

      //Validate that we have a Charge Type ID specified...
      String chargeTypeID = m_binder.getLocal("dChargeTypeID");
      if (chargeTypeID.length() == 0) 
      {      
        String msg = LocaleUtils.encodeMessage("apValueRequired", null, "wwCbcChargeTypeID");

        throw new ServiceException(msg);
      }

      //See if we have an Object or Media Type specified.
      String objectType = m_binder.getLocal("dExtObjectType"); 
      String mediaType = m_binder.getLocal("dMediaType");
      String dID = m_binder.getLocal("dID");
      if (dID == null)
      {
        dID = "";
      }
      String dDocName = m_binder.getLocal("dDocName");
      if (dDocName == null)
      {
        dDocName = "";
      }
            
      //Validate that the object and media type are valid if selected.  
      //Validate also that a record has been selected, If we are not 
      //processing a Storage Charge.      
      String extObjectType = "";
      String extMediaType = "";
      if (dID.length() > 0) 
      {
        //Validate dID and populate ExObjectType and MediaType 
        //objects to check against posted  object and media type.
        Properties queryProps = new Properties();
        PropParameters args = new PropParameters(queryProps);

        queryProps.put("dID", dID);
        ResultSet rset = ws.createResultSet("PhysicalQexternalItem", args);
        if (!rset.isRowPresent()) 
        {
          String msg = LocaleUtils.encodeMessage("csCBCInvalidChargeObject", null);

          throw new ServiceException(msg);
        }
        dDocName = ResultSetUtils.getValue(rset, "dDocName");
        m_binder.putLocal("dDocName", dDocName);
        extObjectType = ResultSetUtils.getValue(rset, "dExtObjectType");
        extMediaType = ResultSetUtils.getValue(rset, "dMediaType");
      }
      else if (dDocName.length() > 0) 
      {
        Properties queryProps = new Properties();
        PropParameters args = new PropParameters(queryProps);

        //Validate dDocName and populate ExObjectType and MediaType 
        //objects to check against posted  object and media type.
        queryProps.put("dDocName", dDocName);
        ResultSet rset = ws.createResultSet("PhysicalQexternalItemByName", args);
        if (!rset.isRowPresent()) 
        {
          String msg = LocaleUtils.encodeMessage("csCBCInvalidChargeObject", null);

          throw new ServiceException(msg);
        }
        extObjectType = ResultSetUtils.getValue(rset, "dExtObjectType");
        extMediaType = ResultSetUtils.getValue(rset, "dMediaType");
        dID = ResultSetUtils.getValue(rset, "dID");
        m_binder.putLocal("dID", dID);
      } 
      //Validate that a Record has been selected.
      //Check not performed on Storage Charges since attachment to individual
      //record does not exist and it can apply to all records.
      else if (!chargeAction.equals("Storage")) 
      {
        String msg = LocaleUtils.encodeMessage("csCBCMissingChargeObject", null);

        throw new ServiceException(msg);
      }

      //If we have a dID or dDocName value...
      if (dID.length() > 0) 
      {
        if (objectType == null)
        {
          objectType = "";
        }
        if (mediaType == null)
        {
          mediaType = "";
        }
        //If object type is not set, then get it from record
        if (objectType.length() == 0) 
        {
          objectType = extObjectType;
          m_binder.putLocal("dExtObjectType", objectType);
        }
        //If media type is not set, then get it from record
        if (mediaType.length() == 0) 
        {
          mediaType = extMediaType;
          m_binder.putLocal("dMediaType", mediaType);
        }

        //Confirm posted Object type matches that of the record
        if (!objectType.equals(extObjectType)) 
        {
          String msg = LocaleUtils.encodeMessage("csCBCInvalidChargeObjectType", null);

          throw new ServiceException(msg);
        }

        //Confirm posted media type matches that of the record
        if (!mediaType.equals(extMediaType)) 
        {
          String msg = LocaleUtils.encodeMessage("csCBCInvalidChargeMediaType", null);

          throw new ServiceException(msg);
        }
      }        
      
      //If Object type has not been set and we are not recording a Storage 
      //Charge, then return an error...
      if (chargeAction != null)
      {
        if ((chargeAction.length() != 0) && (!chargeAction.equals("Storage")))
        {
          if (objectType.length() == 0) 
          {
            String msg = LocaleUtils.encodeMessage("csCBCMissingChargeObjectType", null);
  
            throw new ServiceException(msg);
          }
        }
      }
    }

    //Validate that Charge amount is valid   
		String amount = m_binder.getLocal("dChargeAmount");
    
    //Same method to Validate Charge Amount as above
    boolean validAmount = validateChargeAmount(amount);
    
    //If not a valid amount, throw exception
    if (!validAmount) 
    {
      String msg = LocaleUtils.encodeMessage("csCBCInvalidChargeAmount", null);

      throw new ServiceException(msg);
		}


    //Format date properly so that it can be used in a query...
    String strTransactionDate = m_binder.getLocal("dTransactionDate");
    if ((strTransactionDate != null) && (strTransactionDate.length() != 0))
    {
      Date transactionDate = LocaleResources.parseDate(strTransactionDate, m_service);
      strTransactionDate = LocaleUtils.formatODBC(transactionDate);
    }
    else
    {
      strTransactionDate = LocaleUtils.formatODBC(new Date());
    }   
    m_binder.putLocal("dTransactionDate", strTransactionDate);
    
    //Logic to prohibit non-editable metadata from being edited is in metadata 
    //filter executed always.
    PcmCommonHandler.loadMetaFieldDataTable("ChargeTransactionMetaDefinition");
    PcmCommonHandler.validateMetaDataEx("ChargeTransactionMetaDefinition", false, m_binder, m_service);
  }

  public void validateChargeInvoice() throws ServiceException, DataException
  {
    // Validate that Invoice amount is valid
		String amount = m_binder.getLocal("dInvoiceAmount");
    if ((amount == null) || (amount.length() <= 0))
    {
      amount = "0";
    }

    // Validate Amount
    boolean validAmount = validateChargeAmount(amount);
    
    // If not a valid amount, throw exception
    if (!validAmount) 
    {
      String msg = LocaleUtils.encodeMessage("csCBCInvalidInvoiceAmount", null);

      throw new ServiceException(msg);
		}
    
    // Validate that Payment amount is valid
		amount = m_binder.getLocal("dAmountPaid");
    if ((amount == null) || (amount.length() <= 0))
    {
      amount = "0";
    }
    
    //Same method to Validate Charge Amount as above
    validAmount = validateChargeAmount(amount);

    //If not a valid amount, throw exception
    if (!validAmount) 
    {
      String msg = LocaleUtils.encodeMessage("csCBCInvalidAmountPaid", null);

      throw new ServiceException(msg);
		}
    
    //If Invoice date is not set, then set it to now
    String invoiceDate = m_binder.getLocal("dInvoiceDate");
    if ((invoiceDate == null) || (invoiceDate.length() == 0))
    {
      invoiceDate = LocaleUtils.formatODBC(new Date());
      m_binder.putLocal("dInvoiceDate", invoiceDate);
    }

    PcmCommonHandler.loadMetaFieldDataTable("ChargeInvoiceMetaDefinition");
    PcmCommonHandler.validateMetaDataEx("ChargeInvoiceMetaDefinition", false, m_binder, m_service);
  }

	protected static boolean validateChargeAmount(String amount)
	{
    boolean validAmount = true;

    //If amount is not a number or incorrect format different than 0.00, 
    //then set to invalid. Not localized...
    try 
    {
			NumberUtils.parseDouble(amount, 0.0);
		}
		catch (Exception e) 
    {
			validAmount = false;
		}

    return validAmount;
  }
    
  public void validateEnvironment() throws DataException, ServiceException
  {
    //Get FieldInfo list to check and iterate over them during check
    String strMetaResultSet = m_currentAction.getParamAt(0);
    PcmCommonHandler.loadMetaFieldDataTable(strMetaResultSet);
    PcmCommonHandler.validateMetaDataEx(strMetaResultSet, false, m_binder, m_service);  
  }

  public void checkChargeTypeExists() throws ServiceException, DataException
  {
    Workspace ws = m_service.getWorkspace();
    String dChargeTypeID = m_binder.getLocal("dChargeTypeID");
    ResultSet rset = ws.createResultSet("QchargeGroups", m_binder);

    //Iterate through all Charge Groups looking for the passed value
    rset.first();
    while (rset.isRowPresent())
    {
      String dChargeTypes = ResultSetUtils.getValue(rset, "dChargeTypes");
      if (StringUtils.parseArray(dChargeTypes, ',', '^').contains(dChargeTypeID))
      {
        String msg = LocaleUtils.encodeMessage("csCBCChargeTypeLinked", null);

        throw new ServiceException(msg);
      }
      rset.next();
    }    
  }

  /*
   - All currency fields will be formatted and re-saved to the result set.
   - The formatting will be based on the current locale properties.
   - A new column, '<original column name>_Unformatted', will be added to the result set.
     This column will contain the original unformated value.
   - The configuration variable 'DoNotFormatCurrencyForReport' controls whether or not
     columns with unformatted values are added to the result sets for Reports.
     By default, the variable is set to false, implying that the columns will be added to
     the Result sets.
  */
  public void fixUpChargeAmount() throws DataException
  {
    // Parameter 0: Result Set Name - e.g. PcmChargesReport
    String strResultSet = m_currentAction.getParamAt(0);

    // Parameter 1: Column Name for the Amount - e.g. dChargeAmount
    String fieldName = m_currentAction.getParamAt(1);

    fixUpChargeAmount(strResultSet, fieldName, m_binder, m_service);
  }

  public static void fixUpChargeAmount(String strResultSet, String fieldName, DataBinder binder, Service service) throws DataException
  {
    // Run only once
    boolean isFixUpChargeAmountRun = StringUtils.convertToBool(binder.getAllowMissing("IsFixUpChargeAmountRun"), false);
    if (isFixUpChargeAmountRun)
    {
      // Already run
      return;
    }

    boolean includePaidAmount = false;
    boolean includeChargeUnit = false;

    boolean includeUnformatted = true;
    boolean isReport = false;
    int amountUnformatedIndex = 0;
    int paidAmountIndex = 0;
    int amountIndex = 0;
    int dChargeUnitIndex = 0;

    if (service.isConditionVarTrue("IsReport") == true) 
    {
      isReport = true;
    }

    if (isReport && SharedObjects.getEnvValueAsBoolean("DoNotFormatCurrencyForReport", false))
    {
      includeUnformatted = false;
    }

    DataResultSet drset = (DataResultSet) binder.getResultSet(strResultSet);
    try
    {
      if (includeUnformatted)
      {
         // Add a new field to hold the original amount value 
         FieldInfo fi = new FieldInfo();
         fi.m_name = fieldName + "_Unformatted";
         fi.m_type = 6;
         Vector fieldList = new Vector();
         fieldList.addElement(fi);
         drset.appendFields(fieldList);
 
         amountUnformatedIndex = ResultSetUtils.getIndexMustExist(drset, fieldName + "_Unformatted");
      }
      amountIndex = ResultSetUtils.getIndexMustExist(drset, fieldName);

      paidAmountIndex = drset.getFieldInfoIndex("dAmountPaid");
      if (paidAmountIndex >= 0)
      {
        includePaidAmount = true;
      }

      dChargeUnitIndex = drset.getFieldInfoIndex("dChargeUnit");
      if (dChargeUnitIndex >= 0)
      {
        includeChargeUnit = true;
      }
    }
    catch(Exception e)
    {
      // Ignore any error
      // No need to do any fixing
      return;
    }

    DataResultSet chargeUnitsList = SharedObjects.getTable("ChargeUnitsList");

    drset.first();
    while (drset.isRowPresent())
    {
      double amount = NumberUtils.parseDouble(ResultSetUtils.getValue(drset, fieldName), 0.0);
      String strAmount = formatCurrency(amount);
      drset.setCurrentValue(amountIndex, strAmount);
      if (includeUnformatted)
      {
        drset.setCurrentValue(amountUnformatedIndex, String.valueOf(amount));
      }

      if (includePaidAmount)
      {
        amount = NumberUtils.parseDouble(ResultSetUtils.getValue(drset, "dAmountPaid"), 0.0);
        if (isReport)
        {
          strAmount = String.valueOf(amount);
        }
        else
        {
          strAmount = formatCurrency(amount);
        }
        drset.setCurrentValue(paidAmountIndex, strAmount);
      }

      if (includeChargeUnit)
      {
        String chargeUnit = drset.getStringValue(dChargeUnitIndex);
        if ((chargeUnitsList != null) && (chargeUnitsList.getNumRows() > 0))
        {
          int colIndex = chargeUnitsList.getFieldInfoIndex("dValue");
          if (colIndex >= 0)
          {
            if (chargeUnitsList.findRow(colIndex, chargeUnit) != null)
            {
              chargeUnit = chargeUnitsList.getStringValueByName("dOption");
            }
          }
        }

        chargeUnit = LocaleResources.getString(chargeUnit, service);
        drset.setCurrentValue(dChargeUnitIndex, chargeUnit);
      }

      drset.next();
    }

    binder.putLocal("IsFixUpChargeAmountRun", "1");
    binder.addResultSet(strResultSet, drset);
  }

  public static String formatCurrency(double amount)
  {
    // Get the default locale
    Locale locale2 = Locale.getDefault();
    return NumberFormat.getCurrencyInstance(locale2).format(amount);
  }

  public void updateInvoiceAmount() throws DataException, ServiceException
  {
    Workspace ws = m_service.getWorkspace();
    String invoiceID = m_binder.getLocal("dInvoiceID");
    String amount = calculateInvoiceAmount(invoiceID);

    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    queryProps.put("dInvoiceAmount", amount);
    queryProps.put("dInvoiceID", invoiceID);
    
    ws.execute("UchargeInvoiceAmount", args);
  }

  public String calculateInvoiceAmount(String invoiceID) throws DataException
  {
    Workspace ws = m_service.getWorkspace();
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    queryProps.put("dInvoiceID", invoiceID);

    ResultSet rset = ws.createResultSet("QchargeTransactionsByInvoice", args);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    double invoiceAmount = 0;

    //Loop throough all charge transactions and add them together
    drset.first();
    while (drset.isRowPresent())
    {
      invoiceAmount = invoiceAmount + NumberUtils.parseDouble(ResultSetUtils.getValue(drset, "dChargeAmount"), 0);
      drset.next();
    }
    return String.valueOf(invoiceAmount);
  }
  
  /**
   * Reloads the charge types list into the shared cache.
   */
  public void reloadChargeTypesList()
  {
    Workspace ws = m_service.getWorkspace();
    loadChargeTypesList(ws, m_binder);
  }

  public static void loadChargeTypesList(Workspace ws, DataBinder binder)
  {
    DataResultSet resultSet = new DataResultSet();
    
    try
    {
      ResultSet temp = ws.createResultSet("QchargeTypesList", binder);
      resultSet.copy(temp);
      SharedObjects.putTable("ChargeTypesList", resultSet);      
    }
    catch (Exception e)
    {
      Report.error("pcm", e, null);
    }
  }

  /**
   * Reloads the charge payment types list into the shared cache.
   */
  public void reloadChargePaymentTypesList()
  {
    Workspace ws = m_service.getWorkspace();
    loadChargePaymentTypesList(ws, m_binder);
  }

  public static void loadChargePaymentTypesList(Workspace ws, DataBinder binder)
  {
    DataResultSet resultSet = new DataResultSet();
    
    try
    {
      ResultSet temp = ws.createResultSet("QchargePaymentTypesList", binder);
      resultSet.copy(temp);
      SharedObjects.putTable("ChargePaymentTypesList", resultSet);      
    }
    catch (Exception e)
    {
      Report.error("pcm", e, null);
    }
  }

  /**
   * Reloads the charge billers list into the shared cache.
   */
  public void reloadChargeBillersList()
  {
    Workspace ws = m_service.getWorkspace();
    loadChargeBillersList(ws, m_binder);
  }

  public static void loadChargeBillersList(Workspace ws, DataBinder binder)
  {
    DataResultSet resultSet = new DataResultSet();
    
    try
    {
      ResultSet temp = ws.createResultSet("QchargeBillersList", binder);
      resultSet.copy(temp);
      SharedObjects.putTable("ChargeBillersList", resultSet);      
    }
    catch (Exception e)
    {
      Report.error("pcm", e, null);
    }
  }

  public void cbcLoadAdminMetaDefinitions() throws DataException, ServiceException
  {
    String tablename = "CbcAdminEnvironmentMetaDefinition";
    ResultSet rset = SharedObjects.getTable(tablename);
    if (rset != null)
    {
      m_binder.addResultSet(tablename, rset);
    }
  }


  public void addAutoChargeTransaction() throws DataException, ServiceException
  {
    
    Workspace ws = m_service.getWorkspace();
    
    boolean createReservationCharges = StringUtils.convertToBool(m_binder.getActiveAllowMissing("EnableReservationCharges"), false);
    boolean createCreationCharges = StringUtils.convertToBool(m_binder.getActiveAllowMissing("EnableCreationCharges"), false);
    boolean createDestructionCharges = StringUtils.convertToBool(m_binder.getActiveAllowMissing("EnableDestructionCharges"), false);
    
    
    String dChargeAction = m_binder.get("dChargeAction");
    
    if(dChargeAction.equals("Reservation"))
    {
       if (createReservationCharges == false)
       {
         return;
       }
    }   
    else if(dChargeAction.equals("Creation"))
    {
       if (createCreationCharges == false)
       {
         return;
       }
    }  
    else if(dChargeAction.equals("Destruction"))
    {
       if (createDestructionCharges == false)
       {
         return;
       }
    }
    else
    {
      //Other charge actions get no automatic charges
      return;
    }
    
    
    //Get the record info from dDocName
    
    String dID = "";
    String dDocName = "";
    String dExtObjectType = "";
    String dMediaType = "";
    boolean assignedChargeType = false;

    ResultSet rset = ws.createResultSet("PhysicalQexternalItemByName", m_binder);
    if ((rset != null) && (rset.isRowPresent()))
    {
     
     dID = ResultSetUtils.getValue(rset, "dID");
     dDocName = ResultSetUtils.getValue(rset, "dDocName");
     dExtObjectType = ResultSetUtils.getValue(rset, "dExtObjectType");
     dMediaType = ResultSetUtils.getValue(rset, "dMediaType");
       
    }
    else
    {
      String msg = LocaleResources.getString("csUnabletoAssignChargeTypeObjectNonExistent", m_service, dChargeAction, dDocName);
      SystemUtils.info(msg);
    }
    
    
    //Do not assign a charge type if no dExtObjectType
    
     if((dExtObjectType !=null) && (dExtObjectType.length() > 0))
    {
       assignedChargeType = getChargeTypeInfo(dChargeAction, dExtObjectType, dMediaType, ws);
       if(assignedChargeType)
       {
        //set the information into the current binder so that create transation can be called

        m_binder.putLocal("dExtObjectType", dExtObjectType);
        m_binder.putLocal("dMediaType", dMediaType); 
        m_binder.putLocal("dID", dID);
        m_binder.putLocal("dDocName", dDocName);



        m_service.executeService("CREATE_CHARGE_TRANSACTION_SUB");

       }   
       else
       {
         String msg = LocaleResources.getString("csUnabletoAssignChargeType", m_service, dChargeAction, dDocName);
         SystemUtils.info(msg);
       }

    } 
    else
    {
         //Extobject is not set. Log a warning and return.
         
          String msg = LocaleResources.getString("csUnabletoAssignChargeType", m_service, dChargeAction, dDocName);
         SystemUtils.info(msg);
         
         
    }
    
  }
  
  //this method returns a flag if any ChargeType is found and populates dChargeAmount and dChargeTypeID values....
  
  public boolean getChargeTypeInfo(String dChargeAction, String dExtObjectType, String dMediaType, Workspace ws) throws DataException, ServiceException
  {
    
    //Check the Charge Types table for records with the specific criteria
    
    boolean assignedChargeType = false;
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    //Criteria used in both Reservation Creation and Destruction queries
    queryProps.put("dChargeAction", dChargeAction);
    queryProps.put("dExtObjectType", "%" + dExtObjectType + "%");
    queryProps.put("dMediaType", "%" + dMediaType + "%");
    
    //Using the dExtObjectType passed find a Charge Type
	   
    String dChargeTypeID = "";
    String dChargeAmount = "0";
    ResultSet rset = null;
    
    if (dChargeAction.equals("Reservation"))
    {

      //Look up the values of dTransferMethod and dRequestPriority for the request
      String dTransferMethod = PcmCommonHandler.getRequestValue("dTransferMethod", ws, m_binder);
      String dPriority = PcmCommonHandler.getRequestValue("dRequestPriority", ws, m_binder);

      queryProps.put("dTransferMethod", "%" + dTransferMethod + "%");
      queryProps.put("dPriority", "%" + dPriority + "%");
      
      rset = ws.createResultSet("QchargeTypesByCriteriaReservation", args);

      //Try to get the values without dTransferMethod and dPriority
      if ((rset == null) || (rset.isEmpty()))
	    {
	      rset = ws.createResultSet("QchargeTypesByCriteria", args);
	    }
        
      if ((rset != null) && (rset.isRowPresent()))
      {
        dChargeTypeID = ResultSetUtils.getValue(rset, "dChargeTypeID");
        dChargeAmount = ResultSetUtils.getValue(rset, "dChargeAmount");
        assignedChargeType = true;
      }    


    }   
    else if(dChargeAction.equals("Creation") || dChargeAction.equals("Destruction"))
    {      
      rset = null;  
      rset = ws.createResultSet("QchargeTypesByCriteria", args);
      if ((rset != null) && (rset.isRowPresent()))
      {
        dChargeTypeID = ResultSetUtils.getValue(rset, "dChargeTypeID");
        dChargeAmount = ResultSetUtils.getValue(rset, "dChargeAmount");
        assignedChargeType = true;
      }
       
    }


    //Populate binder with values
    m_binder.putLocal("dChargeTypeID", dChargeTypeID);
    m_binder.putLocal("dChargeAmount", dChargeAmount);

    return assignedChargeType;

  }

  public void generateChargeInvoiceID() throws DataException, ServiceException 
  {
    ResultSet rset = m_workspace.createResultSet("QnextInvoiceID", null);
    
    if ((rset != null) && (!rset.isEmpty()))
    {
      int nextIndex = ResultSetUtils.getIndexMustExist(rset, "dNextIndex");
      m_binder.putLocal("dInvoiceID", rset.getStringValue(nextIndex));
  
      // Increment next index...
      m_workspace.execute("UnextInvoiceID", null);
    }
    else
    {
      String errMsg = LocaleUtils.encodeMessage("csCbcCounterError", null, "InvoiceID");
      throw new ServiceException(errMsg);
    }     
  }

  public void generateChargeInvoice() throws DataException, ServiceException 
  {
	  
    Workspace ws = m_service.getWorkspace();
    String invoiceID = m_binder.getLocal("dInvoiceID");
    String invoiceAmount;
    String invoiceDate;
    
    //Assign the invoice ID to all charge transactions of external items that are not yet invoiced.
    //Single quotes in the invoice ID are doubled so it stays inside the SQL literal.
    String sql = "UPDATE ChargeTransactions SET dInvoiceID = '"+String.valueOf(invoiceID).replace("'", "''")+"' WHERE ChargeTransactions.dTransactionID IN (SELECT ChargeTransactions.dTransactionID FROM ExtItems, ExtItemsRM, ChargeTransactions WHERE ExtItems.dID = ExtItemsRM.dID AND ExtItems.dID = ChargeTransactions.dID AND (ChargeTransactions.dInvoiceID IS NULL or ChargeTransactions.dInvoiceID = '')";

    // Additional Query Conditions/Filters for the selection of external items to bill...
    // Append to the above query.    
    String recordsQuery = getSanitizedChargeRecordsQuery();
    if ((recordsQuery != null) && (recordsQuery.length() > 0))
    {
      sql = sql + " AND " + recordsQuery;
    }
    sql = sql + ")";
    ws.executeSQL(sql);
    
    //After applying Transaction records to Invoice, calculate Invoice Amount...
	  
    invoiceAmount = calculateInvoiceAmount(invoiceID);
    
    //Set the values for the invoice date and invoice amount into the current binder...
    invoiceDate = LocaleUtils.formatODBC(new Date());
    m_binder.putLocal("dInvoiceDate", invoiceDate);    
    m_binder.putLocal("dInvoiceAmount", invoiceAmount);	  

    m_service.executeService("CREATE_CHARGE_INVOICE_SUB");        
	
  }
  
  public void generateStorageChargeTransaction() throws DataException, ServiceException 
  {
  	
    boolean includeStorage = StringUtils.convertToBool(m_binder.getLocal("dIncludeRecords"), false);
    Workspace ws = m_service.getWorkspace();
    ResultSet rset = null;
    if (includeStorage)
    {
	  
      // Assign each external record to a matching 'Per Record' storage charge type (and media type if present)
      // first, then add up the amounts of the assigned records for each charge type.
      
      Hashtable uniqueChargeTypeIDs = new Hashtable();
      DataResultSet drsetRecords = new DataResultSet(new String[] {"dID", "dExtObjectType", "dMediaType", "dChargeTypeID", "dChargeAmount"});

      String sql = "SELECT ExtItems.dID, ExtITems.dExtObjectType, ExtItems.dMediaType, ChargeTypes.dChargeTypeID, ChargeTypes.dChargeAmount, ChargeTypes.dExtObjectTypes, ChargeTypes.dMediaTypes FROM ChargeTypes, ExtItems, ExtItemsRM WHERE ExtItems.dID = ExtItemsRM.dID AND ChargeTypes.dChargeAction = 'Storage' AND ChargeTypes.dChargeUnit = 'Per Record' AND ChargeTypes.dExtObjectTypes LIKE '%'%VExTItems.dExtObjectType%V'%' AND ((ChargeTypes.dMediaTypes LIKE '%'%VExtItems.dMediaType%V'%' AND NOT ExtItems.dMediaType IS NULL and not ExtItems.dMediaType = '') OR ChargeTypes.dMediaTypes IS NULL OR ChargeTypes.dMediaTypes = '')";
      String sql2 = "SELECT ExtItems.*, ExtItemsRM.* FROM ExtItems, ExtItemsRM WHERE ExtItems.dID = ExtItemsRM.dID AND ExtItems.dID IN (SELECT ExtItems.dID FROM ChargeTypes, ExtItems WHERE ChargeTypes.dChargeAction = 'Storage' AND ChargeTypes.dChargeUnit = 'Per Record' AND ChargeTypes.dExtObjectTypes LIKE '%'%VExtItems.dExtObjectType%V'%' AND ((ChargeTypes.dMediaTypes LIKE '%'%VExtItems.dMediaType%V'%' and not ExtItems.dMediaType IS NULL AND NOT ExtItems.dMediaType = '') OR ChargeTypes.dMediaTypes IS NULL OR ChargeTypes.dMediaTypes = '')";

      String dbType = ws.getProperty("DatabaseType").toLowerCase();
      if (dbType.indexOf("oracle") > -1)
      {
        //Update the sql string be replacing the %V with the correct 'full join' value.
        sql = sql.replaceAll("%V", "||");
        sql2 = sql2.replaceAll("%V", "||");
      }
      else if (dbType.indexOf("db2") > -1)
      {
        //DB2 uses || for string concatenation.
        sql = sql.replaceAll("%V", "||");
        sql2 = sql2.replaceAll("%V", "||");
      }
      else //Other databases use + for string concatenation.
      {
        sql = sql.replaceAll("%V", "+");
        sql2 = sql2.replaceAll("%V", "+");
      }
      
      String recordsQuery = getSanitizedChargeRecordsQuery();
      if ((recordsQuery != null) && (recordsQuery.length() > 0))
      {
        sql = sql + " AND " + recordsQuery;
        sql2 = sql2 + " AND " + recordsQuery;
      }
  	  
  	  
      sql = sql + " ORDER BY ExtItems.dID, ExtItems.dExtObjectType, ChargeTypes.dMediaTypes Desc";
      sql2 = sql2 + ") ORDER BY ExtItems.dID";


      rset = ws.createResultSetSQL(sql);
     
     //Iterate through result set
     
     
      if ((rset != null) && (rset.isRowPresent()))
      {
        Hashtable uniqueIDs = new Hashtable();

        rset.first();
        while (rset.isRowPresent())
        {
          String tempID = ResultSetUtils.getValue(rset, "dID");
          String chargeTypeID = ResultSetUtils.getValue(rset, "dChargeTypeID");

          if ((tempID != null) && (!uniqueIDs.containsKey(tempID)))
          {
            uniqueIDs.put(tempID, tempID);         
  	   
            //Put every distinct ChargeTypeID into a hashtable so that we don't double process ChargeTypes.
	       
            if ((chargeTypeID != null) && (!uniqueChargeTypeIDs.containsKey(chargeTypeID)))
            {
              uniqueChargeTypeIDs.put(chargeTypeID, chargeTypeID);
            }

            Vector tempRow = drsetRecords.createEmptyRow();
            tempRow.setElementAt(ResultSetUtils.getValue(rset, "dID"), 0);
            tempRow.setElementAt(ResultSetUtils.getValue(rset, "dExtObjectType"), 1);
            tempRow.setElementAt(ResultSetUtils.getValue(rset, "dMediaType"), 2);
            tempRow.setElementAt(ResultSetUtils.getValue(rset, "dChargeTypeID"), 3);
            tempRow.setElementAt(ResultSetUtils.getValue(rset, "dChargeAmount"), 4);
            
            drsetRecords.addRow(tempRow);

          }
  	  
          rset.next();
  	  
        }
      }
   

      //Now loop through the list of distinct ChargeTypeIDs to process the transactions. Add up all records that are linked to
      //each charge and generate the transactions. This is necessary because it is possible that there are records that are linked to the
      //same charge based on different lower level attributes such as object type and media type.
      
      String dChargeTypeID;
      Enumeration en = uniqueChargeTypeIDs.keys();
   
      while (en.hasMoreElements())
      {
        String key = (String)en.nextElement();
        dChargeTypeID = (String)uniqueChargeTypeIDs.get(key);
       
        double amount = 0;
        int recCount = 0;
        DataResultSet drset = getFilteredResultSet(drsetRecords, dChargeTypeID, "dChargeTypeID");
        
        String objectType = ResultSetUtils.getValue(drset, "dExtObjectType");
        String mediaType = ResultSetUtils.getValue(drset, "dMediaType");
        String amountFormatted;
        String transactionDesc;
        
        drset.first();
        while (drset.isRowPresent())
        {
          amount = amount + NumberUtils.parseDouble(ResultSetUtils.getValue(drset, "dChargeAmount"), 0); 
          recCount++;
          drset.next();                
        }
        
        amountFormatted = formatCurrency(amount);
        
        transactionDesc = "";
        if (((mediaType != null) & (mediaType.length() > 0))) 
        {
          transactionDesc = amountFormatted+" Applied to "+recCount+" "+objectType+" Entries with "+LocaleResources.getString("wwErdMediaType", m_service)+" "+ mediaType+".";
        }           
        else
        {
          transactionDesc = amountFormatted+" Applied to "+recCount+" "+objectType+" Entries.";
        }
        String transactionDate = LocaleUtils.formatODBC(new Date());
        
        m_binder.putLocal("dTransactionDate", transactionDate);
        m_binder.putLocal("dChargeTypeID", dChargeTypeID);            
        m_binder.putLocal("dTransactionDesc", transactionDesc);
        m_binder.putLocal("dChargeAmount", String.valueOf(amount));
        m_binder.putLocal("dChargeAction", "Storage");
        m_binder.putLocal("dExtObjectType", objectType);
        m_binder.putLocal("dMediaType", mediaType);
        
        m_service.executeService("CREATE_CHARGE_TRANSACTION_SUB");
 
        m_binder.putLocal("storageSQL", sql2);
        m_service.setCachedObject("storageSQL", sql2);
             
      }
    }
  }

  private String getSanitizedChargeRecordsQuery() throws ServiceException
  {
    String recordsQuery = m_binder.getLocal("QueryText");
    if ((recordsQuery == null) || (recordsQuery.trim().length() == 0))
    {
      return null;
    }

    if (isChargeRecordsQuerySanitizerDisabled())
    {
      return qualifyLegacyChargeRecordsQuery(recordsQuery);
    }

    recordsQuery = new WhereQuerySanitizer().sanitizeQueryTextStrict(recordsQuery);
    return qualifyChargeRecordsQuery(recordsQuery);
  }

  private boolean isChargeRecordsQuerySanitizerDisabled()
  {
    try
    {
      return SharedObjects.getEnvValueAsBoolean(DISABLE_CHARGE_RECORDS_QUERY_SANITIZER, false);
    }
    catch (NullPointerException nullPointerException)
    {
      return false;
    }
  }

  private String qualifyLegacyChargeRecordsQuery(String recordsQuery)
  {
    if (recordsQuery.indexOf("dDocName") > 0)
    {
      recordsQuery = recordsQuery.substring(0, recordsQuery.indexOf("dDocName")) + "ExtItems." + recordsQuery.substring(recordsQuery.indexOf("dDocName"));
    }
    return recordsQuery;
  }

  private String qualifyChargeRecordsQuery(String recordsQuery)
  {
    StringBuffer qualifiedQuery = new StringBuffer(recordsQuery.length());
    boolean inSingleQuote = false;
    boolean inDoubleQuote = false;

    for (int i = 0; i < recordsQuery.length(); ++i)
    {
      char ch = recordsQuery.charAt(i);

      if (ch == '\'' && !inDoubleQuote)
      {
        qualifiedQuery.append(ch);
        if (inSingleQuote && i + 1 < recordsQuery.length() && recordsQuery.charAt(i + 1) == '\'')
        {
          qualifiedQuery.append(recordsQuery.charAt(++i));
        }
        else
        {
          inSingleQuote = !inSingleQuote;
        }
      }
      else if (ch == '"' && !inSingleQuote)
      {
        qualifiedQuery.append(ch);
        if (inDoubleQuote && i + 1 < recordsQuery.length() && recordsQuery.charAt(i + 1) == '"')
        {
          qualifiedQuery.append(recordsQuery.charAt(++i));
        }
        else
        {
          inDoubleQuote = !inDoubleQuote;
        }
      }
      else
      {
        if (!inSingleQuote && !inDoubleQuote && isBareDocName(recordsQuery, i))
        {
          qualifiedQuery.append("ExtItems.");
        }
        qualifiedQuery.append(ch);
      }
    }

    return qualifiedQuery.toString();
  }

  private boolean isBareDocName(String query, int offset)
  {
    String docNameField = "dDocName";
    if (offset + docNameField.length() > query.length() || !query.regionMatches(true, offset, docNameField, 0, docNameField.length()))
    {
      return false;
    }
    if (offset > 0 && isQueryIdentifierPart(query.charAt(offset - 1)))
    {
      return false;
    }
    int end = offset + docNameField.length();
    return end >= query.length() || !isQueryIdentifierPart(query.charAt(end));
  }

  private boolean isQueryIdentifierPart(char ch)
  {
    return Character.isLetterOrDigit(ch) || ch == '_' || ch == '.';
  }

  public void writeInvoiceDataFile() throws DataException, ServiceException
  {
    Workspace ws = m_service.getWorkspace();
    ResultSet rset = null;
    DataResultSet drsetInvoice = new DataResultSet();
    DataResultSet drsetStorage = new DataResultSet();
  
    //Get both Invoice and Storage records in to 2 separate 
    //result sets and add to binder
    rset = ws.createResultSet("QextItemsByInvoice", m_binder);
    drsetInvoice.copy(rset);
  
    //Get storage records as well...
    String storageSql = (String)m_service.getCachedObject("storageSQL");
    if (storageSql != null && storageSql.length() > 0)
    {
      rset = ws.createResultSetSQL(storageSql);
      drsetStorage.copy(rset);
    }
  
    DataBinder invoiceBinder = new DataBinder();
    invoiceBinder.addResultSet("INVOICE_TRANSACTION_ITEMS", drsetInvoice);
    invoiceBinder.addResultSet("INVOICE_STORAGE_ITEMS", drsetStorage);

  
    //Write information to log file.
    String invoiceID = m_binder.getLocal("dInvoiceID");
    String logDir = PcmCommonHandler.getPcmReportDir();
    
    //Double check that we have a log directory
    FileUtils.checkOrCreateDirectory(logDir, 3);
    
    //Create a file for the log
    String fileName = "invoice_items_" + invoiceID + ".hda";
    ResourceUtils.serializeDataBinder(logDir, fileName, invoiceBinder, true, false);
    
  }
  
  public void getInvoiceData() throws DataException, ServiceException
  {
    //Get the invoice from the server and set in binder... 
    String invoiceID = m_binder.getLocal("dInvoiceID");
    String dir = PcmCommonHandler.getPcmReportDir();
    String resultsPath = dir + "invoice_items_"+invoiceID+".hda";
    FileUtils.checkFile(resultsPath, true, false);
    DataBinder invoiceResults = new DataBinder();
    if ((resultsPath != null) && (resultsPath.length() != 0))
    {
      invoiceResults =  ResourceUtils.readDataBinderFromPath(resultsPath);
      m_binder.merge(invoiceResults);
    }  
  }

  public DataResultSet getFilteredResultSet(DataResultSet drset, final String value, String fieldName)
  {

    final String valueCompare = value;
	  
    ResultSetFilter filter = new ResultSetFilter()
    {

      public int checkRow(String val, int curNumRows, Vector row)
      {
        // 1 keeps the row, 0 drops it
        int result = 0;
        if (valueCompare.equals(val))
        {
          result = 1;
        }
        return result;
      }
      
    };
	  
    DataResultSet drsetFiltered = new DataResultSet();
    drsetFiltered.copyFiltered(drset, fieldName, filter);

    return drsetFiltered;
  }
  

  public void generateStoragePeriodTransaction() throws DataException, ServiceException
  {
    //Requires that a Charge Type is specified by the user for the storage period

    boolean includeStoragePeriod = StringUtils.convertToBool(m_binder.getLocal("dIncludeStoragePeriod"), false);
    Workspace ws = m_service.getWorkspace();
    ResultSet rsetCharges = null;
    if (includeStoragePeriod) 
    {
	   
      double amount = 0;
      String amountFormatted = "";
      String transactionDesc = "";
      String transactionDate;
     
      // Get ChargeType Info, ChargePeriod, ChargeAmount, ChargeTypeDesc
      // Calculate period increment value if specified...
      double incrementValue = 0;
     
      rsetCharges = ws.createResultSet("QchargeType", m_binder);
       
      if ((rsetCharges != null) && (rsetCharges.isRowPresent()))
      {        
        String chargeType = ResultSetUtils.getValue(rsetCharges, "dChargeTypeID");
        String chargePeriod = ResultSetUtils.getValue(rsetCharges, "dChargePeriod");
        String periodDesc="";

        String[] chargePeriodInfo = getChargePeriodInfo(chargePeriod);
        
        incrementValue = NumberUtils.parseDouble(chargePeriodInfo[0], 0);
        periodDesc = chargePeriodInfo[1];
       
        //Determine amount for storage over the requested number of periods...
        amount = (NumberUtils.parseDouble(ResultSetUtils.getValue(rsetCharges, "dChargeAmount"), 0) * incrementValue);
        amountFormatted = formatCurrency(amount);

        transactionDesc = ResultSetUtils.getValue(rsetCharges, "dChargeTypeDesc") + " " + amountFormatted + " Applied For " + incrementValue + " " + periodDesc;
         
        transactionDate = LocaleUtils.formatODBC(new Date());
          
        m_binder.putLocal("dTransactionDate", transactionDate);
        m_binder.putLocal("dChargeTypeID", chargeType);            
        m_binder.putLocal("dTransactionDesc", transactionDesc);
        m_binder.putLocal("dChargeAmount", String.valueOf(amount));
        m_binder.putLocal("dChargeAction", "Storage");
   
        m_service.executeService("CREATE_CHARGE_TRANSACTION_SUB");
      }
    }
  }

  protected String[] getChargePeriodInfo(String chargePeriod)
  {
    double incrementValue = NumberUtils.parseDouble(m_binder.getLocal("dPeriodNumber"), 0);
    String periodDesc="";

     if (chargePeriod.equals("Daily"))
    {
      periodDesc = "Day(s)";
    }
    else if (chargePeriod.equals("Weekly"))
    {
      periodDesc = "Week(s)";
    }
    else if (chargePeriod.equals("Monthly"))
    {
      periodDesc = "Month(s)";
    }
    else if (chargePeriod.equals("Quarterly"))
    {
      periodDesc = "Quarter(s)";
    }
    else if (chargePeriod.equals("Semi Annually"))
    {
      periodDesc = "Half Year(s)";
    }
    else if (chargePeriod.equals("Annually"))
    {
      periodDesc = "Yearly(s)"; 
    }

    String[] periodValues = new String[2];
    periodValues[0] = String.valueOf(incrementValue);
    periodValues[1] = periodDesc;
       
    return periodValues;

  }

  public void getInvoicePath() throws ServiceException, DataException
  {
    String strResultSet = m_currentAction.getParamAt(0);
    String invoiceID = m_binder.getActiveAllowMissing("dInvoiceID");
    DataResultSet drset = null;

    if ((invoiceID != null) && (invoiceID.length() > 0))
    {
      drset = EvvoTiaHandler.pcmGetPathEx(invoiceID, "invoice", m_workspace, m_binder);
    }

    if ((drset != null) && (!drset.isEmpty()))
    {
      drset.first();
      m_binder.addResultSet(strResultSet, drset);
    }
  }
  

  
  public void deleteChargeTransaction() throws ServiceException, DataException
  {
    Workspace ws = m_service.getWorkspace();
    
    ResultSet rsetTransaction = m_binder.getResultSet("CHARGE_TRANSACTION_INFO");
    if((rsetTransaction == null) || (rsetTransaction.isEmpty()))
    {
      return;
      
    }
     
    String chargeAction = ResultSetUtils.getValue(rsetTransaction, "dChargeAction"); 
    String dID = ResultSetUtils.getValue(rsetTransaction, "dID");
    String invoiceID = "";
        
    //Determiner if the charge transaction is linked to an Invoice ID...
    invoiceID = ResultSetUtils.getValue(rsetTransaction, "dInvoiceID");        
    if((invoiceID != null) && (invoiceID.length() > 0) && (!invoiceID.equals("0")))
    {
      //determine if Invoice has been paid on... only delete if unpaid
      
      ResultSet rsetInvoice = ws.createResultSet("QchargeInvoice", m_binder);
      boolean isPaid = StringUtils.convertToBool(ResultSetUtils.getValue(rsetInvoice, "dIsPaid"), false);
      if(isPaid)
      {
        String msg = LocaleUtils.encodeMessage("csCBCErrorTransactionPaid", null);
        throw new ServiceException(msg);
      }

    
    }

    //Delete Charge Transaction...
    ws.execute("DchargeTransaction", m_binder);
    
    //If we are deleting a destruction transaction, we also need to delete 
    //the external item. But only if there is no linked invoice...
    if((chargeAction.equals("Destruction")) && ((invoiceID == null) || (invoiceID.length() == 0) || (invoiceID.equals("0"))))
    {
      deleteExtItemMarkedDestroyed("Physical", dID);
    }

    //If the Charge Transaction is associated to an Invoice, then update the Invoice Amount...
    if((invoiceID != null) && (invoiceID.length() > 0)&& (!invoiceID.equals("0")))
    {
      m_binder.putLocal("dInvoiceID", invoiceID);
      updateInvoiceAmount();
    }
    
  }
  
  public void deleteChargeInvoiceDestroyedItems() throws DataException, ServiceException
  {
    //Delete all the External Items which are marked as destroyed in this invoice.
    
    Workspace ws = m_service.getWorkspace();
    ResultSet rset = ws.createResultSet("QdestructionTransactionsByInvoice", m_binder);
    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    
    drset.first();
    while (drset.isRowPresent())
    {
	  
      String dID = ResultSetUtils.getValue(drset, "dID");      
      deleteExtItemMarkedDestroyed("Physical", dID);
      drset.next();

    }    
  }
  
  public void deleteExtItemMarkedDestroyed(String dSource, String dID) throws DataException, ServiceException
  {
    Workspace ws = m_service.getWorkspace();
    ResultSet rset;
  
    Properties queryProps = new Properties();
    PropParameters args = new PropParameters(queryProps);

    queryProps.put("dID", dID);
    rset = ws.createResultSet("QextItemWithDestroyedProcessState", args);
    if (rset != null & rset.isRowPresent())
    {
      //Delete item and descendents
      deleteExtItemMarkedDestroyedChildernRecursive(dSource, "QobjectChildrenForPermContainer", dID);

      //Delete actual item
      m_binder.putLocal("dID", dID);
      m_binder.putLocal("dSource", dSource);
      m_service.executeService("DELETE_EXTERNAL_ITEM");

    }

  }

  protected void deleteExtItemMarkedDestroyedChildernRecursive(String dSource, String query, String dID) throws ServiceException, DataException
  {
    Properties originalLocalData = (Properties)m_binder.getLocalData().clone();

    String extdID = null;
    
    m_binder.putLocal("dID", dID);
    
    ResultSet temp = m_workspace.createResultSet(dSource+query, m_binder);
    DataResultSet childRset = new DataResultSet();

    if (temp == null || temp.isEmpty())
    {
      //no children remaining, end recursion
      return;
    }
    
    childRset.copy(temp);
    
    childRset.first();
    //delete the descendants of each child first, then the child itself
    while (childRset.isRowPresent())
    {
      extdID = ResultSetUtils.getValue(childRset, "dID");
      
      //assumes valid dID or have failed already for invalid dID
      if (extdID != null && extdID.length() > 0)
      {
        deleteExtItemMarkedDestroyedChildernRecursive(dSource, query, extdID);

        //delete the child
        m_binder.putLocal("dID", extdID);
        m_binder.putLocal("dSource", dSource);
        m_service.executeService("DELETE_EXTERNAL_ITEM");
      }

      childRset.next();
    }
    m_binder.setLocalData(originalLocalData);
  }
  
  public void getExportInvoices() throws DataException, ServiceException
  {
    //Retreive list of invoices that have not been paid.

    ResultSet rset = m_workspace.createResultSet("QchargeInvoicesNoPaid", m_binder);
	 
    if(rset.isEmpty())
    {
      return;
    }
 
    rset.setDateFormat(LocaleResources.m_odbcFormat);

    MutableResultSet mrset = null;
    boolean disableFileResultSet = SharedObjects.getEnvValueAsBoolean("DisableFileResultSet", false);
    if (disableFileResultSet)
    {
      mrset = new DataResultSet();
    }
    else
    {
      mrset = new FileResultSet();
    }
       
    mrset.copy(rset);

    //add another field to this result set and set it to the invoice number and related transactions data
    FieldInfo fi = new FieldInfo();
    fi.m_name = "dInvoiceTransactionsData";
    fi.m_type = 6;
    Vector fieldList = new Vector();
    fieldList.addElement(fi);
    mrset.appendFields(fieldList);
    
    int dataIndex = ResultSetUtils.getIndexMustExist(mrset, "dInvoiceID");
    int criteriaIndex = ResultSetUtils.getIndexMustExist(mrset, "dInvoiceTransactionsData");

    mrset.first();
    while (mrset.isRowPresent())
    {
      // for each invoice number, get all related transactions.
      // All external items which are linked with each invoice.
      String invoiceID = mrset.getStringValue(dataIndex);
      m_binder.putLocal("dInvoiceID", invoiceID);
      getExportInvoiceTransactions();
      DataBinder invoiceTransactionsData = (DataBinder)m_service.getCachedObject("InvoiceTransactionsData");
      
      invoiceTransactionsData.removeLocal("IdcService");
      
      try
      {
        StringWriter writer = new StringWriter();
        invoiceTransactionsData.send(writer);
        String criteriaStr = writer.toString();
        mrset.setCurrentValue(criteriaIndex, criteriaStr);
      }
      catch(IOException e)
      {
        throw new ServiceException(e);
      }

      mrset.next();
    }
 
    m_binder.addResultSet("Invoices", mrset); 
  }

  public void getExportInvoiceTransactions() throws ServiceException, DataException     
  {
    String invoiceID = m_binder.get("dInvoiceID");
    Workspace ws = m_service.getWorkspace();
    DataBinder tempBinder = new DataBinder();
    tempBinder.putLocal("dInvoiceID", invoiceID);
    ResultSet rsetTemp = ws.createResultSet("QchargeTransactionsByInvoice", tempBinder);

    if (!rsetTemp.isRowPresent())
    {
      m_service.setCachedObject("InvoiceTransactionsData", tempBinder);
      return;
    }

    tempBinder.addResultSet("InvoiceTransactions", rsetTemp);
    
    //write local data to a table
    Properties props = tempBinder.getLocalData();
    // need to set it to cache 
    m_service.setCachedObject("InvoiceTransactionsData", tempBinder);
    
    if (props != null)
    {
      DataResultSet drset = new DataResultSet(new String[] {"name", "value"});
    
      Enumeration en = props.keys();
      while (en.hasMoreElements())
      {
        String propKey = (String)en.nextElement();
        String value = (String)props.get(propKey);
        if ((!propKey.equalsIgnoreCase("IdcService")) && (value != null) && (value.length() > 0))
        {
          Vector v = drset.createEmptyRow();
          v.setElementAt(propKey, 0);
          v.setElementAt(value, 1);
          drset.addRow(v);
        }
      }
     
      m_binder.addResultSet("InvoiceTransactions", drset);
    }
  }

  public void saveInvoiceTransactionsData() throws DataException, ServiceException
  {
    try 
    {
      Workspace ws = m_service.getWorkspace();

      String invoiceTransactionsDataStr = m_binder.getLocal("dInvoiceTransactionsData");
      BufferedReader reader = new BufferedReader(new StringReader(invoiceTransactionsDataStr));
      DataBinder reportBinder = new DataBinder();
      reportBinder.receive(reader);

      DataResultSet drset = (DataResultSet)reportBinder.getResultSet("InvoiceTransactions");

      String[] Fields = null;
      FieldInfo[] infoList = ResultSetUtils.createInfoList(drset, Fields, true);

      drset.first();
      while (drset.isRowPresent())
      {
        // bind all fetched key value pair
        for (int i = 0; i < infoList.length; i++)
        {
          String value = drset.getStringValue(infoList[i].m_index);
          m_binder.putLocal(infoList[i].m_name, value);
        }

        ResultSet rsetTemp = ws.createResultSet("QchargeTransaction", m_binder);

        if (!rsetTemp.isRowPresent())
        {
          // add the transaction because does not exists.
          validateChargeTransaction();
          m_service.executeService("CREATE_CHARGE_TRANSACTION_SUB");
        }

        drset.next();
      }
    }
    catch (IOException e) 
    {
      throw new ServiceException(e);
    }
  }

  public void addChargeTransactions() throws DataException, ServiceException 
  {
    String dID = null;
    String dIDList = m_binder.get("dIDList");
    DataResultSet transactionLog = new DataResultSet(new String[] {"dID", "dDocName", "dMessage"});
 
 	  
    // iterate over each dID and submit a create transaction service	  
    Vector extList = StringUtils.parseArray(dIDList, ',', '^');

 	  
    for(int i = 0; i < extList.size(); i++) 
    {
      dID = (String)extList.elementAt(i);
      m_binder.putLocal("dID", dID);
      try 
      {
        m_service.executeService("CREATE_CHARGE_TRANSACTION_SUB");
      }
      catch (Exception e) 
      {
        String msg = LocaleResources.localizeMessage(e.getMessage(), null);
        String dDocName = m_binder.getAllowMissing("dDocName");
        if((dDocName == null) || (dDocName.length() <= 0))
        {
          // looks like dDocName is not found in the binder.
          ResultSet rset = m_workspace.createResultSet("PhysicalQexternalDocInfo", m_binder);
          dDocName = ResultSetUtils.getValue(rset,"dDocName");
        }

        Vector v = transactionLog.createEmptyRow();
        v.setElementAt(dID, 0);
        v.setElementAt(dDocName, 1);
        v.setElementAt(msg, 2);
        transactionLog.addRow(v);
      }
    }
    
    if (!transactionLog.isEmpty())
    {
     writeTransactionLog(transactionLog);
    }
 
  }

  protected void writeTransactionLog(DataResultSet transactionLog) throws ServiceException, DataException
  {
    DataBinder logBinder = new DataBinder();
    logBinder.addResultSet("PCM_RESULTS", transactionLog);      
 
    // Write information to log file.
    String logDir = PcmCommonHandler.getPcmLogDir();
    // Double check that we have a log directory
    FileUtils.checkOrCreateDirectory(logDir, 3);
    
    // Create a file for the log - Must be unique, extension by millisecond
    String logFileName = "transactionLog_" + System.currentTimeMillis() + ".hda";

    // Save results to file    
    ResourceUtils.serializeDataBinder(logDir, logFileName, logBinder, true, false);
 
    // Get log into the binder so we can feed it to the template.
    m_binder.putLocal("transactionLog", logDir + logFileName);
    m_binder.addResultSet("PCM_RESULTS", transactionLog);
  }
 
  public void getTransactionResults() throws ServiceException, DataException
  {
    DataBinder transactionResults = new DataBinder();
    String resultsPath = m_binder.getAllowMissing("transactionLog");
    if ((resultsPath != null) && (resultsPath.length() != 0) && PcmCommonHandler.isPcmLogFile(resultsPath, "transactionLog_"))
    {
      transactionResults =  ResourceUtils.readDataBinderFromPath(resultsPath);
      m_binder.merge(transactionResults);
    }
    m_binder.putLocal("pcmResultsPageTitle", "wwChargeTransactionsErrorResults");
    m_binder.putLocal("pcmResultsBreadCrumb", "wwErrorChargeTransactions");
 
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
