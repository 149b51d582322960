package lorladex;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class AdapterOrigHandler extends ServiceHandler
{
    protected static int m_tranType = 4;
    protected ErmHandler m_ermHandler = null;

    // Handler object for common adapter utilities
    protected AdapterCommonHandler m_adapterCommonHandler = null;

    protected void handleBatchCheckinOrEdit(String extSourceName, DataResultSet batchListRS)
            throws DataException, ServiceException
    {
        // Check if the external source use longKeyName for document name
        boolean useLongKeyName = isUseLongKeyName(extSourceName);
        boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
        // Get external key field name
        String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);

        // Check if source and mapped field is part of a managed namespace
        String namespace = AdapterUtils.getNamespace(extSourceName);

        // Create batch error result set with its fields
        DataResultSet batchErrorRS = new DataResultSet(new String[]
            {"idKey", "errorCode", "errorMessage"});
        boolean hasError = false;

        // Get the external source default security value
        DataBinder db = ErmHandler.loadExternalSourceDataBinder(extSourceName);
        String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");

        // The first step is to clone the original
        // local data to reset the local data at the end.
        Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
        // The next step is process the batch
        long numItemsProcessed = 0;
        for(batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
        {
          // Add monitor so that services can do performance monitoring
          HashMap timerHash = new HashMap();
          m_service.setCachedObject("itemBatchTaskTimer", timerHash);
          
          // Use IntervalData to track timing
          IntervalData timerInterval = new IntervalData();
          timerInterval.reset();
          timerInterval.start();

          try
          {
            m_workspace.beginTranEx(m_tranType);
            // Get the properties for this row and set the local data
            Properties props = batchListRS.getCurrentRowProps();
            m_binder.setLocalData(props);
            m_binder.putLocal("dSource", extSourceName);
            // Set the extSourceName default security group name to local data so
            // that code that is not using ErmHandler will still have the value.
            if(defaultSecurityGroupName != null)
              m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
            String itemStatus = "new";
            String externalNamespaceSourceName = null;

            if (namespace != null)
            {
              // If a namespace is set on this source name, then
              //            we need to retrieve the external source name associated with the document
              //            using the value from the mapped key field, since the item may be
              //            stored under a different source.
              String keyValue = m_adapterCommonHandler.getHashedKeyValue(extSourceName, useLongKeyName, true);
              // When using long key names, the hashed key value becomes the doc name.
              if (useLongKeyName)
                m_binder.putLocal("dDocName", keyValue);

              externalNamespaceSourceName = m_adapterCommonHandler.lookupExternalNamespaceSourceName(namespace, keyValue, false);
              if (externalNamespaceSourceName != null)
              {
                if (externalNamespaceSourceName.equals(extSourceName))
                {
                  // If the external source name is the same as the source being processed, then
                  //            it is a usual edit, but the document must be retrieved with the mapped key field.
                  convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName, extKeyName);
                  itemStatus = "edit";
                }
                else
                {
                  // This is a move since the doc name is fixed, but not the external source.
                  // Convert using the source that currently holds the item.
                  convertExternalMappedKeyToNameAnddID(externalNamespaceSourceName);
                  itemStatus = "move";
                }
              }
              else
              {
                // This is a checkin because there is no existing external source and
                //            document associated with this mapped key value
                itemStatus = "new";
              }
            }

            else
            {
                try
                {
                  // convert the external keys - this should make it an edit
                  convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName, extKeyName);
                  itemStatus = "edit";
                }
                catch(Exception e)
                {
                  // If there was an error converting the external keys,
                  // then it should be a checkin.
                  itemStatus = "new";
                }
            }

            if (itemStatus.equals("new"))
            {
                // This was not found so it should be a checkin
                m_service.executeService("CREATE_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                {
                    String extraMetaData = m_binder.getLocal("dExtraMetaData");
                    if (extraMetaData != null && extraMetaData.length() > 0)
                    {
                        checkinExternalItemXM(extSourceName);
                    }
                }

                // If a namespace is set on this source name then add an entry in the
                //            namespace table that maps the doc name and the external source name.
                if (namespace != null)
                {
                  String dDocName = m_binder.getLocal("dDocName");
                  String dID = m_binder.getLocal("dID");
                  m_adapterCommonHandler.insertItemForNamespace(namespace, dDocName, dID, extSourceName);
                }
            }
            else if (itemStatus.equals("edit"))
            {
                // The conversion was successful, so it is an edit
                m_service.setConditionVar("IsCreate", false);
                m_service.executeService("EDIT_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                {
                    String extraMetaData = m_binder.getLocal("dExtraMetaData");
                    if (extraMetaData != null && extraMetaData.length() > 0)
                    {
                        editExternalItemXM(extSourceName);
                    }
                }
            }
            else if (itemStatus.equals("move"))
            {
                // Set the external source to the old external source
                // so the old item can be deleted.
                m_binder.putLocal("dSource", externalNamespaceSourceName);

                // The item is deleted under the original external source
                //            before it is checked in again under the new one.
                m_service.executeService("DELETE_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                    deleteExternalItemXM(extSourceName);

                // Checkin this item as if it is a new item.
                // Now that the old external source has been deleted, set the external source
                // to the new name.
                m_binder.putLocal("dSource", extSourceName);
                m_service.executeService("CREATE_EXTERNAL_ITEM_BATCH");
                if (hasExtraMetaDataField)
                {
                    String extraMetaData = m_binder.getLocal("dExtraMetaData");
                    if (extraMetaData != null && extraMetaData.length() > 0)
                    {
                        checkinExternalItemXM(extSourceName);
                    }
                }

                // If a namespace is set on this source name, we need to
                //            ensure that the namespace table for doc names and the external source
                //            has been updated.
                if (namespace != null)
                {
                  String dDocName = m_binder.getLocal("dDocName");
                  String dID = m_binder.getLocal("dID");
                  m_adapterCommonHandler.updateItemForNamespace(namespace, dDocName, dID, extSourceName);
                }
            }

            m_workspace.commitTran();
            // Notify the process steps and vitals
            m_adapterCommonHandler.notifyProcessStepsAndVital();
          }

          catch(Exception e)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(m_binder.getLocal(extKeyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(e.getMessage(),
                m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }
          // Stop Timer
          timerInterval.stop();

          // Add numbers to HashMap
          {
            timerHash.put("totalTime", new Long(timerInterval.getInterval()));
          }

          // Call filter after command has been executed
          PluginFilters.filter("itemBatchTaskTimer",m_workspace, m_binder, m_service);

          numItemsProcessed++;
        }

        //Update adapter performance fields
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }

        m_binder.setLocalData(oldLocalData);
        m_binder.putLocal("hasError", hasError ? "true" : "false");
        m_binder.addResultSet("batchErrors", batchErrorRS);
    }

    protected void handleBatchEdit(String extSourceName, DataResultSet batchListRS)
            throws DataException, ServiceException
    {
        // Check if the external source use longKeyName for document name
        boolean useLongKeyName = isUseLongKeyName(extSourceName);
        boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
        // Get external key field name
        String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);


        // Create batch error result set with its fields
        DataResultSet batchErrorRS = new DataResultSet(new String[]{"idKey", "errorCode", "errorMessage"});
        boolean hasError = false;

        // Get the external source default security value
        DataBinder db = ErmHandler.loadExternalSourceDataBinder(extSourceName);
        String defaultSecurityGroupName = db.getLocal("defaultSecurityGroupName");

        // The first step is to clone the original
        // local data to reset the local data at the end.
        Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
        // The next step is process the batch
        long numItemsProcessed = 0;
        for(batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
        {
          try
          {
            m_workspace.beginTranEx(m_tranType);
            // Get the properties for this row and set the local data
            Properties props = batchListRS.getCurrentRowProps();
            m_binder.setLocalData(props);
            m_binder.putLocal("dSource", extSourceName);
            // Set the extSourceName default security group name to local data so
            // that code that is not using ErmHandler will still have the value.
            if(defaultSecurityGroupName != null)
              m_binder.putLocal("defaultSecurityGroupName", defaultSecurityGroupName);
            // convert the external keys - should be an edit.
            convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName,
                                                  extKeyName);
            m_service.executeService("EDIT_EXTERNAL_ITEM_BATCH");
            if (hasExtraMetaDataField)
            {
                String extraMetaData = m_binder.getLocal("dExtraMetaData");
                if (extraMetaData != null && extraMetaData.length() > 0)
                    editExternalItemXM(extSourceName);
            }
            m_workspace.commitTran();
          }

          catch(Exception e)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(m_binder.getLocal(extKeyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(e.getMessage(),
                m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }
            numItemsProcessed++;
        }


        //Update adapter performance fields
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }

        m_binder.setLocalData(oldLocalData);
        m_binder.putLocal("hasError", hasError ? "true" : "false");
        m_binder.addResultSet("batchErrors", batchErrorRS);
    }


    /**
     * Handle batch delete.
     *
     * @param extSourceName The name of the external source for this batch process
     * @param batchListRS The DataResultSet of the list to process.
     *
     * @throws DataException If there are data errors.
     * @throws ServiceException If there are application errors.
     */
    protected void handleBatchDelete(String extSourceName, DataResultSet batchListRS)
            throws DataException, ServiceException
    {
        // Check if the external source use longKeyName for document name
        boolean useLongKeyName = isUseLongKeyName(extSourceName);
        boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
        // Get external key field name
        String extKeyName = getMappedKeyNameField(extSourceName, useLongKeyName);

        // Check if source and mapped field is part of a managed namespace
        String namespace = AdapterUtils.getNamespace(extSourceName); 

        // Create batch error result set with its fields
        DataResultSet batchErrorRS = new DataResultSet(new String[]{"idKey", "errorCode", "errorMessage"});
        boolean hasError = false;

        // The first step is to clone the original
        // local data to reset the local data at the end.
        Properties oldLocalData = (Properties) m_binder.getLocalData().clone();
        // The next step is process the batch
        long numItemsProcessed = 0;
        for(batchListRS.first(); batchListRS.isRowPresent(); batchListRS.next())
        {
          try
          {
            m_workspace.beginTranEx(m_tranType);
            // Get the properties for this row and set the local data
            Properties props = batchListRS.getCurrentRowProps();
            m_binder.setLocalData(props);
            m_binder.putLocal("dSource", extSourceName);

            // If namespace is set, then get the doc name through the namespace.
            // If the namespace is not set, then convert the dDocName or dLongName for this source and column
            if (namespace != null)
            {
              // Set the dDocName, dID, and dSource through the namespace
              convertKeyValueForNamespaceToDocNameSourceAnddID(namespace, extSourceName, useLongKeyName);
            }
            else
            {
              // convert the external keys to the doc name and dID
              convertExternalMappedKeyToNameAnddID(extSourceName, useLongKeyName, extKeyName);
            }

            m_service.executeService("DELETE_EXTERNAL_ITEM_BATCH");
            if (hasExtraMetaDataField)
            {
              deleteExternalItemXM(extSourceName);
            }

            // If namespace is set, then remove the item from the namespace table
            if (namespace != null)
            {
              String dDocName = m_binder.getLocal("dDocName");
              m_adapterCommonHandler.deleteItemFromNamespace(namespace, dDocName);
            }
                        
            m_workspace.commitTran();
          }

          catch(Exception e)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(m_binder.getLocal(extKeyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(e.getMessage(),
                m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }

            numItemsProcessed++;
        }
        //Update adapter performance fields
        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }
        m_binder.setLocalData(oldLocalData);
        m_binder.putLocal("hasError", hasError ? "true" : "false");
        m_binder.addResultSet("batchErrors", batchErrorRS);

     }



    protected void handleBatchDeleteByPattern(String extSourceName) throws DataException, ServiceException
    {
      // Get external source column data and properites
      boolean useLongKeyName = isUseLongKeyName(extSourceName);
      boolean hasExtraMetaDataField = hasExtraMetaDataField(extSourceName);
      String tableName = m_adapterCommonHandler.getTableName(extSourceName);
      String rmTableName = tableName + "RM";

      // Get parameters for delete
      String field = m_binder.getLocal("field");
      String pattern = m_binder.getLocal("pattern");
      String operator = m_binder.getLocal("operator");
      String dateField = m_binder.getLocal("dateField");
      String dateValue = m_binder.getLocal("dateValue");

      // Create result set for errors
      DataResultSet batchErrorRS = new DataResultSet(new String[] { "idKey", "errorCode", "errorMessage" });
      boolean hasError = false;

      String keyName = (useLongKeyName) ? "dLongName" : "dDocName";

      // Clone the original local data to reset the local data at the end.
      Properties oldLocalData = (Properties) m_binder.getLocalData().clone();

      // Column names are put into the SQL as they are, so only plain identifiers are accepted
      if ((field != null && !field.matches("[A-Za-z0-9_.]+"))
          || (dateField != null && dateField.length() > 0 && !dateField.matches("[A-Za-z0-9_.]+")))
        throw new ServiceException("Invalid field name for delete by pattern");

      // Escape quotes so the pattern stays inside its string literal
      if (pattern != null)
        pattern = pattern.replace("'", "''");

      // The date value is written into the SQL as an ODBC date literal
      if (dateValue != null && dateValue.length() > 0)
        dateValue = LocaleUtils.formatODBC(LocaleUtils.parseODBC(dateValue));

      // Build query to select external rows to delete and execute queries
      String selectParams = tableName + ".dID, " + keyName;
      String fieldCondition;
      if (operator.equalsIgnoreCase("equals"))
        fieldCondition = field + " = \'" + pattern + "\'";
      else if (operator.equalsIgnoreCase("contains"))
        fieldCondition = field + " LIKE \'%" + pattern + "%\'";
      else if (operator.equalsIgnoreCase("endsWith"))
        fieldCondition = field + " LIKE \'%" + pattern + "\'";
      else
        fieldCondition = field + " LIKE \'" + pattern + "%\'";

      String sql = "SELECT " + selectParams + " FROM " + tableName + " INNER JOIN " + rmTableName + " ON " +
          tableName + ".dID=" + rmTableName + ".dID WHERE " + fieldCondition;

      if (dateField != null && dateField.length() > 0 && dateValue != null && dateValue.length() > 0)
        sql += " AND " + dateField + " < " + dateValue;

      ResultSet rset = m_workspace.createResultSetSQL(sql);
      if (!rset.isEmpty())
      {
        DataResultSet drset = new DataResultSet();
        drset.copy(rset);

        // The next step is process the batch
        long numItemsProcessed = 0;
        for (drset.first(); drset.isRowPresent(); drset.next())
        {
          try
          {
            m_workspace.beginTranEx(m_tranType);

            String dID = ResultSetUtils.getValue(drset,"dID");
            m_binder.putLocal("dID", dID);
            deleteExternalItemService();
            if (hasExtraMetaDataField)
            {
              deleteExternalItemXM(extSourceName);
            }

            m_workspace.commitTran();
          }
          catch (Exception ex)
          {
            m_workspace.rollbackTran();
            Vector row = new Vector();
            row.add(ResultSetUtils.getValue(drset, keyName));
            row.add("101");
            row.add(LocaleResources.localizeMessage(ex.getMessage(), m_service));
            batchErrorRS.addRow(row);
            hasError = true;
          }

          numItemsProcessed++;
        }

        HashMap timerHash = (HashMap)m_service.getCachedObject("rmaPerformanceMonitor");
        if (timerHash != null)
        {
          timerHash.put("numItemsProcessed", new Long(numItemsProcessed));
        }
      }

      // Reset local data and put results in binder
      m_binder.setLocalData(oldLocalData);
      m_binder.putLocal("hasError", hasError ? "true" : "false");
      m_binder.addResultSet("batchErrors", batchErrorRS);
    }


    public void validateKeys(String dSource)
            throws DataException, ServiceException
    {
        boolean useLongKeyName = isUseLongKeyName(dSource);
        String keyName;

        if (useLongKeyName)
            keyName = m_binder.getLocal("dLongName");
        else
            keyName = m_binder.getLocal("dDocName");
        validateKeys(keyName, useLongKeyName);
    }

    public void validateKeys(boolean useLongKeyName) throws DataException, ServiceException
    {
        String keyName;

        if (useLongKeyName)
            keyName = m_binder.getLocal("dLongName");
        else
            keyName = m_binder.getLocal("dDocName");
        validateKeys(keyName, useLongKeyName);
    }

    public void validateKeys(String keyName, boolean useLongKeyName) throws ServiceException
    {
        if (keyName != null && !keyName.equals(""))
            return;

        throw new ServiceException(LocaleResources.getString("csErmNoItemKeyValue", m_service));

    }


    public void cleanAndVerifyData(String extSourceName, boolean useLongKeyName)
            throws DataException, ServiceException
    {
        Report.trace("erm.performance", "Clean and Verify Data - Makes sure certain values are present or set to defaults",null);
        String keyName;

        if (useLongKeyName)
            keyName = m_binder.getLocal("dLongName");
        else
            keyName = m_binder.getLocal("dDocName");
        validateKeys(keyName, useLongKeyName);

        verifyBasicRequiredExternalFields();

        //verify that the security group exists
        String securityGroup = m_binder.getLocal("dSecurityGroup");
        DataResultSet gSet =
            SharedObjects.getTable("SecurityGroups");
        boolean securityGroupFound = false;
        if (gSet != null)
        {
            gSet.first();
            while(gSet.isRowPresent())
            {
                String groupName = ResultSetUtils.getValue(gSet, "dGroupName");
                if(groupName.equals(securityGroup))
                {
                    securityGroupFound = true;
                    break;
                }
                gSet.next();
            }
        }
        if(!securityGroupFound)
            throw new ServiceException(LocaleResources.getString(
                "csErmExternalSecurityGroupNotValidForItem",
                null, securityGroup, keyName));

        // fill in the TextHashid
        String textHashID = m_binder.getLocal("dTextHashID");
        if (textHashID == null || textHashID.length() == 0)
            m_binder.putLocal("dTextHashID","");

        String longName = m_binder.getLocal("dLongName");
        if (longName == null || longName.length() == 0)
            m_binder.putLocal("dLongName","");

        validateBasicRMDataIntegrity(extSourceName, keyName);
    }

    public void verifyBasicRequiredExternalFields()
    {
        String securityGroup = m_binder.getLocal("dSecurityGroup");
        // Get security group and author info from the external source
        // if dSecurityGroup is not in the mapping.
        if(securityGroup == null || securityGroup.length() == 0)
        {
            securityGroup = m_binder.getLocal("defaultSecurityGroupName");
            if(securityGroup == null || securityGroup.length() == 0)
                securityGroup = "Public";
            m_binder.putLocal("dSecurityGroup", securityGroup);
        }
        String author = m_binder.getLocal("dDocAuthor");
        if (author == null || author.length() == 0)
        {
            UserData userData = m_service.getUserData();
            String user = userData.m_name;
            m_binder.putLocal("dDocAuthor", user);
        }
    }

    public void validateBasicRMDataIntegrity(String extSourceName, String keyName) throws ServiceException, DataException
    {
      // an item may not have both a folder and a category
      String categoryID = m_binder.getLocal("xCategoryID");
      String folderID = m_binder.getLocal("xFolderID");

      boolean hasCategoryID = (categoryID != null && categoryID.length() > 0);
      boolean hasFolderID = (folderID != null && folderID.length() > 0);

      if (hasCategoryID && hasFolderID)
          throw new ServiceException(LocaleResources.getString(
              "csErmFolderAndCategoryNotAllowed",
              null, keyName));
    }
    
    public void setLocalMarkCompletedActionValue() throws DataException, ServiceException
    {
        String localVarName = m_currentAction.getParamAt(0);
        String localActionVarName = m_currentAction.getParamAt(1);

        String dSource = m_binder.getLocal("dSource");
    
        String dSourceValue = "";
        if(dSource != null && dSource.length() > 0)
           dSourceValue = dSource + " ";
        
        String actionName = LocaleResources.getString(m_binder.getLocal(localActionVarName), m_service);

        String concatValue = "Mark " + dSourceValue + actionName + " Completed";
        
        m_binder.putLocal(localVarName, concatValue);
    }
    
    public void checkScheduledTaskStatus() throws DataException, ServiceException
    {
         // status - X - Cancelled; C - Complete; N - New; F - Failed
         DataResultSet taskRS = (DataResultSet)m_binder.getResultSet("SCHEDULED_TASK");
         DataResultSet taskHistoryRS = (DataResultSet)m_binder.getResultSet("SCHEDULED_TASK_HISTORY");
         String taskStatus = "Unknown";
         String taskResult = "";
         if (taskRS != null && !taskRS.isEmpty())
         {
             taskRS.first();
             String taskStatusCode = ResultSetUtils.getValue(taskRS, "dStatus");
             
             if (taskStatusCode.equalsIgnoreCase("X"))
                 taskStatus = "Cancelled";
             else if (taskStatusCode.equalsIgnoreCase("C"))
                 taskStatus = "Complete";
             else if (taskStatusCode.equalsIgnoreCase("N"))
                 taskStatus = "New";
             else if (taskStatusCode.equalsIgnoreCase("F"))
                 taskStatus = "Failed";
             else
                 taskStatus = taskStatusCode;
         }
         
         if (taskHistoryRS != null && !taskHistoryRS.isEmpty())
         {
             taskHistoryRS.first();
             taskResult = ResultSetUtils.getValue(taskHistoryRS, "dOutData");             
         }
        
         m_binder.putLocal("taskStatus", taskStatus);
         m_binder.putLocal("taskResult", taskResult);
    }
    
    protected void verifyMapFields(DataResultSet externalMapRS,
        DataResultSet existingMetaDefinitionRS)
        throws ServiceException, DataException
    {
        // Verify that each rmField is only used once and exists as
        // a field

        Vector newFields = new Vector();
        for (externalMapRS.first(); externalMapRS.isRowPresent();
        externalMapRS.next())
        {
            String rmField = ResultSetUtils.getValue(externalMapRS,
                "rmField");
            String extField = ResultSetUtils.getValue(externalMapRS,
                    "externalField");
            String caption = ResultSetUtils.getValue(externalMapRS,
                    "externalCaption");
            String lowerField = rmField.toLowerCase();
            if(newFields.contains(lowerField))
            {
                throw new ServiceException(LocaleResources.getString(
                    "csErmFieldMappedMultiple", null, rmField));
            }
            else
            {
                newFields.add(lowerField);
            }
            // Make sure each column actually exists as a mapped
            // field.  Since some fields do not show up on the dialog, use
            // Metadefinition table.
            String columnCheck = ResultSetUtils.findValueIgnoreCase(
                existingMetaDefinitionRS, "dName", rmField, "dName");
            if (columnCheck == null || columnCheck.length() == 0)
            {
                throw new ServiceException(LocaleResources.getString(
                   "csErmMappedFieldDoesNotExist", null, rmField));
            }

            // Check to make sure the length of the externalCaption
            // is not larger than 50 characters.
            if(caption != null && caption.length() > 50)
            {
                throw new ServiceException(LocaleResources.getString(
                    "csErmExternalCaptionExceedsMaximumSize", null,
                    extField, Integer.toString(50)));
            }
        }

    }

    /**
     * This method verifies that every field of compareRS is defined
     * in baseRS.
     * @param resultSetName used to display the name of the ResultSet that
     * fails the check.
     * @param baseRS ResultSet to be checked against
     * @param compareRS ResultSet to compare against baseRS
     * @throws ServiceException
     * @throws DataException
     */
    protected void verifyValidDataResultSetFields(String resultSetName,
        DataResultSet baseRS, DataResultSet compareRS)
        throws ServiceException, DataException
    {
        // Get all the fields for the baseRS
        Vector baseFields = new Vector();
        int numBaseFields = baseRS.getNumFields();
        for (int index = 0; index < numBaseFields; index++)
        {
            String baseField = baseRS.getFieldName(index);
            baseFields.add(baseField);
        }

        // Check each column of the compareRS to see if it is
        // valid
        int numCompareFields = compareRS.getNumFields();
        for(int index = 0; index < numCompareFields; index++)
        {
            String compareField = compareRS.getFieldName(index);
            // The isTruncate field is a special case and is not
            // accepted here.
            if(!baseFields.contains(compareField) ||
                compareField.equals("isTruncate"))
            {
                throw new ServiceException(LocaleResources.getString(
                    "csErmResultSetContainsInvalidField", null,
                    resultSetName, compareField));
            }
        }
    }
}
