package evvotia;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;
import norrano.RmaEncryption;

public class PcmIrmtHandler extends ServiceHandler
{
  public void saveIrmtConfig()
    throws ServiceException, DataException
  {
    String type = m_currentAction.getParamAt(0);

    String type2einfile = m_binder.getLocal("wizardFile");

    String irmtDistrictId = m_binder.getLocal("districtID");

    String tooltype = m_binder.getLocal("irmtType");

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtDistrictRes = (DataResultSet)activeBinder.getResultSet("IrmtDistricts");

    FieldInfo fi = new FieldInfo();
    irmtDistrictRes.getFieldInfo("dDistrictID", fi);
    Vector row = irmtDistrictRes.findRow(fi.m_index, irmtDistrictId);

    if (row == null) {
      throw new ServiceException(LocaleResources.getString("csPcmDistrictIDNotExist", null, irmtDistrictId));
    }

    boolean updateOK = false;
    if (type.equals("metadata"))
    {
      String irmtMapping = getSavedIrmtMappingString(type2einfile, tooltype);

      irmtDistrictRes.getFieldInfo("irmt" + tooltype + "Mapping", fi);
      String oldMappingValue = (String)row.elementAt(fi.m_index);
      if (!oldMappingValue.equals(irmtMapping)) {
        row.setElementAt(irmtMapping, fi.m_index);
        updateOK = true;
      }
    }

    if (updateOK)
    {
      EvvoTiaHandler.savePcmData(activeBinder, "evvotia/OffSite/", "irmt", false);
      SharedObjects.putTable("IrmtDistricts", irmtDistrictRes);
    }
  }

  public void saveIrmtEnvironmentConfig()
    throws ServiceException, DataException
  {
    String activePath = PcmCommonHandler.getPcmIrmtDir();
    String targetName = "irmt";

    DataResultSet metaRes = SharedObjects.getTable("IrmtAdminConfigMetaDefinition");
    ResultSet metaRes2 = SharedObjects.getTable("IrmtAdminMetaConfigMetaDefinition");
    metaRes.merge("dName", metaRes2, false);

    DataResultSet drset = getSavedIrmtValues("IrmtEnvironment", metaRes);

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData(activePath, targetName, true);

    activeBinder.addResultSet("IrmtEnvironment", drset);

    EvvoTiaHandler.savePcmData(activeBinder, activePath, targetName, true);

    writeIrmtEnvValuesToSharedObjs(drset);
  }

  public static void writeIrmtEnvValuesToSharedObjs(DataResultSet irmtEnvironment)
  {
    if ((irmtEnvironment == null) || (irmtEnvironment.getNumRows() <= 0)) {
      return;
    }
    irmtEnvironment.first();
    String dCustBoxNumberField = irmtEnvironment.getStringValueByName("dCustBoxNumber");

    if ((null != dCustBoxNumberField) && (dCustBoxNumberField.length() > 0)) {
      SharedObjects.putEnvironmentValue("IrmtEnvironment_dCustBoxNumber_field", dCustBoxNumberField);
    }

    String dAutoSetTransferNew = irmtEnvironment.getStringValueByName("dAutoSetTransferNew");
    SharedObjects.putEnvironmentValue("AutoSetTransferNew", dAutoSetTransferNew);

    String dAutoSetPendingReturn = irmtEnvironment.getStringValueByName("dAutoSetPendingReturn");
    SharedObjects.putEnvironmentValue("AutoSetPendingReturn", dAutoSetPendingReturn);

    String dEnableIrmtWorkflow = irmtEnvironment.getStringValueByName("dEnableIrmtWorkflow");
    SharedObjects.putEnvironmentValue("EnableIrmtWorkflow", dEnableIrmtWorkflow);
  }

  public void saveIrmtMetadataConfig()
    throws ServiceException, DataException
  {
    String pcmWizardSubdir = PcmCommonHandler.getPcmWizardDir();

    String filename = m_binder.getLocal("wizardFile");
    checkWizardFileName(filename);

    String irmtMapping = m_binder.getLocal("irmtMapping");

    String irmtType = m_binder.getLocal("irmtType");

    DataResultSet drset = getIrmtMappingResultSet(irmtMapping, irmtType);

    ResultSetUtils.sortResultSet(drset, new String[] { "attributeID" });

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData(pcmWizardSubdir, filename, true);

    activeBinder.addResultSet("irmt" + irmtType + "Mapping", drset);

    EvvoTiaHandler.savePcmData(activeBinder, pcmWizardSubdir, filename, true);
  }

  private MutableResultSet loadSavedIrmtResultSet(String type2einfile, String tooltype)
    throws ServiceException, DataException
  {
    String pcmWizardSubdir = PcmCommonHandler.getPcmWizardDir();
    checkWizardFileName(type2einfile);

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData(pcmWizardSubdir, type2einfile, true);

    MutableResultSet mrset = null;
    if (tooltype.equals("environment"))
    {
      mrset = (MutableResultSet)activeBinder.getResultSet("IrmtEnvironment");
    }
    else
      mrset = (MutableResultSet)activeBinder.getResultSet("irmt" + tooltype + "Mapping");

    if (mrset == null)
    {
      mrset = new DataResultSet();
    }

    return mrset;
  }

  private static void checkWizardFileName(String name)
    throws ServiceException
  {
    if (name == null)
    {
      return;
    }
    if ((name.indexOf('/') >= 0) || (name.indexOf('\\') >= 0) || (name.indexOf('\u0000') >= 0)
      || (name.equals(".")) || (name.equals("..")))
    {
      throw new ServiceException("Invalid wizard file name: " + name);
    }
  }

  public void loadSavedIrmtDataIntoWizardFile()
    throws Exception, ServiceException
  {
    String activeNum = m_binder.getLocal("position");
    if (!activeNum.equals("0"))
    {
      return;
    }

    String irmtDistrictId = m_binder.getLocal("districtID");

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtDistrictsRes = (DataResultSet)activeBinder.getResultSet("IrmtDistricts");

    if (irmtDistrictsRes == null)
    {
      irmtDistrictsRes = SharedObjects.getTable("IrmtDistricts");
      activeBinder.addResultSet("IrmtDistricts", irmtDistrictsRes);
      EvvoTiaHandler.savePcmData(activeBinder, "evvotia/OffSite/", "irmt", false);
    }

    FieldInfo fi = new FieldInfo();
    irmtDistrictsRes.getFieldInfo("dDistrictID", fi);

    Vector row = irmtDistrictsRes.findRow(fi.m_index, irmtDistrictId);
    if (row != null)
    {
      String savedType = m_binder.getLocal("irmtType");
      if (savedType == null)
      {
        savedType = "";
      }

      String irmtMapping = irmtDistrictsRes.getStringValueByName("irmtBOXMapping");
      m_binder.putLocal("irmtMapping", irmtMapping);
      m_binder.putLocal("irmtType", "BOX");
      saveIrmtMetadataConfig();

      DataResultSet irmtFileTypesRes = SharedObjects.getTable("IrmtFileTypes");

      irmtFileTypesRes.first();
      while (irmtFileTypesRes.isRowPresent())
      {
        String irmtType = ResultSetUtils.getValue(irmtFileTypesRes, "dFileTypeID");
        irmtMapping = irmtDistrictsRes.getStringValueByName("irmt" + irmtType + "Mapping");
        m_binder.putLocal("irmtMapping", irmtMapping);
        m_binder.putLocal("irmtType", irmtType);
        saveIrmtMetadataConfig();
        irmtFileTypesRes.next();
      }

      m_binder.putLocal("irmtType", savedType);
    }
  }

  public void loadSavedIrmtEnvironment()
    throws ServiceException, DataException
  {
    String resultsetName = m_currentAction.getParamAt(0);
    loadSavedIrmtEnvironmentEx(resultsetName);
  }

  public void loadSavedIrmtEnvironmentEx(String resultsetName)
    throws ServiceException, DataException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet rset = (DataResultSet)activeBinder.getResultSet(resultsetName);

    if (rset == null)
    {
      rset = new DataResultSet();
    }

    int valueIndex = rset.getFieldInfoIndex("dIrmtFtpPd");

    if (valueIndex >= 0)
    {
      String ftpPd = ResultSetUtils.getValue(rset, "dIrmtFtpPd");

      RmaEncryption rcrypt = new RmaEncryption();
      rcrypt.init(ftpPd);
      ftpPd = rcrypt.decrypt();

      rset.setCurrentValue(valueIndex, ftpPd);
    }

    m_binder.addResultSet(resultsetName, rset);
  }

  public void loadSavedIrmtMetadataConfig()
    throws ServiceException, DataException
  {
    String type2einfile = m_binder.getLocal("wizardFile");

    String irmtType = m_binder.get("irmtType");

    String irmtResultSet = "Irmt" + irmtType + "Attributes";

    MutableResultSet irmtttrmRes = new DataResultSet();

    if (irmtType.equals("BOX"))
    {
      DataResultSet irmattrRes = SharedObjects.getTable(irmtResultSet);

      irmtttrmRes.copy(irmattrRes);
    }
    else
    {
      DataResultSet irmaattrRes = SharedObjects.getTable("IrmtFolderAttributes");

      irmtttrmRes.copy(irmaattrRes);
      MutableResultSet irmattrRes = SharedObjects.getTable(irmtResultSet);
      irmtttrmRes.merge("dName", irmattrRes, false);
    }

    MutableResultSet savedMapping = loadSavedIrmtResultSet(type2einfile, irmtType);

    if ((savedMapping != null) && (!savedMapping.isEmpty()))
    {
      int attributeIndex = savedMapping.getFieldInfoIndex("attributeID");

      int defaultIndex = irmtttrmRes.getFieldInfoIndex("dDefaultValue");

      irmtttrmRes.first();
      String dName = null;
      String attributeID = null;
      String field = null;

      while (irmtttrmRes.isRowPresent())
      {
        dName = irmtttrmRes.getStringValueByName("dName");

        Vector row = savedMapping.findRow(attributeIndex, dName);

        if (row != null)
        {
          attributeID = savedMapping.getStringValueByName("attributeID");
          field = savedMapping.getStringValueByName("field");
          m_binder.putLocal(attributeID, field);
        }
        else {
          m_binder.putLocal(dName, "");
          irmtttrmRes.setCurrentValue(defaultIndex, "");
        }
        irmtttrmRes.next();
      }
    }
    m_binder.addResultSet("IRMTMapping", irmtttrmRes);
  }

  public DataResultSet getSavedIrmtValues(String strResultSet, DataResultSet metaRset)
    throws DataException, ServiceException
  {
    DataResultSet rset = new DataResultSet();

    if ((metaRset != null) && (metaRset.first()))
    {
      int count = metaRset.getNumRows();
      String[] fields = new String[count];
      Vector fieldValues = new Vector();
      String fieldName = null; String fieldtype = null; String value = null;
      for (int i = 0; i < count; ++i)
      {
        fieldName = (String)metaRset.getCurrentRowProps().get("dName");
        fieldtype = (String)metaRset.getCurrentRowProps().get("dType");
        if ((fieldName != null) && (!fieldName.equals("")))
        {
          fields[i] = fieldName;

          value = m_binder.getActiveAllowMissing(fieldName);
          if (value != null)
          {
            if ((fieldtype != null) && (fieldtype.trim().equalsIgnoreCase("date")))
            {
              Date tempDate = null;
              tempDate = LocaleResources.parseDate(value, m_service);
              value = LocaleUtils.formatODBC(tempDate);
              fieldValues.addElement(value);
            } else if ((fieldtype != null) && (fieldtype.trim().equalsIgnoreCase("checkbox")))
            {
              if (StringUtils.convertToBool(value, false))
              {
                value = "1";
              }
              else
              {
                value = "0";
              }

              fieldValues.addElement(value);
            }
            else
            {
              fieldValues.addElement(value);
            }
          }
          else
          {
            fieldValues.addElement("");
          }
        }
        metaRset.next();
      }
      rset = new DataResultSet(fields);
      rset.addRow(fieldValues);
    }
    return rset;
  }

  // Serializes the saved mapping as "attributeID,field##" pairs.
  private String getSavedIrmtMappingString(String type2einfile, String tooltype)
    throws ServiceException, DataException
  {
    MutableResultSet savedMapping = loadSavedIrmtResultSet(type2einfile, tooltype);
    String irmtMapping = "";
    for (savedMapping.first(); savedMapping.isRowPresent(); savedMapping.next())
    {
      irmtMapping = irmtMapping + savedMapping.getStringValueByName("attributeID") + ",";

      irmtMapping = irmtMapping + savedMapping.getStringValueByName("field") + "##";
    }

    return irmtMapping;
  }

  private DataResultSet getIrmtDistrictMappingValues(String irmtDistrictId, String tooltype)
    throws DataException, ServiceException
  {
    DataResultSet fieldMappings = new DataResultSet();

    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtDistrictRes = (DataResultSet)activeBinder.getResultSet("IrmtDistricts");

    if (irmtDistrictRes == null)
    {
      irmtDistrictRes = SharedObjects.getTable("IrmtDistricts");
    }

    FieldInfo fi = new FieldInfo();
    irmtDistrictRes.getFieldInfo("dDistrictID", fi);

    Vector row = irmtDistrictRes.findRow(fi.m_index, irmtDistrictId);
    if (row != null)
    {
      String irmtMapping = irmtDistrictRes.getStringValueByName("irmt" + tooltype + "Mapping");

      fieldMappings = getIrmtMappingResultSet(irmtMapping, tooltype);
    }
    return fieldMappings;
  }

  private DataResultSet getIrmtMappingResultSet(String irmtMapping, String irmtType)
    throws DataException, ServiceException
  {
    DataResultSet drset = new DataResultSet(new String[] { "attributeID", "field", "type", "length" });

    if (irmtMapping.length() > 0)
    {
      String[] mapping2 = irmtMapping.split("##");

      for (int i = 0; i < mapping2.length; ++i)
      {
        String[] values = mapping2[i].split(",");
        Vector row = new Vector();

        row.add(values[0]);
        row.add(values[1]);

        MutableResultSet irmtattrRM = SharedObjects.getTable("Irmt" + irmtType + "Attributes");
        if (!irmtType.equals("BOX"))
        {
          MutableResultSet irmaattrRM = SharedObjects.getTable("IrmtFolderAttributes");
          irmtattrRM.merge("dName", irmaattrRM, false);
        }

        FieldInfo fi = new FieldInfo();
        irmtattrRM.getFieldInfo("dName", fi);
        Vector rowIrmt = irmtattrRM.findRow(fi.m_index, values[0]);
        String value;
        if (rowIrmt != null)
        {
          irmtattrRM.getFieldInfo("dIrmtType", fi);
          value = (String)rowIrmt.elementAt(fi.m_index);
          row.add(value);

          irmtattrRM.getFieldInfo("dIrmtLength", fi);
          value = (String)rowIrmt.elementAt(fi.m_index);
          row.add(value);

          drset.addRow(row);
        }
      }
    }
    return drset;
  }

  private String getIrmtMappedFieldValue(DataResultSet drset, DataResultSet fieldMappings, String irmtFieldName, String objectType)
    throws ServiceException
  {
    String urmFieldName;
    String fieldType;
    String value = "";

    if (irmtFieldName.equals("dCustBoxNumber"))
    {
      if (!objectType.equalsIgnoreCase("box"))
      {
        FieldInfo fi = new FieldInfo();
        fieldMappings.getFieldInfo("attributeID", fi);
        Vector row = fieldMappings.findRow(fi.m_index, irmtFieldName);
        if (row != null)
        {
          urmFieldName = fieldMappings.getStringValueByName("field");
          value = ResultSetUtils.getValue(drset, urmFieldName);
        }
      }
      else
      {
        urmFieldName = getIrmtEnviromentValue("dCustBoxNumber");

        value = ResultSetUtils.getValue(drset, urmFieldName);

        if (value.length() > 11)
        {
          value = value.substring(0, 11);
        }
      }
    }
    else if ((irmtFieldName.equals("dSkpBoxNumber")) || (irmtFieldName.equals("dSkpFolderNumber")))
    {
      value = ResultSetUtils.getValue(drset, "xdIrmtSkpNumber");

      // Non-box numbers carry the folder part in their last five characters.
      if ((!objectType.equalsIgnoreCase("box")) && (value != null) && (value.length() > 0))
      {
        if (irmtFieldName.equals("dSkpBoxNumber"))
        {
          value = value.substring(0, value.length() - 5);
        }
        else
        {
          value = value.substring(value.length() - 5);
        }
      }
    }
    else
    {
      FieldInfo fi = new FieldInfo();
      fieldMappings.getFieldInfo("attributeID", fi);
      Vector row = fieldMappings.findRow(fi.m_index, irmtFieldName);
      if (row != null)
      {
        urmFieldName = fieldMappings.getStringValueByName("field");
        fieldType = fieldMappings.getStringValueByName("type");
        String fieldLength = fieldMappings.getStringValueByName("length");

        FieldInfo fiRM = new FieldInfo();
        drset.getFieldInfo(urmFieldName, fiRM);
        int rmFieldType = fiRM.m_type;
        if (rmFieldType == 5)
        {
          Date dateValue = ResultSetUtils.getDateValue(drset, urmFieldName);
          if (dateValue == null)
          {
            value = "";
          }
          else {
            value = LocaleResources.localizeDate(dateValue, m_service);
          }
        }
        else
        {
          value = ResultSetUtils.getValue(drset, urmFieldName);
          if (value == null)
          {
            value = "";
          }
        }

        if (fieldType.equals("Number"))
        {
          value = Long.toString(NumberUtils.parseLong(value, 0L));
        }
        else if (fieldType.equals("Date"))
        {
          try {
            Date dateValue = LocaleResources.parseDate(value, m_service);
            if (dateValue == null)
            {
              value = "";
            }
            else
            {
              SimpleDateFormat frmt = new SimpleDateFormat("MMddyyyy");
              value = frmt.format(dateValue);
            }
          }
          catch (ServiceException e)
          {
            value = "";
          }
        }
        else if (value.length() > Integer.parseInt(fieldLength))
        {
          value = value.substring(0, Integer.parseInt(fieldLength));
        }
      }
    }

    return value;
  }

  private String getIrmtServiceLastProcessedDate(String transferType)
    throws ServiceException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtRS = (DataResultSet)activeBinder.getResultSet("IrmtBatchServices");

    String lastProcessedDate = "";

    FieldInfo fi = new FieldInfo();
    irmtRS.getFieldInfo("dService", fi);
    Vector row = irmtRS.findRow(fi.m_index, transferType);
    if (row != null)
    {
      irmtRS.getFieldInfo("dLastProcessedDate", fi);
      lastProcessedDate = (String)row.elementAt(fi.m_index);
    }
    return lastProcessedDate;
  }

  public static String getIrmtEnviromentValue(String fieldName)
    throws ServiceException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet drset = (DataResultSet)activeBinder.getResultSet("IrmtEnvironment");

    String value = "";
    if ((drset != null) && (drset.isRowPresent()))
    {
      value = ResultSetUtils.getValue(drset, fieldName);
    }
    return value;
  }

  private void updateIrmtLastProcessedDate(String transferType, String processedDate)
    throws ServiceException
  {
    DataBinder activeBinder = EvvoTiaHandler.loadPcmData("evvotia/OffSite/", "irmt", false);

    DataResultSet irmtRS = (DataResultSet)activeBinder.getResultSet("IrmtBatchServices");

    FieldInfo fi = new FieldInfo();
    irmtRS.getFieldInfo("dService", fi);
    Vector row = irmtRS.findRow(fi.m_index, transferType);
    if (row != null)
    {
      irmtRS.getFieldInfo("dLastProcessedDate", fi);
      row.setElementAt(processedDate, fi.m_index);
      EvvoTiaHandler.savePcmData(activeBinder, "evvotia/OffSite/", "irmt", false);
    }
  }
}
