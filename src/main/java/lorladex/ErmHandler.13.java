/*
 * Removes a deleted external item from users' content baskets, copies check-in-similar fields into
 * local data, and checks in or revises a tracking document for a federated search task. Basket
 * cleanup groups the item's basket links by user and basket, sends one batch of profile topic
 * edits per user, and then deletes the link rows. The static methods keep two shared tables up to
 * date when ErmEnableExternalBatchMonitoring is on: ExternalBatchesInfo, with one row per batch,
 * and ErmBatchStatusCounts, with totals per source and batch type. Batches are added as pending,
 * marked started and then complete or failed, which moves their counts out of pending, and the
 * batch rows are finally written to the database and cleared.
 */
package lorladex;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IntervalData;
import zendatra.common.LocaleResources;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Parameters;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.ServiceHandler;
import zendatra.server.UserProfileEditor;
import zendatra.server.UserProfileManager;
import zendatra.server.UserStorage;
import zendatra.shared.PluginFilters;
import zendatra.shared.ProfileUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class ErmHandler extends ServiceHandler
{
    
    /**
     * Removes every basket link to the external item named by the binder's dID and the given
     * source, first from each affected user's profile basket topic and then from the link table,
     * and does nothing unless the Components table lists ContentFolios as enabled.
     */
    @SuppressWarnings("unchecked")
	protected void deleteExternalQuavaZaItems(String source) throws ServiceException, DataException
    {
    	// findValue returns the status column of the row whose name is ContentFolios, or null when
    	// there is no such row, and the null check below covers that.
    	DataResultSet enabledComponents = (DataResultSet)SharedObjects.getTable("Components");
        String status = ResultSetUtils.findValue(enabledComponents,"name",
         "ContentFolios","status");
        // this is checked just in case the Folios component has not been
        // installed.
        if( status != null && status.equalsIgnoreCase("enabled") )
        {
            // The item being deleted may be a member of a user's basket.
            // 1. find all cpd's for user's that have this item included
            //  2. delete them from the basket
            // 3. update the cpd for that user

            Report.trace("folios","Item being deleted check for cpd membership.",null);
            // retrieve all basket ids for this item
            Properties props = new Properties();
            props.put("dCpdBasketLinkType","external");
            // The item id has the form cb_<dID>_1_<source>, so dID 42 with source XYZ gives
            // cb_42_1_XYZ; these same props select the links here and are reused for the delete at
            // the end.
            props.put("dCpdBasketItemID","cb_"+m_binder.get("dID")+
             "_1_"+source);
            Parameters p = new PropParameters(props);
            ResultSet rset = m_workspace.createResultSet("QcpdBasketLinkByID",p);
            DataResultSet drset = new DataResultSet();
            // Copying into a DataResultSet gives a local copy that can be sorted and walked,
            // ordered by user and then by basket.
            drset.copy(rset);
            ResultSetUtils.sortResultSet(drset, new String[]{"dCpdBasketUser","dCpdBasketID"});
            
            String[] fields = { "dCpdBasketUser","dCpdBasketItemID",
             "dCpdBasketID" };
            // The fi entries follow the fields array: index 0 is the user, 1 the item id, and 2
            // the basket id.
            FieldInfo[] fi = ResultSetUtils.createInfoList(drset,fields,true);
            
            // now create a data binder per basket of each user, holding the
            // comma separated list of item ids under the basket id key.

            Map userBasketMap = new HashMap();  // map by user
            drset.first();
            while( drset.isRowPresent() )
            {
                String user = drset.getStringValue(fi[0].m_index);
                Map topicEditDataMap = (Map)userBasketMap.get(user);
                if( topicEditDataMap == null )
                {
                    topicEditDataMap = new HashMap();
                    userBasketMap.put(user,topicEditDataMap);
                }

                String basketID = drset.getStringValue(fi[2].m_index);
                DataBinder editBinder = (DataBinder)topicEditDataMap.get(basketID);
                if( editBinder == null )
                {
                    // create one for this topic
                    editBinder = new DataBinder();
                    topicEditDataMap.put(basketID,editBinder);
                }

                // add user data for the topic_edit
                String keyList = editBinder.getLocal(basketID);
                String val = drset.getStringValue(fi[1].m_index);
                // Example: two rows for user u1 in basket B1 with items X and Y leave B1 set to
                // "X,Y" in that basket's binder.
                if( keyList != null && keyList.length() > 0 )
                {
                      keyList = keyList+","+val;
                } else
                {
                      keyList = val;
                }
                editBinder.putLocal(basketID,keyList);
                  
                drset.next();
            }

              // we now have all info, to make the changes create a user
              // profile editor, and call each one's doEdits
              UserData userData;
              UserProfileManager manager;
              UserProfileEditor upEditor;

            // Each user's profile is loaded once, and a single edit binder gathers all of that
            // user's basket deletions so doEdits runs once per user.
            Enumeration e = Collections.enumeration(userBasketMap.keySet());
            while( e.hasMoreElements() )
            {
                String user = (String)e.nextElement();
                userData = (UserData)UserStorage.retrieveUserDatabaseProfileData(
                 user,m_workspace,m_service);
                manager = new UserProfileManager(userData,m_workspace,m_service);
                // The manager is initialised before its profile editor is requested, and the calls
                // here keep that order.
                manager.init();

                // object to do the update
                upEditor = manager.getProfileEditor();
                // create one edit binder containing all of the edits for this
                // profile.
                DataBinder editBinder = new DataBinder();
                // get the map for this user
                Map basketMap = (Map)userBasketMap.get(user);
                Enumeration en = Collections.enumeration(basketMap.keySet());
                while( en.hasMoreElements() )
                {
                    String basketID = (String)en.nextElement();
                    // get the name value pairs for this topic_edit
                    DataBinder valueBinder = (DataBinder)basketMap.get(basketID);

                    // all of the elements in the key list are deleted
                    ProfileUtils.addTopicEdit("content_basket","deleteRows",
                       basketID,valueBinder,editBinder);
                  } // end while on topic's

                 // make the changes to this users profile
                try
                {
                    upEditor.doEdits((DataResultSet)editBinder.getResultSet("UserTopicEdits"));
                } catch( IOException ioe )
                {
                     // An IOException from doEdits is rethrown as a ServiceException, which stops
                     // the loop, so the remaining users and the link delete below are not
                     // processed.
                     throw new ServiceException("PAW:csCpdCouldNotRemoveBasketLink",ioe);
                }
             }
            // now delete the basket entries
            m_workspace.execute("DcpdBasketLinkByID",new PropParameters(props));
        }
    }
    
    /**
     * Set request variables for external checked in documents.
     */
    public void setExternalCheckinSimilarFields() throws DataException
    {
        String rsetName;
        // The result set name is the first parameter of the current service action.
        rsetName = m_currentAction.getParamAt(0);
        setExternalCheckinSimilarFieldsEx(rsetName);
    }
    
    /**
     * Helper method that copies the fields of the named result set into the local data.
     * @param rsetName
     */
    public void setExternalCheckinSimilarFieldsEx(String rsetName)
    {
        // Grab the environment field exclusion list
        String checkinSimilarFieldsToRemove = SharedObjects.getEnvironmentValue("ErmCheckInSimilarFormFieldsToRemove");

            // Get the result set to copy the fields from
        ResultSet rs = m_binder.getResultSet( rsetName );

        // Values are read from whichever row the result set is currently on, and an absent or
        // empty result set leaves local data unchanged.
        if( rs!=null && !rs.isEmpty() )
        {

            int nFields = rs.getNumFields();
            FieldInfo fi = new FieldInfo();
            for( int i=0; i<nFields; i++ )
            {
                rs.getIndexFieldInfo(i,fi);
                String strName = fi.m_name;

                // A field counts as excluded when its name occurs anywhere in the exclusion
                // setting; with dDocName,dDocTitle set, a dDocTitle field is stored as an empty
                // string instead of its value.
                if ( checkinSimilarFieldsToRemove.indexOf(strName) == -1 )
                {
                    // The field is not in the exclusion list, copy it into the binder...
                    String strValue = rs.getStringValue(i);
                    m_binder.putLocal( strName, strValue );
                }
                else
                {
                    // ...the field is in the exclusion list - clear it out.
                    m_binder.putLocal( strName, "" );
                }
            }

            // Removing the result set leaves only the copied local values in the binder.
            m_binder.removeResultSet( rsetName );
        }
    }
    
    /**
     * This service is responsible for creating a content item to record
     * that the federated item search task was performed with all requisite info
     * required to display a simple search results page.
     */
    public void checkinFederatedSearchTrackingFile() throws DataException, IOException, ServiceException
    {
        // The task id feeds the document name, the temp file name and the redirect URL.
        String searchTaskID = m_binder.getLocal("dSearchTaskID");

        // Save the local data so it can be restored after the checin.
        Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
        m_binder.putLocal("xRMProfileTrigger","federatedsearch");
        // The name FedSrch_<taskID> is the same one revFederatedSearchTrackingFile looks up, which
        // lets later revisions find this item.
        m_binder.putLocal("dDocName", "FedSrch_"+searchTaskID);
        m_binder.putLocal("dDocTitle", "Federated Search - "+m_binder.getLocal("searchTaskName"));
        m_binder.putLocal("dDocAuthor", m_binder.getLocal("dUser"));
        m_binder.putLocal("dDocType","SYSTEM");
        m_binder.putLocal("dSecurityGroup","RecordsGroup");
        m_binder.putLocal("dodSkipCatFolderRequirement","1");
        m_binder.putLocal("skipClassifiedValidation","1");
        // A default category takes precedence over a default folder, and when neither is set,
        // neither field is added.
        String defCat = SharedObjects.getEnvironmentValue("FederatedSearchDefaultCategory");
        String defFol = SharedObjects.getEnvironmentValue("FederatedSearchDefaultFolder");
        if (defCat != null && defCat.length() > 0) {
            m_binder.putLocal("xCategoryID", defCat);
        } else if (defFol != null && defFol.length() > 0) {
            m_binder.putLocal("xFolderID", defFol);
        }
        // The clone taken above still holds dSource, so it comes back when local data is restored.
        m_binder.removeLocal("dSource");

        // Create a redirect page to reroute clients to the search results page
        String redirectUrl = "<!--$HttpCgiPath-->?IdcService=GET_FEDERATED_ITEM_SEARCH_RESULTS&dSearchTaskID=";
        // The id is URL-encoded as UTF-8; String.valueOf turns a null id into the text "null".
        String encodedTaskID = URLEncoder.encode(String.valueOf(searchTaskID), "UTF-8");
        // The file name is the binder's temp directory plus the next file counter, which gives
        // each call its own file.
        String tempFilePath = DataBinder.m_tempDir + DataBinder.getNextFileCounter();
        File tempFile = new File(tempFilePath);
        Writer writer = FileUtils.openDataWriter(tempFile);
            writer.write("<HTML>\n");
            writer.write("<HEAD>\n");
            // The zero-delay meta refresh sends the browser to the results service for this task;
            // the <!--$HttpCgiPath--> tag is written literally into the page.
            writer.write("<META HTTP-EQUIV=\"Refresh\" CONTENT=\"0; URL="+redirectUrl+encodedTaskID+"\">\n");
            writer.write("</HEAD>\n");
            writer.write("<BODY>\n");
            writer.write("You are being redireced to the search results page.<BR>\n");
            writer.write("If your browser doesn't automatically redirect, click " );
            writer.write("<a href="+redirectUrl+encodedTaskID+">here</a>.\n");
            writer.write("</BODY>\n");
            writer.write("</HTML>");
        writer.close();
        // primaryFile supplies the name with its .hcsp extension, while primaryFile:path points to
        // the temp file that was just written.
        m_binder.putLocal("primaryFile", searchTaskID+".hcsp");
        m_binder.putLocal("primaryFile:path", tempFilePath);
        // Registering the path as a temp file leaves its cleanup to the binder.
        m_binder.addTempFile(tempFilePath);
        // The sub-service runs on the prepared local values in the same binder.
        m_service.executeService("CHECKIN_NEW_SUB");

        // Restore the original local data
        m_binder.setLocalData(oldLocalData);
    }

    
    /**
     * This service is responsible for creating a new revision to a content item
     * to record that the federated item search task was performed with
     * all requisite info required to display a non-simple search results page.
     */
    public void revFederatedSearchTrackingFile(String searchTaskID) throws DataException, ServiceException
    {
        // dDocName goes into local data before the clone is taken, so it stays there after the
        // restore.
        m_binder.putLocal("dDocName","FedSrch_"+searchTaskID);
        // The binder itself supplies the query parameters, so the dDocName just set picks the
        // tracking item.
        ResultSet rset = m_workspace.createResultSet("QlatestIDByName",m_binder);
        if (rset != null && rset.isRowPresent()) {
            // Save the local data so it can be restored after the checkin.
            Properties oldLocalData = (Properties)m_binder.getLocalData().clone();
            // The latest revision's dID tells the revision sub-service which revision to follow.
            m_binder.putLocal("dID", rset.getStringValueByName("dID"));
            m_binder.removeLocal("searchTaskName");
            m_binder.putLocal("setNewdInDate", "true");
            m_service.executeService("CHECKIN_NEW_REVISION_SUB");
            m_binder.setLocalData(oldLocalData);
        } else {
            // No row means no tracking item exists under that name; the error message is localised
            // with the task id as its argument.
            String msg = LocaleResources.getString("csErmUnableToRevTrackingFile", null, searchTaskID);
            throw new ServiceException(msg);
        }
    }
    
    /**
     * Remove dSearchTaskID and critOrder and rename the criteria fields.
     */
    protected void renameFederatedSearchCriteriaFields(DataResultSet drset)
    {
        // Only the column set and the names change, so the values and row order stay as they were.
        drset.removeFields(new String[]{"dSearchTaskID","critOrder"});
        drset.renameField("critConjunction","conjunction");
        drset.renameField("critField","field");
        drset.renameField("critOperator","operator");
        drset.renameField("critValue","value");
    }
    
    /**
     * Helper method to add all external batch status rows to the UI Table.
     * 
     * @param externalBatchRS - A result set that contains batches that are pending execution.
     */
    
    public static void addExternalBatchStatusRows(DataResultSet externalBatchRS) throws ServiceException, DataException
    {
    	DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalBatchesInfo");
        
        String batchType = null;
        String dSource = null;
        
        String dTaskID = null;
        DataBinder dBinder = null;
        DataResultSet batchListRS = null;
        int numberOfItems = 0;
        
        
        // process each batch row and add it to the UI table.
        
        externalBatchRS.first();
        
        while (externalBatchRS.isRowPresent())
        {
            dTaskID = ResultSetUtils.getValue(externalBatchRS, "dTaskID");
            // Each batch's stored binder supplies its batchType and dSource, and rows whose
            // batchType is null are skipped entirely.
            dBinder = loadExternalBatchDataBinder(dTaskID);
            
            batchType = dBinder.getLocal("batchType");
            dSource = dBinder.getLocal("dSource");

            batchListRS = null;

            if (batchType != null)
            {
                // checkin, delete, checkinORupdate and update batches count the rows of batchList,
                // uploadArchive counts dispositionCompletedList, and any other type gets a row
                // with zero items.
                if (batchType.equals("checkin") || batchType.equals("delete") || batchType.equals("checkinORupdate") || batchType.equals("update"))
                	batchListRS = (DataResultSet)dBinder.getResultSet("batchList");
                else if (batchType.equals("uploadArchive"))
                    batchListRS = (DataResultSet)dBinder.getResultSet("dispositionCompletedList");
                
                numberOfItems = 0;
            
                if (batchListRS != null)
                    numberOfItems = batchListRS.getNumRows();

                Vector newRow = drset.createEmptyRow();
                
                // Positions 0 to 2 hold the id, source and type and position 6 holds the item
                // count; the rest start at zero and the string "0".
                newRow.setElementAt(dTaskID, 0);
                newRow.setElementAt(dSource, 1);
                newRow.setElementAt(batchType, 2);
                newRow.setElementAt(0, 3);
                newRow.setElementAt(0, 4);
                newRow.setElementAt(0, 5);
                newRow.setElementAt(numberOfItems, 6);
                newRow.setElementAt("0", 7);
            
                drset.addRow(newRow);
                
                // Each added row adds one batch and numberOfItems items to the pending totals for
                // its source and type.
                updateExternalBatchCounts(dSource, batchType, "pending", numberOfItems);
            }

            externalBatchRS.next();
        }
        
        // The table is stored back once, after all rows have been added.
        SharedObjects.putTable("ExternalBatchesInfo", drset);
    }

    /**
     * Helper method to add a new row to the External Batch Status Table.
     * 
     * @param dTaskID The unique batch id.
     * @param dSource The dSource value.
     * @param batchType The batch type.
     * @param numberOfItems The number of items in the batch.
     */
    
    public String addExternalBatchStatusRow(String dTaskID, String dSource, String batchType, int numberOfItems) throws ServiceException, DataException
    {
        // Obtain the boolean value for enabling external batch monitoring in the UI.
        
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        // With monitoring off nothing is recorded, and the given id is returned as it came in,
        // even if null or empty.
        if (enableBatchMonitoring)
        {    
            DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalBatchesInfo");
            
            // if a task id was not provided, generate one.
            
            if (dTaskID == null || dTaskID.length() == 0)
                dTaskID = StringUtils.createGUIDEx(30, 0, null);
    
            Vector newRow = drset.createEmptyRow();
            
            newRow.setElementAt(dTaskID, 0);
            newRow.setElementAt(dSource, 1);
            newRow.setElementAt(batchType, 2);
            // The start time is set to now here, while rows added by addExternalBatchStatusRows
            // keep 0 until a start update.
            newRow.setElementAt(System.currentTimeMillis(), 3);
            newRow.setElementAt(0, 4);
            newRow.setElementAt(0, 5);
            newRow.setElementAt(numberOfItems, 6);
            newRow.setElementAt("0", 7);
            
            drset.addRow(newRow);
            
            SharedObjects.putTable("ExternalBatchesInfo", drset);

            updateExternalBatchCounts(dSource, batchType, "pending", numberOfItems);
        }
        
        return dTaskID;
    }

    public static void startScheduledExternalBatchTask (ExecutionContext context, String taskID) throws DataException
    {
        // Both cached objects live in the given context, and finishScheduledExternalBatchTask
        // reads them back under the same keys.
        HashMap timerHash = new HashMap();
          
        context.setCachedObject("fullBatchTaskTimer", timerHash);
      
        IntervalData timerInterval = new IntervalData();
        timerInterval.reset();
        timerInterval.start();
      
        context.setCachedObject("fullBatchTaskTimerInterval", timerInterval);
        
        // A count of 0 leaves the stored item count untouched.
        updateExternalBatchStatusRow(taskID, "start", System.currentTimeMillis(), null, 0);
    }
  
    @SuppressWarnings("unchecked")
    public static void finishScheduledExternalBatchTask (ExecutionContext context, Workspace ws, DataBinder binder, String taskID, String batchErrorMessage) throws ServiceException, DataException
    {
        // Timing is reported only when the start method stored an interval in this same context;
        // the completion update below runs either way.
        IntervalData timerInterval = (IntervalData)context.getCachedObject("fullBatchTaskTimerInterval");
        if (timerInterval != null)
        {
            timerInterval.stop();
          
            HashMap timerHash = (HashMap)context.getCachedObject("fullBatchTaskTimer");
          
            if (timerHash != null)
                timerHash.put("totalTime", new Long(timerInterval.getInterval()));
          
            // Plugins registered for fullBatchTaskTimer can read the timer map from the context.
            PluginFilters.filter("fullBatchTaskTimer", ws, binder, context);
        }
        
        updateExternalBatchStatusRow(taskID, "complete", System.currentTimeMillis(), batchErrorMessage, 0);
    }
    
    /**
     * Helper method to update the status of a Task ID.
     * 
     * @param taskID A task ID that was previously entered into the Table.
     * @param updateType Can be start, complete, or failed.
     * @param updateTime The time stamp for the operation.
     * @param batchErrorMessage The error message of the batch, if any.
     * @param numberOfItems The number of items in the batch, or 0 to keep the stored count.
     */
    
    public static void updateExternalBatchStatusRow(String taskID, String updateType, long updateTime, String batchErrorMessage, int numberOfItems) throws DataException
    {
        // Obtain the boolean value for enabling external batch monitoring in the UI.
        
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        if (enableBatchMonitoring)
        {
            DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalBatchesInfo");
        
            String[] keys = { "dTaskID", "dStartTime", "dCompletedTime", "dElapsedTime", "dHasErrors", "dBatchErrorMessage", "dSource", "dBatchType", "dNumberOfItems" };
            // Each fi entry follows the keys array order, so fi[1] is the start time, fi[6] the
            // source and fi[8] the item count.
            FieldInfo[] fi = ResultSetUtils.createInfoList(drset,keys,true);
        
            // findRow moves the current row to the match, so row holds that row's values and is
            // written back at the current row index below.
            Vector v = (Vector)drset.findRow(fi[0].m_index,taskID);
            Vector row = drset.getCurrentRowValues();
        
            if (v != null)
            {    
                // Any updateType other than start, complete or failed changes nothing but still
                // writes the row back.
                if (updateType.equalsIgnoreCase("start"))
                    row.setElementAt(updateTime, fi[1].m_index);
                
                else if (updateType.equalsIgnoreCase("complete"))
                {
                    String dSource = (String)row.get(fi[6].m_index);
                    String batchType = (String)row.get(fi[7].m_index);
                    // The error flag is read before any flag is set in this call, so a failed
                    // update made earlier is what decides the count status below.
                    String strHasErrors = (String)row.get(fi[4].m_index);
                    
                    boolean hasErrors = StringUtils.convertToBool(strHasErrors, false);
                    
                    long startTime = (Long)row.get(fi[1].m_index);
                    // Example: a start time of 1000 and a completion at 4500 give an elapsed time
                    // of 3500.
                    long elapsedTime = updateTime - startTime;
                    
                    row.setElementAt(updateTime, fi[2].m_index);
                    row.setElementAt(elapsedTime, fi[3].m_index);
                    
                    if (batchErrorMessage != null && batchErrorMessage.length() > 0)
                    {
                        row.setElementAt("1", fi[4].m_index);
                        row.setElementAt(batchErrorMessage, fi[5].m_index);
                    }
                    
                    // A positive count replaces the stored one; 0 keeps the stored count and uses
                    // it for the totals.
                    if (numberOfItems > 0)
                        row.setElementAt(numberOfItems, fi[8].m_index);
                    else
                        numberOfItems = (Integer)row.get(fi[8].m_index);
                    
                    String batchStatus = hasErrors ? "failed" : "succeeded";
                    // Completion moves this batch from pending to succeeded or failed in the
                    // per-source totals.
                    updateExternalBatchCounts(dSource, batchType, batchStatus, numberOfItems);
                }
                
                else if (updateType.equalsIgnoreCase("failed"))
                {
                    // A failed update only sets the flag and the message, and the counts move when
                    // the complete update arrives.
                    row.setElementAt("1", fi[4].m_index);
                    
                    if (batchErrorMessage != null && batchErrorMessage.length() > 0)
                        row.setElementAt(batchErrorMessage, fi[5].m_index);
                }
                
                drset.setRowValues(row, drset.getCurrentRow());
            }
        
            // The table is stored back even when no row matched the task id.
            SharedObjects.putTable("ExternalBatchesInfo", drset);
        }
    }

    /**
     * Adjusts the ErmBatchStatusCounts row for a source and batch type: column 0 is a key, 1 and 2
     * the source and type, 3 to 5 the pending, succeeded and failed batches, and 6 to 8 the same
     * for items.
     */
    public static void updateExternalBatchCounts(String source, String batchType, String batchStatus, int numberOfItems) throws DataException
    {
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        if (enableBatchMonitoring)
        {
            DataResultSet drset = (DataResultSet)SharedObjects.getTable("ErmBatchStatusCounts");
            
            long batchesPending = 0;
            long batchesSucceeded = 0;
            long batchesFailed = 0;
            
            long itemsPending = 0;
            long itemsSucceeded = 0;
            long itemsFailed = 0;
            
            final String dSource = source;
            final String dBatchType = batchType;
            
            // matches the rows of this source and batch type
            ResultSetFilter filter = new ResultSetFilter()
            {
                public int checkRow(String val, int curNumRows, Vector row)
                {
                    int result = 0;

                    // val is the row's dSource value, and the row is kept, by returning 1, only
                    // when the batch type in column 2 also matches.
                    if (dSource.equals(val) && dBatchType.equals(row.elementAt(2)))
                        result = 1;

                    return result;
                }
            };
            
            boolean isNew = false;
            
            String key = "";
            Vector newRow = null;
            
            DataResultSet filteredRS = new DataResultSet();
            filteredRS.copyFiltered(drset, "dSource", filter);
         
            if (filteredRS.isRowPresent())
            {
                filteredRS.first();
                newRow = filteredRS.getCurrentRowValues();
                
                key = (String)newRow.elementAt(0);
                
                // the counts may be stored as strings or as numbers
                batchesPending = NumberUtils.parseLong(String.valueOf(newRow.elementAt(3)), 0);
                batchesSucceeded = NumberUtils.parseLong(String.valueOf(newRow.elementAt(4)), 0);
                batchesFailed = NumberUtils.parseLong(String.valueOf(newRow.elementAt(5)), 0);
                
                itemsPending = NumberUtils.parseLong(String.valueOf(newRow.elementAt(6)), 0);
                itemsSucceeded = NumberUtils.parseLong(String.valueOf(newRow.elementAt(7)), 0);
                itemsFailed = NumberUtils.parseLong(String.valueOf(newRow.elementAt(8)), 0);
            }
            else
            {
                newRow = drset.createEmptyRow();
                // A source and type pair with no row yet gets a fresh row keyed by a new GUID.
                key = StringUtils.createGUIDEx(30, 0, null);
                isNew = true;
            }
            
            if (batchStatus.equals("pending"))
            {
                batchesPending += 1;
                itemsPending += numberOfItems;
            }
            else if (batchStatus.equals("failed") || batchStatus.equals("succeeded"))
            {
                if (batchStatus.equals("failed"))
                {
                    batchesFailed += 1;
                    itemsFailed += numberOfItems;
                }
                else
                {
                    batchesSucceeded += 1;
                    itemsSucceeded += numberOfItems;
                }

                // Completion takes one batch and its items out of pending, never going below zero;
                // pending 2 batches and 50 items, completing with 30, leaves 1 and 20, and
                // completing with 60 leaves items at 0.
                if (batchesPending >= 1)
                    batchesPending -= 1;
                else
                    batchesPending = 0;

                if (itemsPending >= numberOfItems)
                    itemsPending -= numberOfItems;
                else
                    itemsPending = 0;
            }
            
            // Any other status leaves the counts as they are, but the row is still written.
            newRow.setElementAt(key, 0);
            newRow.setElementAt(source, 1);
            newRow.setElementAt(batchType, 2);
            newRow.setElementAt(batchesPending, 3);
            newRow.setElementAt(batchesSucceeded, 4);
            newRow.setElementAt(batchesFailed, 5);
            newRow.setElementAt(itemsPending, 6);
            newRow.setElementAt(itemsSucceeded, 7);
            newRow.setElementAt(itemsFailed, 8);
         
            if (isNew)
                drset.addRow(newRow);
             else if (drset.findRow(0,key) != null)
                drset.setRowValues(newRow, drset.getCurrentRow());
             else
                drset.addRow(newRow);
            
            SharedObjects.putTable("ErmBatchStatusCounts", drset);
        }
    }

    public static void saveExternalBatchStatusDataToDB(Workspace ws) throws DataException
    {
        boolean enableBatchMonitoring = SharedObjects.getEnvValueAsBoolean("ErmEnableExternalBatchMonitoring", false);

        if (enableBatchMonitoring)
        {
            // Batch rows are saved before the counts.
            saveExternalBatchStatus(ws);
            saveExternalBatchCounts(ws);
        }
    }
    
    private static void saveExternalBatchStatus(Workspace ws) throws DataException
    {
        DataResultSet drset = (DataResultSet)SharedObjects.getTable("ExternalBatchesInfo");
        
        drset.first();
        
        while (drset.isRowPresent())
        {
            // Each row queues one IermBatchStatusDetails statement, and all of them run together
            // in a single transaction below.
            String query = "IermBatchStatusDetails";
            Properties queryProps = new Properties();
            PropParameters args = new PropParameters(queryProps);
            
            queryProps.put("dTaskID", ResultSetUtils.getValue(drset, "dTaskID"));
            queryProps.put("dSource", ResultSetUtils.getValue(drset, "dSource"));
            queryProps.put("dBatchType", ResultSetUtils.getValue(drset, "dBatchType"));
            queryProps.put("dStartTime", ResultSetUtils.getValue(drset, "dStartTime"));
            queryProps.put("dCompletedTime", ResultSetUtils.getValue(drset, "dCompletedTime"));
            queryProps.put("dElapsedTime", ResultSetUtils.getValue(drset, "dElapsedTime"));
            queryProps.put("dNumberOfItems", ResultSetUtils.getValue(drset, "dNumberOfItems"));
            // The error flag is stored as 1 or 0 whatever form it has in the table.
            queryProps.put("dHasErrors", (StringUtils.convertToBool(ResultSetUtils.getValue(drset, "dHasErrors"),false)) ? "1" : "0");
            queryProps.put("dBatchErrorMessage", ResultSetUtils.getValue(drset, "dBatchErrorMessage"));
            
            ws.addBatch(query, args);
            
            drset.next();
        }

        // inTran stays true only when commit was not reached, so rollback runs just for a failed
        // transaction, and clearBatch always runs so queued statements are not left on the
        // workspace.
        boolean inTran = false;
        try
        {
            ws.beginTran();
            inTran = true;
            ws.executeBatch();
            ws.commitTran();
            inTran = false;
        }
        finally
        {
            if (inTran)
                ws.rollbackTran();
            ws.clearBatch();
        }

        // Rows are cleared only after a successful commit, because an exception leaves this method
        // before this point and the rows stay for the next save.
        drset.removeAll();
        
        SharedObjects.putTable("ExternalBatchesInfo", drset);
    }
}
