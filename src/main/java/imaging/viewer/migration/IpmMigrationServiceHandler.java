package imaging.viewer.migration;

import imaging.viewer.model.document.Document;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

/**
 * Service handler to manage all key Migration operations. This class has all
 * the services to perform migration, purge etc
 */
public class IpmMigrationServiceHandler extends ServiceHandler {

   public IpmMigrationServiceHandler() {
      super();
   }

   /**
    * Load all documents for which IPM migration/purge failed
    */
   public void loadFailedMigrationDocs() throws ServiceException,
                                                DataException {
      /*
       * Step 1:- Query annotation migration failure count. Step 2:- Query
       * supporting content migration failure count. Step 3:- Calculate total
       * documents which failed to migrate. Step 4:- Form Where clause and
       * execute query to get failed documents. Step 5:- Put viewer url into
       * binder.
       */

      // Step 1
      ResultSet rsIpmAnnotsFailed = m_workspace.createResultSet("QipmAnnotsFailed",
                                                                null);
      String ipmAnnotsFailed = rsIpmAnnotsFailed.getStringValue(0);

      // Step 2
      // Query database for the latest state of the supporting content
      // migration.
      ResultSet rsIpmSupContentFailed = m_workspace.createResultSet("QipmSupContentFailed",
                                                                    null);
      String ipmSupContentFailed = rsIpmSupContentFailed.getStringValue(0);

      // Step 3 Get count for total failed migration
      int totalFailedDocuments = Integer.parseInt(ipmAnnotsFailed) +
         Integer.parseInt(ipmSupContentFailed);
      m_binder.putLocal("TotalCount",
                        Integer.toString(totalFailedDocuments));

      // Step 4 Form Where clause
      int startRow = NumberUtils.parseInteger(m_binder.getLocal("startRow"),
                                              0);

      int maxQueryRows = SharedObjects.getEnvironmentInt("IpmMigrationFailedDocumentMaxRows",
                                                         3);

      String whereClause = getFailedMigrationWhereClause();
      m_binder.putLocal("FailedMigrationAdditionalWhereClause", whereClause);
      m_binder.putLocal("dataSource",
                        "FiledMigrationDocuments");

      m_binder.putLocal("startRow", "" + startRow);
      m_binder.putLocal("MaxQueryRows", "" + maxQueryRows);
      m_binder.putLocal("resultName",
                        "FiledMigrationDocuments");

      // execute sql query to get documents which failed to migrate
      m_service.createResultSetSQL();

      m_binder.putLocal("hasMoreResults",
                        (startRow + maxQueryRows < totalFailedDocuments) ? "1" : "0");

      DataResultSet clientConfiguration = SharedObjects.getTable("oracle.wcc.adf_Configuration");

      // Step 5 Put viewer url into binder
      if (clientConfiguration != null) {
         int configKeyIndex = ResultSetUtils.getIndexMustExist(clientConfiguration,
                                                               "configKey");
         int configValueIndex = ResultSetUtils.getIndexMustExist(clientConfiguration,
                                                                 "configValue");

         Vector config = clientConfiguration.findRow(configKeyIndex,
                                                     "oracle.wcc.adf.url.wccdoc");
         if (config != null) {
            m_binder.putLocal("wccUiViewerUrl",
                              ((String) config.get(configValueIndex)).replace("{?dDocName,dID}",
                                                                              "?dID="));
         }
      }
   }

   /**
    * API to perform Retry or Delete operation on failed docuements
    * @throws ServiceException
    * @throws DataException
    */
   public void retryOrDeleteFailedDocs() throws ServiceException,
                                                DataException {
      String retryOrDelete = m_binder.getLocal("retryOrDelete");
      int count = Integer.parseInt(m_binder.getLocal("count"));

      boolean isRetry = StringUtils.convertToBool(retryOrDelete,
                                                  false);
      for (int i = 0; i < count; i++) {
         String parentId = m_binder.getLocal("parentId" + i);
         String childId = m_binder.getLocal("childId" + i);
         String docType = m_binder.getLocal("docType" + i);

         MapParameters params = new MapParameters(new HashMap());
         params.setObject("ipmParentId",
                          parentId);
         params.setObject("ipmChildId", childId);

         if (isRetry) {
            params.setObject("migrationFlag",
                             "N");

            if ("supp".equalsIgnoreCase(docType)) {
               m_workspace.addBatch("UipmSupContentStatus", params);
            } else if ("annot".equalsIgnoreCase(docType)) {
               m_workspace.addBatch("UipmAnnotationsStatus", params);
            } else {
               throw new ServiceException("Invalid document type. Should be either annotation or supporting content");
            }
         } else {
            if ("supp".equalsIgnoreCase(docType)) {
               m_workspace.addBatch("DipmSupContent", params);
            } else if ("annot".equalsIgnoreCase(docType)) {
               m_workspace.addBatch("DipmAnnotations", params);
            } else {
               throw new ServiceException("Invalid document type. Should be either annotation or supporting content");
            }
         }
         m_workspace.executeBatch();
      }
   }

   /**
    * API to create where clause which filters documents for which IPM
    * migration/purge failed
    * @return additional where clause
    * @throws DataException
    * @throws ServiceException
    */
   public String getFailedMigrationWhereClause() throws DataException,
                                                        ServiceException {
      String failedDocId = m_binder.getLocal("failedDocId");
      String failedChildId = m_binder.getLocal("failedChildId");
      String failedMsg = m_binder.getLocal("failedMsg");
      String failedDocProfile = m_binder.getLocal("failedDocProfile");
      StringBuffer whereClause = new StringBuffer();

      // single quotes are doubled so the values stay inside the SQL literals
      if (failedDocId != null && failedDocId.length() > 0) {
         whereClause.append(" AND " +
                            "ipmParentId" +
                            " = " + "'" + failedDocId.replace("'", "''") + "'");
      }
      if (failedChildId != null && failedChildId.length() > 0) {
         whereClause.append(" AND " +
                            "ipmChildId" +
                            " = " + "'" + failedChildId.replace("'", "''") + "'");
      }
      if (failedMsg != null && failedMsg.length() > 0) {
         whereClause.append(" AND " +
                            "migrationMsg" +
                            " = " + "'" + failedMsg.replace("'", "''") + "'");
      }
      if (failedDocProfile != null && failedDocProfile.length() > 0) {
         whereClause.append(" AND " +
                            "Revisions.dSecurityGroup" +
                            " = " + "'" + failedDocProfile.replace("'", "''") + "'");
      }

      return whereClause.toString();
   }

   /**
    * API to load IPM migration data when migration service is running.
    * @throws DataException
    * @throws ServiceException
    */
   public void loadMigrationData() throws ServiceException,
                                          DataException {
      String data = m_binder.getLocal("data");

      // check if file "migration.done" exist.
      // if yes then set migration status as 'Done'
      if (FileUtils.checkPathExists((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                                     "/migration.done"))) {
         m_binder.putLocal("MigrationStatus",
                           "DONE");
         return;
      }

      ResultSet rsNoOfDocumentsWithAnnotations = m_workspace.createResultSet("QipmAnnotationsDistinctCount",
                                                                             null);

      String noOfDocumentsWithAnnotations = rsNoOfDocumentsWithAnnotations.getStringValue(0);
      m_binder.putLocal("NoOfDocumentsWithAnnotations",
                        noOfDocumentsWithAnnotations);

      ResultSet rsNoOfDocumentsWithSupportingContent = m_workspace.createResultSet("QipmSupContentDistinctCount",
                                                                                   null);
      String noOfDocumentsWithSupportingContent = rsNoOfDocumentsWithSupportingContent.getStringValue(0);
      m_binder.putLocal("NoOfDocumentsWithSupportingContent",
                        noOfDocumentsWithSupportingContent);

      if ("overview".equals(data)) {

         // total document to migrate
         ResultSet rsNoOfDocuments = m_workspace.createResultSet("QrevisionCount",
                                                                 null);
         String noOfDocuments = rsNoOfDocuments.getStringValue(0);
         m_binder.putLocal("NoOfDocuments", noOfDocuments);

         // estimates derived from the number of documents with annotations
         m_binder.putLocal("ApproximateStorageRequired",
                           String.valueOf(Integer.parseInt(noOfDocumentsWithAnnotations) *
                                          100));
         m_binder.putLocal("ApproximateTimeRequired",
                           String.valueOf(Integer.parseInt(noOfDocumentsWithAnnotations) *
                                          100));
      } else if ("progress".equals(data)) {
         // Query database for the latest state of the annotation migration.
         ResultSet rsIpmAnnotsMigrated = m_workspace.createResultSet("QipmAnnotsMigrated",
                                                                     null);
         String ipmAnnotsMigrated = rsIpmAnnotsMigrated.getStringValue(0);
         m_binder.putLocal("NoOfAnnotDocsMigrated", ipmAnnotsMigrated);

         ResultSet rsIpmAnnotsFailed = m_workspace.createResultSet("QipmAnnotsFailed",
                                                                   null);
         String ipmAnnotsFailed = rsIpmAnnotsFailed.getStringValue(0);
         m_binder.putLocal("NoOfAnnotDocsFailed", ipmAnnotsFailed);

         // Query database for the latest state of the supporting content
         // migration.
         ResultSet rsIpmSupContentMigrated = m_workspace.createResultSet("QipmSupContentMigrated",
                                                                         null);
         String ipmSupContentMigrated = rsIpmSupContentMigrated.getStringValue(0);
         m_binder.putLocal("NoOfSupDocsMigrated", ipmSupContentMigrated);

         ResultSet rsIpmSupContentFailed = m_workspace.createResultSet("QipmSupContentFailed",
                                                                       null);
         String ipmSupContentFailed = rsIpmSupContentFailed.getStringValue(0);
         m_binder.putLocal("NoOfSupDocsFailed", ipmSupContentFailed);

         int totalUnitsToWork = Integer.parseInt(noOfDocumentsWithAnnotations) +
            Integer.parseInt(noOfDocumentsWithSupportingContent);
         int totalUnitsProcessed = Integer.parseInt(ipmAnnotsMigrated) +
            Integer.parseInt(ipmAnnotsFailed) +
            Integer.parseInt(ipmSupContentMigrated) +
            Integer.parseInt(ipmSupContentFailed);

         m_binder.putLocal("Progress",
                           Math.floor(totalUnitsToWork == 0 ? 0 :
                                      (100 /
                                       new Float(totalUnitsToWork).floatValue()) *
                                      totalUnitsProcessed) + "");
      } else {
         throw new ServiceException("Unsupported data requested");
      }

      if (FileUtils.checkPathExists((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                                     "/migration.run"))) {
         m_binder.putLocal("MigrationStatus",
                           "RUNNING");
      } else if (FileUtils.checkPathExists((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                                            "/migration.pause"))) {
         m_binder.putLocal("MigrationStatus",
                           "PAUSED");
      } else if (FileUtils.checkPathExists((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                                            "/migration.stop"))) {
         m_binder.putLocal("MigrationStatus",
                           "STOPPED");
      } else if (FileUtils.checkPathExists((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                                            "/migration.purge"))) {
         m_binder.putLocal("MigrationStatus",
                           "PURGE");
      } else {
         m_binder.putLocal("MigrationStatus",
                           "STOPPED");
         m_binder.putLocal("FirstMigrationRunStarted", "true");
      }
   }

   /**
    * API to convert stored ipm annotation document and convert it to viewer
    * annotation document
    * @throws DataException
    * @throws ServiceException
    */
   public void migrateAnnotationById() throws ServiceException,
                                              DataException {
      String ipmparentid = m_binder.getLocal("ipmParentId");
      try {
         String ipmchildid = m_binder.getLocal("ipmChildId");
         Report.trace("imaging",
                      "Performing annotation migration for document id " +
                      ipmparentid,
                      null);
         Document document = IpmMigrationsUtils.convertMigratedAnnot(ipmparentid,
                                                                     ipmchildid,
                                                                     m_binder,
                                                                     m_workspace,
                                                                     m_service);
         IpmMigrationsUtils.saveAnnotationAsAttachment(document,
                                                       ipmparentid,
                                                       m_binder,
                                                       m_workspace,
                                                       m_service);

         m_binder.putLocal("migrationFlag", "S");
         m_binder.putLocal("migrationMsg", "");
      } catch (Exception e) {
         Report.error("imaging",
                      "Failed to migrate annotations for document id " +
                      ipmparentid,
                      e);
         m_binder.putLocal("migrationFlag", "F");
         m_binder.putLocal("migrationMsg", e.toString());
      }
   }

   /**
    * API to perform conversion of ipm annotation document and save it as new
    * attachemnt of ipm parent
    * @throws DataException
    * @throws ServiceException
    */
   public void convertAndSaveAnnotationById() throws ServiceException, DataException {
         String ipmparentid = m_binder.getLocal("ipmParentId");
         String primaryFilePath = m_binder.getLocal("annotationFilePath");

         Report.trace("imaging",
                            "Performing annotation conversion for document id " +
                            ipmparentid,
                            null);
         Report.trace("imaging",
                            "Old Annotation filePath is " +
                            primaryFilePath,
                            null);
         Document document = new Document();
         
         File primayAnnotFile = new File(primaryFilePath);
         FileInputStream annotStream = null;
         try {
        	 annotStream = new FileInputStream(primayAnnotFile);
         } catch(FileNotFoundException fex) {
        	 throw new ServiceException(fex);
         }
         if (annotStream != null) {
        	 IpmMigrationsUtils.convertAnnot(annotStream, document, m_binder, m_workspace);
             IpmMigrationsUtils.saveAnnotationAsAttachment(document,
                                                           ipmparentid,
                                                           m_binder,
                                                           m_workspace,
                                                           m_service);
             return;
         }
         throw new ServiceException("Un-expected Error.");
     }
   
   /**
    * API to save a supporting content file as new attachment of ipm parent
    * @throws DataException
    * @throws ServiceException
    */
   public void saveSupContent() throws ServiceException, DataException {
         String ipmparentid = m_binder.getLocal("ipmParentId");
         String primaryFilePath = m_binder.getLocal("supContentFilePath");
         String supContentKey = m_binder.getLocal("supContentKey");
         
         File primaySupContentFile = new File(primaryFilePath);
         FileInputStream supContentStream = null;
         try {
        	 supContentStream = new FileInputStream(primaySupContentFile);
         } catch(FileNotFoundException fex) {
        	 throw new ServiceException(fex);
         }
         if (supContentStream != null) {
             IpmMigrationsUtils.saveSupContentStreamAsAttachment(ipmparentid,
            		 supContentStream,
            		 supContentKey,
            		 null,
            		 m_binder,
            		 m_workspace,
            		 m_service);
             return;
         }
         throw new ServiceException("Un-expected Error.");
     }

   /**
    * API to migrate ipm supplementary document
    * @throws DataException
    * @throws ServiceException
    */
   public void migrateSupContentById() throws ServiceException,
                                              DataException {
      String ipmparentid = m_binder.getLocal("ipmParentId");
      String ipmchildid = m_binder.getLocal("ipmChildId");
      try {
         String ipmkey = m_binder.getLocal("ipmKey");
         Report.trace("imaging",
                      "Performing supporting content migration for document id " +
                      ipmparentid,
                      null);
         IpmMigrationsUtils.saveSupportingContentAsAttachment(ipmparentid,
                                                              ipmchildid,
                                                              ipmkey,
                                                              m_binder,
                                                              m_workspace,
                                                              m_service);
         m_binder.putLocal("migrationFlag", "S");
         m_binder.putLocal("migrationMsg", "");
      } catch (Exception e) {
         Report.error("imaging",
                      "Failed to migrate annotations for document id " +
                      ipmparentid,
                      e);
         m_binder.putLocal("migrationFlag", "F");
         m_binder.putLocal("migrationMsg", e.toString());
      }
   }

   /**
    * api to perform actual migration of ipm documents using
    * IpmMigrationThread workers. The number of worker threads is read from
    * the environment; the method returns once all workers have finished.
    * @throws DataException
    * @throws ServiceException
    */
   public void migrateData() throws ServiceException, DataException {
      int ipmMigrationWorkerThreadsPerNode =
         SharedObjects.getEnvironmentInt("IpmMigrationWorkerThreadsPerNode",
                                         10);// This can be configured based on
      // machine capacity

      Thread migrationThreads[] = new Thread[ipmMigrationWorkerThreadsPerNode];

      int threadCount;

      // start all migration threads
      for (threadCount = 0; threadCount < ipmMigrationWorkerThreadsPerNode; threadCount++) {
         IpmMigrationThread ipmMigrationThread = new IpmMigrationThread(m_workspace);
         migrationThreads[threadCount] =
               new Thread(ipmMigrationThread,
                          IpmMigrationConstants.IPM_MIGRATION_THREAD_NAME +
                          "." + threadCount);
         migrationThreads[threadCount].start();
      }

      // Now we wait for all threads to stop.
      for (threadCount = 0; threadCount < ipmMigrationWorkerThreadsPerNode; threadCount++) {
         try {
            if (migrationThreads[threadCount] != null) {
               migrationThreads[threadCount].join();
            }
         } catch (InterruptedException exception) {
            Report.error("imaging",
                               "Interrupted while waiting for ipm migration threads to join.",
                               exception);
         }
      }
   }

   /**
    * Preview Action which migrates the annotations and supporting content of
    * an IPM document and puts the viewer url into the binder
    * @throws DataException
    * @throws ServiceException
    */
   public void previewMigration() throws ServiceException,
                                         DataException {

      ResultSet annotations = m_binder.getResultSet("IPM_ANNOTATIONS");
      if (annotations != null && !annotations.isEmpty()) {

         // select the first row (and only row)
         annotations.first();

         String annotationDocumentDid = annotations.getStringValueByName("ipmChildId");

         m_binder.putLocal("ipmParentId",
                           m_binder.getLocal("ipmParentId"));
         m_binder.putLocal("ipmChildId",
                           annotationDocumentDid);

         Service service =
            IpmMigrationsUtils.createDummyService(m_binder,
                                                  m_workspace);
         service.executeServiceSimple("IMAGING_MIGRATE_ANNOTATIONS_BY_ID");
      }

      ResultSet supContent = m_binder.getResultSet("IPM_SUPCONTENT");

      if (supContent.first()) {
         // loop through the rows
         while (supContent.isRowPresent()) {

            String supcontentDocumentDid = supContent.getStringValueByName("ipmChildId");

            m_binder.putLocal("ipmParentId",
                              m_binder.getLocal("ipmParentId"));
            m_binder.putLocal("ipmChildId",
                              supcontentDocumentDid);

            Service service =
               IpmMigrationsUtils.createDummyService(m_binder,
                                                     m_workspace);
            service.executeServiceSimple("IMAGING_MIGRATE_SUPCONTENT_BY_ID");

            supContent.next();
         }
      }

      DataResultSet clientConfiguration = SharedObjects.getTable("oracle.wcc.adf_Configuration");
      if (clientConfiguration == null) return;
      int configKeyIndex = ResultSetUtils.getIndexMustExist(clientConfiguration,
                                                            "configKey");
      int configValueIndex = ResultSetUtils.getIndexMustExist(clientConfiguration,
                                                              "configValue");

      Vector config = clientConfiguration.findRow(configKeyIndex,
                                                  "oracle.wcc.adf.url.wccdoc");
      if (config != null) {
         m_binder.putLocal("wccUiViewerUrl",
                           ((String) config.get(configValueIndex)).replace("{?dDocName,dID}",
                                                                           "?dID=" +
                                                                           m_binder.getLocal("ipmParentId")));
      }
   }

   /**
    * api to create file which controls IPM migration/purge operation
    * @throws DataException
    * @throws ServiceException
    */
   public void controlMigration() throws ServiceException,
                                         DataException {
      // Get the action request parameter
      String action = m_binder.getLocal("action");

      if (action == null ||
          !(action.equals("run") ||
            action.equals("pause") ||
            action.equals("stop") ||
            action.equals("resume") ||
            action.equals("retryFailures") || action.equals("purge"))) {
         throw new ServiceException("Invalid migration action specified");
      }

      if (action.equals("retryFailures")) {
         m_workspace.execute("UipmResetFailedAnnotStatus", null);
         m_workspace.execute("UipmResetFailedSupContentStatus", null);
         return;
      }

      if (action.equals("purge")) {
         /*
          * If purge action is requested, then following are to be checked: 1.
          * migration is stopped 2. ipm annotations table exists 3. Migration
          * for all annotations should be SUCCESS 4. Migration for all
          * supporting contents should be SUCCESS
          */

         validatePurgeOperation();
      }

      // Based on the action requested, determine which file to create/rename
      // to store
      // current action toggle value.
      Report.trace("imaging",
                         "Change migration to state to " + action,
                         null);

      boolean migrationInSameState = isMigrationInState(action);

      if (!migrationInSameState) {
         changeMigrationToState(action);
      }
   }

   /**
    * Checks the pre-requisites of an ipm PURGE: 1. migration is stopped 2.
    * ipm annotations table exists 3. Migration for all annotations should be
    * SUCCESS 4. Migration for all supporting contents should be SUCCESS
    * @throws DataException
    * @throws ServiceException
    */
   public void validatePurgeOperation() throws ServiceException, DataException {
      if (!isMigrationInState("stop")) {
         throw new ServiceException("Migration should be stopped first.");
      }

      boolean ipmAnnotationsTableExist = IpmMigrationsUtils.checkIfIpmAnnotationsTableExist();

      if (!ipmAnnotationsTableExist) {
         throw new ServiceException("!csIpmAnnotTableNotPresent");
      }

      ResultSet rsNonSuccess = m_workspace.createResultSet("QipmAnnotationsNonSuccessfulRows",
                                                           null);
      if (rsNonSuccess != null && rsNonSuccess.isRowPresent() &&
          !rsNonSuccess.getStringValue(0).equals("0")) {
         throw new ServiceException("!csMigrationNotCompleted");
      }

      rsNonSuccess = m_workspace.createResultSet("QipmSupContentNonSuccessfulRows",
                                                 null);
      if (rsNonSuccess != null && rsNonSuccess.isRowPresent() &&
          !rsNonSuccess.getStringValue(0).equals("0")) {
         throw new ServiceException("!csMigrationNotCompleted");
      }
   }

   /**
    * API to check migration/purge states by the presence of the
    * corresponding state file
    * @param state state name, e.g. run, pause, stop or purge
    * @return true if the state file exists
    * @throws ServiceException
    * @throws DataException
    */
   public boolean isMigrationInState(String state) throws ServiceException,
                                                          DataException {
      return FileUtils.checkPathExists((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                                        "/migration." + state));
   }

   /**
    * Api to change migration state
    * @param state new state
    * @throws ServiceException
    * @throws DataException
    */
   public void changeMigrationToState(String state) throws ServiceException,
                                                           DataException {
      String[] matchingFileNames = FileUtils.getMatchingFileNames(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR,
                                                                  "migration*");
      if ("run".equals(state)) {
         m_workspace.execute("UipmResetAnnotStatus", null);
         m_workspace.execute("UipmResetSupContentStatus", null);
      }

      if ("resume".equals(state)) {
         state = "run";
      }

      if (matchingFileNames == null || matchingFileNames.length == 0) {
         if ("run".equals(state)) {
            try {
               new File(IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                        "/migration.run").createNewFile();
            } catch (IOException e) {
               throw new ServiceException("Unable to create " + "migration." +
                                          state + " file");
            }
         }
      } else {
         FileUtils.renameFile((IpmMigrationConstants.IPM_MIGRATION_BASE_DIR + "/" + matchingFileNames[0]),
                              (IpmMigrationConstants.IPM_MIGRATION_BASE_DIR +
                               "/migration." + state));
      }
   }

   /**
    * API to create document security entries into the database from an
    * uploaded application.xml
    *
    * @throws ServiceException
    * @throws DataException
    */
   public void importDocumentPermissionsFromApplicationXML() throws ServiceException, DataException
   {
      Vector v = m_binder.getTempFiles();

      if (v.size() <= 0) {
         // Uploaded file could not be found.
         String msg = LocaleUtils.encodeMessage("wwUploadFileNotFound", null);
         throw new ServiceException(msg);
      }

      // Get the first file (there should be only one)
      String fileName = (String) v.elementAt(0);
      IpmMigrationsUtils.parseApplicationXMLAndAddDocumentSecurity(fileName, m_workspace);
      m_binder.putLocal("DocumentPermissionsImportSuccessful", "true");
   }

   /**
    * Service to perform actual IPM purge using IpmPurgeThread workers. The
    * number of worker threads is read from the environment; the method
    * returns once all workers have finished.
    * @throws DataException
    * @throws ServiceException
    */
   public void purgeOldIpmData() throws ServiceException, DataException {
      int ipmPurgeWorkerThreadsPerNode =
         SharedObjects.getEnvironmentInt("IpmPurgeWorkerThreadsPerNode",
                                         10);

      Thread purgeThreads[] = new Thread[ipmPurgeWorkerThreadsPerNode];

      int threadCount;
      // start all purge threads
      for (threadCount = 0; threadCount < ipmPurgeWorkerThreadsPerNode; threadCount++) {
         IpmPurgeThread ipmPurgeThread = new IpmPurgeThread(m_workspace);
         purgeThreads[threadCount] =
               new Thread(ipmPurgeThread,
                          IpmMigrationConstants.IPM_PURGE_THREAD_NAME + "." +
                          threadCount);
         purgeThreads[threadCount].start();
      }

      // Now we wait for all threads to stop.
      for (threadCount = 0; threadCount < ipmPurgeWorkerThreadsPerNode; threadCount++) {
         try {
            if (purgeThreads[threadCount] != null) {
               purgeThreads[threadCount].join();
            }
         } catch (InterruptedException exception) {
            Report.error("imaging",
                               "Interrupted while waiting for ipm purge threads to join.",
                               exception);
         }
      }
   }

   /**
    * Returns the version information of this class
    */
   public static Object idcVersionInfo(Object arg) {
      String version =
         "releaseInfo=dev,releaseRevision=$Rev: 151316 $";
      return version;
   }
 }
