/*
 * Runs Chargebacks work at server filter hooks, choosing the branch from the hook name cached on
 * the context as "filterParameter". At startup it loads the Chargebacks environment, migrates the
 * InvoiceID counter and loads charge lists when schema objects are created. During services it
 * records automatic charge transactions by setting dChargeAction and dTransactionDesc in the
 * binder and running ADD_AUTO_CHARGE_TRANSACTION_SUB. For "CbcInvoices" reports it writes sample
 * XML, builds a field-to-caption map or streams real invoice data, handing results back through
 * the context's cached objects "exportFile", "translateMap" and "wroteData". Each call is timed
 * between startTrace and endTrace and always returns 0.
 */
package evvotia;

import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import norrano.NorraNoTables;

import beltenia.RPUtils;
import beltenia.RPXmlWriter;

import garroria.GarroRiaInstallFilter;

public class ChargeBacksFilters implements FilterImplementor
{
  /**
   * Written as the ComponentUpdate config value by insertCounters, and used there as the default
   * when reading it.
   */
  String m_strInstallVersion = "11.1.2.0.0 03/10/2008";

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    /* get filter parameter info and construct trace section */
    String param = null;
    // When the hook name is absent or not a String, no branch runs and the filter returns 0
    // untraced.
    Object paramObj = cxt.getCachedObject("filterParameter");
    param = null;
    if ((paramObj != null) && (paramObj instanceof String))
    {
      param = (String)paramObj;

      /* Start the trace timer for this filter call. */
      long lStartTime = System.currentTimeMillis();
      GarroRiaInstallFilter.startTrace(param, this.getClass(), "doFilter()");
      try
      {
        /* Get the service object if there is one. When the filter is
         * called from the loader, there is no service and the loader
         * supplies the workspace. */
        Service service = null;
        IdcExtendedLoader loader = null;
        // The context type decides where the loader and workspace come from: a loader context
        // supplies its own workspace when ws is null, while a service context gets a newly created
        // IdcExtendedLoader and keeps the workspace it was given.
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
          service = (Service)cxt;
          loader = (IdcExtendedLoader)ComponentClassFactory.
            createClassInstance("IdcExtendedLoader",
                                "zendatra.server.IdcExtendedLoader",
                                "!csCustomInitializerConstructionError");
        }

        // Load Chargebacks specific environment data
        if (param.equals("extraAfterServicesLoadInit"))
        {
          NorraNoTables.loadToSharedObjectsEnvironment(
            "custom_environment.hda", "CBC_ENVIRONMENT",
            "CbcAdminEnvironmentMetaDefinition", "chargebacks/config"
          );
        }

        // Add Chargebacks related counters
        else if (param.equals("extraBeforeCacheLoadInit"))
        {
          // Runs the counter migration before caches load, using the loader chosen above for the
          // database config values.
          insertCounters(loader, ws, binder, cxt);
        }

        // Insert the "reservation" charge transaction
        else if (param.equals("reservationCheckout"))
        {
          // Both locals are set before the sub-service runs so they are in the binder it executes
          // against; the description is localized for the calling service.
          binder.putLocal("dChargeAction", "Reservation");
          binder.putLocal("dTransactionDesc",
            LocaleResources.getString("wwAutoDescReservation", service));
          service.executeService("ADD_AUTO_CHARGE_TRANSACTION_SUB");
        }

        // Insert the "creation" charge transaction
        else if (param.equals("createExternalItem"))
        {
          String dSource = binder.getLocal("dSource");
          // Only items whose dSource is "Physical" get a Creation charge; other sources add
          // nothing.
          if (dSource.equals("Physical"))
          {
            binder.putLocal("dChargeAction", "Creation");
            binder.putLocal("dTransactionDesc",
              LocaleResources.getString("wwAutoDescCreation", service));
            service.executeService("ADD_AUTO_CHARGE_TRANSACTION_SUB");
          }
        }

        // Insert the "destruction" charge transaction
        else if (param.equals("rmaDispositionRecordsProcessing"))
        {
          // The disposition details come from a separate binder cached on the service, but the
          // charge locals are written into the current binder.
          DataBinder binderDispData =
            (DataBinder)service.getCachedObject("vitalOrDispositionData");
          String dispAction = binderDispData.getLocal("dDispAction");
          String dSource = binderDispData.getLocal("dSource");

          // A missing dSource skips the charge without reading the other disposition values.
          if (dSource != null)
          {
            boolean isDestroy = StringUtils.convertToBool(
              binderDispData.getLocal("isDestroy"), false);

            // All three must hold, so a physical item under another disposition action, or one not
            // flagged isDestroy, is not charged.
            if (dSource.equals("Physical") && dispAction.equals("wwRmaDestroy") && isDestroy)
            {
              binder.putLocal("dChargeAction", "Destruction");
              binder.putLocal("dTransactionDesc",
                LocaleResources.getString("wwAutoDescDestruction", service));
              service.executeService("ADD_AUTO_CHARGE_TRANSACTION_SUB");
            }
          }
        }

        // Export sample invoice XML data
        else if (param.equals("rpExportXmlData"))
        {
          // The report publisher caches the report type; only "CbcInvoices" is handled here and
          // other report types pass through untouched.
          String reportType = (String)cxt.getCachedObject("rpReportType");
          if (reportType.equals("CbcInvoices"))
          {
            exportInvoiceXmlData(binder, cxt);
          }
        }

        // Translate Language data file for invoices
        else if (param.equals("rpTranslateLanguageFile"))
        {
          String reportType = (String)cxt.getCachedObject("rpReportType");
          if (reportType.equals("CbcInvoices"))
          {
            translateInvoiceLanguageFile(binder, cxt);
          }
        }

        // Get Report XML data file for invoices
        else if (param.equals("rpGetReportDataFile"))
        {
          String reportType = (String)cxt.getCachedObject("rpReportType");
          if (reportType.equals("CbcInvoices"))
          {
            getInvoiceDataFile(binder, service);
            // Marks the context once invoice rows have been written into the shared writer.
            cxt.setCachedObject("wroteData", "1");
          }
        }

        // Load the charge lists when schema objects are created
        else if (param.equals("createSchemaObjects"))
        {
          // Without a workspace the three charge lists are not loaded.
          if (ws != null)
          {
            ChargeBacksHandler.loadChargePaymentTypesList(ws, binder);
            ChargeBacksHandler.loadChargeBillersList(ws, binder);
            ChargeBacksHandler.loadChargeTypesList(ws, binder);
          }
        }
      }
      finally
      {
        GarroRiaInstallFilter.endTrace(param, this.getClass(), "doFilter()", lStartTime);
      }
    }

    /* constant return status */
    return 0;
  }

  // Add the ChargeBacks counters
  protected int insertCounters(IdcExtendedLoader loader, Workspace ws,
    DataBinder binder, ExecutionContext cxt)
  {
    // Performs a two-stage migration driven by the ComponentInstall and ComponentUpdate config
    // values: stage one inserts the InvoiceID row into RmaCounters when the install lookup yields
    // null, and stage two moves the counter from Counters when the update marker is null or "3".
    // On a first install pcmUpdate becomes "2", so stage two is skipped in that same call.
    String compName = "ChargeBacks";

    // If provided binder is null, create a new binder for utility purposes
    if (binder == null)
    {
      binder = new DataBinder();
    }

    try
    {
      // Check to see if the component is installed
      String pcmInstall = loader.getDBConfigValue("ComponentInstall", compName, "");

      // Get current component version value
      String pcmUpdate = loader.getDBConfigValue("ComponentUpdate", compName, m_strInstallVersion);

      // Retry the install lookup with a different default
      if (pcmInstall == null)
      {
        pcmInstall = loader.getDBConfigValue("ComponentInstall", compName, "0");
      }

      // Execute the first position of the update process (install SQL)
      if (pcmInstall == null)
      {
        // Insert the component SQL
        String insertSQL = "INSERT INTO RmaCounters (dCounterName, dNextIndex) values ('InvoiceID', 1)";
        // Starts the InvoiceID counter at 1 in RmaCounters.
        ws.executeSQL(insertSQL);

        // Insert the component values into the database
        loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, "3");

        // Mark the component as installed
        loader.setDBConfigValue("ComponentInstall", compName, "0", "0");

        // Execute the next position of the update process (upgrade SQL)
        pcmUpdate = "2";
      }

      // Execute the second position of the update process (version-based SQL)
      if ((pcmUpdate == null) || pcmUpdate.equals("3"))
      {
        // Move the InvoiceID counter out of the legacy Counters table
        String counter = "1";
        // The legacy value is carried over when present; otherwise counter stays "1". For example,
        // a legacy dNextIndex of 57 ends up as 57 in RmaCounters, and the legacy row is deleted.
        String query = "SELECT * FROM Counters WHERE dCounterName = 'InvoiceID'";
        ResultSet rset = ws.createResultSetSQL(query);
        if (rset.isRowPresent())
        {
          counter = ResultSetUtils.getValue(rset, "dNextIndex");
          query = "DELETE FROM Counters WHERE dCounterName = 'InvoiceID'";
          ws.executeSQL(query);
        }

        // Verify that the ChargeBacks counters record exists
        query = "SELECT * FROM RmaCounters WHERE dCounterName = 'InvoiceID'";
        rset = ws.createResultSetSQL(query);
        // Choosing UPDATE or INSERT keeps a single InvoiceID row in RmaCounters.
        if (rset.isRowPresent())
        {
          // Update the next index value
          query = "UPDATE RmaCounters SET dNextIndex = " + counter +
            " WHERE dCounterName = 'InvoiceID'";
        }
        else
        {
          // Insert next index into the RmaCounters table
          query = "INSERT INTO RmaCounters (dCounterName, dNextIndex) values ('InvoiceID'," +
            counter + ")";
        }
        ws.executeSQL(query);

        // Update the version value
        pcmUpdate = "4";
        // Recording "4" means later calls read a marker that is neither null nor "3", so the move
        // runs only once.
        loader.setDBConfigValue("ComponentUpdate", compName, m_strInstallVersion, pcmUpdate);
      }
    }
    catch (Exception e)
    {
      // Failures are logged and swallowed, so startup continues and the method still returns 0.
      e.printStackTrace();
      SystemUtils.err(e, LocaleUtils.encodeMessage("csUnableToExecuteFilter", compName));
    }

    // Return the filter entry code
    return 0;
  }

  /* Populate the XML file with sample data. */
  public void exportInvoiceXmlData(DataBinder binder, ExecutionContext cxt)
    throws ServiceException
  {
    // Create a new XML file object
    String filePath = RPUtils.getTemporaryFile(binder, "xml");
    // Writes three sample invoices under a CbcInvoices root, each holding the invoice, biller and
    // payment-type fields followed by one Transaction element, into a temporary file whose path is
    // cached as "exportFile".
    RPXmlWriter xmlWriter = null;

    try
    {
      // Open/init the XML writer
      xmlWriter = new RPXmlWriter();
      xmlWriter.init(filePath);

      xmlWriter.writeStartTag("CbcInvoices");
      // The loop index becomes the suffix in each dummy value, so the three invoices can be told
      // apart.
      for (int i = 1; i <= 3; i++)
      {
        xmlWriter.writeStartTag("Invoice");

        // Add the invoice data to the XML file
        writeMetadataSet(xmlWriter, "ChargeInvoiceMetaDefinition", i);

        // Add the biller and payment type data to the XML file
        writeMetadataSet(xmlWriter, "ChargeBillerMetaDefinition", i);
        writeMetadataSet(xmlWriter, "ChargePaymentTypeMetaDefinition", i);

        xmlWriter.writeStartTag("Transaction");

        // Add the transaction data to the XML file
        writeMetadataSet(xmlWriter, "ChargeTransactionMetaDefinition", i);

        xmlWriter.writeEndTag("Transaction");
        xmlWriter.writeEndTag("Invoice");
      }
      xmlWriter.writeEndTag("CbcInvoices");
    }
    catch (IOException e)
    {
      // Wrap the IO error
      throw new ServiceException(e);
    }
    finally
    {
      // Close the output file
      RPUtils.closeObject(xmlWriter);
    }

    // Update the report generation status
    cxt.setCachedObject("exportFile", filePath);
  }


  // Generate dummy metadata XML output
  protected void writeMetadataSet(RPXmlWriter xmlWriter, String metaSetName, int index)
    throws IOException
  {
    // Each row of the named shared table yields one tag named by its dName, with the value name
    // plus index: dInvoiceID at index 2 writes "dInvoiceID(2)". Currency fields get "100" so
    // amount formatting has a number to work on.
    DataResultSet drset = SharedObjects.getTable(metaSetName);

    // Add the metadata fields to the XML file
    drset.first();
    while (drset.isRowPresent())
    {
      String fieldName = ResultSetUtils.getValue(drset, "dName");
      String fieldValue = fieldName + "(" + index + ")";

      // Load dummy data for currency types
      if (fieldName.equals("dInvoiceAmount") ||
          fieldName.equals("dAmountPaid") ||
          fieldName.equals("dChargeAmount"))
      {
        fieldValue = "100";
      }

      // Output the field parameters
      xmlWriter.writeTag(fieldName, fieldValue);

      drset.next();
    }
  }

  // Get the map of metadata fields to prompts
  public void translateInvoiceLanguageFile(DataBinder binder, ExecutionContext cxt)
    throws ServiceException, DataException
  {
    // Create the map to use with language processing
    Properties translateMap = new Properties();

    // Load the invoice metadata set
    DataResultSet metadataSet = SharedObjects.getTable("ChargeInvoiceMetaDefinition");

    // Load the biller and payment type data
    ResultSet tempMetadataSet = SharedObjects.getTable("ChargeBillerMetaDefinition");
    // Merging on dName folds the biller, payment-type and transaction definitions into
    // metadataSet, so one pass covers all four sets.
    metadataSet.merge("dName", tempMetadataSet, false);
    tempMetadataSet = SharedObjects.getTable("ChargePaymentTypeMetaDefinition");
    metadataSet.merge("dName", tempMetadataSet, false);

    // Load the transaction data
    tempMetadataSet = SharedObjects.getTable("ChargeTransactionMetaDefinition");
    metadataSet.merge("dName", tempMetadataSet, false);

    metadataSet.first();
    while (metadataSet.isRowPresent())
    {
      // Captions are localization keys resolved through the context, and map keys are lower-cased:
      // dInvoiceAmount becomes "dinvoiceamount".
      String fieldName = ResultSetUtils.getValue(metadataSet, "dName");
      String fieldCaption = LocaleResources.getString(
        ResultSetUtils.getValue(metadataSet, "dCaption"), cxt);

      // Add the field name and caption to the language map
      translateMap.put(fieldName.toLowerCase(), fieldCaption);

      metadataSet.next();
    }

    // Add a few additional fields not covered by the metadata sets
    translateMap.put("dtotal", LocaleResources.getString("wwTotal", cxt));
    // These keys cover invoice fields that have no metadata definition row.
    translateMap.put("dinvoicetotal", LocaleResources.getString("wwInvoiceTotal", cxt));
    translateMap.put("daddress", LocaleResources.getString("wwAddress", cxt));

    // Report the mapping for invoice metadata values to prompts
    cxt.setCachedObject("translateMap", translateMap);
  }

 // Get the XML data file for the report
  public void getInvoiceDataFile(DataBinder binder, Service service)
    throws ServiceException, DataException
  {
    // Get the shared XmlWriter object from service
    RPXmlWriter xmlWriter = (RPXmlWriter)service.getCachedObject("xmlWriter");

    try
    {
      // Get the result set that has the data
      DataResultSet drset = (DataResultSet)binder.getResultSet("ReportData");

      // Date values in the report rows are parsed with the result set's own format and rewritten
      // with the binder's m_blDateFormat.
      IdcDateFormat rsetDateFormat = drset.getDateFormat();
      // invoiceID holds the current invoice group; rows must arrive ordered by dInvoiceID, because
      // every change of value starts a new Invoice element. IDs A, A, B give Invoice A with two
      // Transactions, then Invoice B with one.
      String invoiceID = null;
      String invoiceIDNew = null;

      // Load the invoice and transaction metadata sets
      DataResultSet invoiceMetadataSet = SharedObjects.getTable("ChargeInvoiceMetaDefinition");
      DataResultSet transactionMetadataSet = SharedObjects.getTable("ChargeTransactionMetaDefinition");

      // Add the biller data to the invoice metadata
      ResultSet tempMetadataSet = SharedObjects.getTable("ChargeBillerMetaDefinition");
      // Biller fields are written once per invoice, alongside the invoice fields.
      invoiceMetadataSet.merge("dName", tempMetadataSet, false);
      tempMetadataSet = SharedObjects.getTable("ChargePaymentTypeMetaDefinition");
      invoiceMetadataSet.merge("dName", tempMetadataSet, false);

      // Fix up the charge amounts in the report data
      ChargeBacksHandler.fixUpChargeAmount("ReportData", "dChargeAmount", binder, service);

      // Open the first invoice element
      xmlWriter.writeStartTag("Invoice");

      // Loop through the report data set
      drset.first();
      // The first Invoice element is opened before the loop, so with no rows an empty Invoice
      // element is still written.
      while (drset.isRowPresent())
      {
        invoiceIDNew = ResultSetUtils.getValue(drset, "dInvoiceID");
        if ((invoiceID == null) || (!invoiceID.equals(invoiceIDNew)))
        {
          // The first group reuses the Invoice element opened before the loop; later groups close
          // the previous one and open a new one.
          if (invoiceID != null)
          {
            xmlWriter.writeEndTag("Invoice");
            xmlWriter.writeStartTag("Invoice");
          }

          // Add the invoice metadata fields to the XML file
          invoiceMetadataSet.first();
          while (invoiceMetadataSet.isRowPresent())
          {
            String fieldName = ResultSetUtils.getValue(invoiceMetadataSet, "dName");
            String fieldType = ResultSetUtils.getValue(invoiceMetadataSet, "dType");

            // Definition rows without a dName are skipped.
            if (fieldName != null)
            {
              String fieldValue = ResultSetUtils.getValue(drset, fieldName);

              // Apply report formatting code
              if (fieldType.equals("Date") && fieldValue.length() > 0)
              {
                try
                {
                  // A date that fails to parse or format aborts the whole report as a
                  // ServiceException.
                  Date date = rsetDateFormat.parseDate(fieldValue, null, null);
                  fieldValue = binder.m_blDateFormat.format(date, null);
                }
                catch (Exception e)
                {
                  throw new ServiceException(e);
                }
              }

              // Output the field using a name and a value
              xmlWriter.writeTag(fieldName, fieldValue);
            }

            invoiceMetadataSet.next();
          }

          // Update the current invoice ID value
          invoiceID = invoiceIDNew;
        }
        // Each report row yields exactly one Transaction element under the current invoice.
        xmlWriter.writeStartTag("Transaction");

        // Add the transaction metadata fields to the XML file
        transactionMetadataSet.first();
        while (transactionMetadataSet.isRowPresent())
        {
          String fieldName = ResultSetUtils.getValue(transactionMetadataSet, "dName");
          String fieldType = ResultSetUtils.getValue(transactionMetadataSet, "dType");

          if (fieldName != null)
          {
            String fieldValue = ResultSetUtils.getValue(drset, fieldName);

            // Apply report formatting code
            if (fieldType.equals("Date") && fieldValue.length() > 0)
            {
              try
              {
                Date date = rsetDateFormat.parseDate(fieldValue, null, null);
                fieldValue = binder.m_blDateFormat.format(date, null);
              }
              catch (Exception e)
              {
                throw new ServiceException(e);
              }
            }

            // Output the field using a name and a value
            xmlWriter.writeTag(fieldName, fieldValue);
          }

          transactionMetadataSet.next();
        }

        xmlWriter.writeEndTag("Transaction");

        drset.next();
      }

      // Closes the last open invoice, balancing the start tag written before the loop.
      xmlWriter.writeEndTag("Invoice");
    }
    catch (IOException e)
    {
      // Wrap the IO error
      throw new ServiceException(e);
    }
  }

  static public Object idcVersionInfo(Object input_obj)
 {
    // Returns a fixed release descriptor and ignores its input.
    Object result = "releaseInfo=dev,releaseRevision=$Rev$";

    return result;
 }

}
