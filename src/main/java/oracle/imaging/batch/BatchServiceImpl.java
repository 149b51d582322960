/*
 * Runs the life cycle of capture batches: a batch is created open for a target application,
 * documents are indexed into it with increasing sequence numbers, and committing it marks it
 * closed. Other operations list, read, or delete empty batches, or find the document stored at a
 * given sequence number. Every public operation is bracketed by enterServiceOperation and
 * exitServiceOperation, with the exit in a finally block so that timing is closed on failure too.
 * Batch rows are read and saved through the shared systemManager, documents are created through
 * documentService, and each check of a batch's application runs against that application's
 * document permissions.
 */
package oracle.imaging.batch;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.xml.ws.WebServiceContext;

import oracle.imaging.Application;
import oracle.imaging.ApplicationService;
import oracle.imaging.BaseServiceImpl;
import oracle.imaging.Batch;
import oracle.imaging.BatchService;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.application.ApplicationServiceImpl;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.document.DocumentServiceImpl;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.imaging.system.SystemManager;

/**
 * <code>BatchServiceImpl</code> implements batch related operations on the IPM services.
 */
public class BatchServiceImpl extends BaseServiceImpl implements BatchService {
	
	/**
	 * Shared by every operation of this instance for reading, saving, listing and deleting batch
	 * records.
	 */
	private SystemManager systemManager = new SystemManager();
	/**
	 * Creates the indexed documents and lists the applications the user may view.
	 */
	private DocumentServiceImpl documentService = new DocumentServiceImpl();
	
	/**
	 * Create <code>BatchServiceImpl</code>.
	 * 
	 * @param wsContext <code>WebServiceContext</code>
	 */
	public BatchServiceImpl(WebServiceContext wsContext) {
		super(wsContext);	
	}

	/**
	 * Create <code>BatchServiceImpl</code>.
	 * 
	 * @param sessionData <code>SessionData</code>
	 */
	public BatchServiceImpl(SessionData sessionData) {
		super(sessionData);	
	}

	public Batch createBatch(NameId targetApp, NameId sourceInputId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("createBatch");
		try {
			// Both ids are validated before the application is loaded, so a malformed id fails
			// before any permission check or save.
			DefinitionManager.validateNameId(targetApp);
			DefinitionManager.validateNameId(sourceInputId);
			
			Application application = loadApplication(targetApp);
			checkCanCreateDocuments(application);
			
			// The new batch holds only the target application and originating input; all other
			// state is left for saveBatch and later operations.
			Batch createBatch = new Batch();
			createBatch.setTargetApp(application.toNameId());
			createBatch.setOriginatingInput(sourceInputId);
			
			logger.log(Level.FINE, "Saving Batch to Batches table");
			systemManager.saveBatch(createBatch);
			return createBatch;
		} finally {
			exitServiceOperation(logPoint);
		}
		
	}

	public void commitBatch(Batch finishedBatch) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("commitBatch");
		try {
			// The stored copy, not the caller's object, decides whether the batch exists and is
			// still open.
			Batch existingBatch = systemManager.getBatch(finishedBatch.getBatchId());
			if ( existingBatch == null ) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10006",
						                   new String[]{String.valueOf(finishedBatch.getBatchId())});
			}
			if ( existingBatch.getCurrentState() == Batch.BatchState.CLOSED ) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10003",
		                   				   new String[]{String.valueOf(existingBatch.getBatchId()), existingBatch.getTargetApp().getName()});
			}
			// Write permission is required on the stored target application and again on the one
			// the caller's object names, since the caller's object is what gets saved.
			checkCanCreateDocuments(loadApplication(existingBatch.getTargetApp()));
			if ( !ServerUtils.isValidRequestNameId(finishedBatch.getTargetApp())) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10005", new String[0]);
			}
			checkCanCreateDocuments(loadApplication(finishedBatch.getTargetApp()));
			
			finishedBatch.setCurrentState(Batch.BatchState.CLOSED);
			// The end time is replaced with the current time when it is missing, equals the epoch,
			// or lies before the start; for example, a start of 10:00 with an end of 09:00 gets
			// today's current time.
			if(finishedBatch.getEndTime() == null  || 
				    finishedBatch.getEndTime().equals(new Date(0)) || 
					finishedBatch.getStartTime().after(finishedBatch.getEndTime())) {
					logger.finer("Setting batch's end time to the current date and time");
					finishedBatch.setEndTime(new Date());
				}
			logger.log(Level.FINE, "Saving closed batch to batches table");
			systemManager.saveBatch(finishedBatch);
		} finally {
			exitServiceOperation(logPoint);
		}
		
	}
	
	public String addDocumentToBatch(final Batch openBatch, final String documentToken,
									 final List<Document.FieldValue> fieldValues, String fileName, final boolean submitToWorkflow)
			throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("addDocumentToBatch");
		try
		{
			// Get the uploaded file from the session data
			SessionData.UploadFile uploadFile = SessionContext.getSessionData().getUploadFile(documentToken);
			if (uploadFile == null) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024", new String[0]);
			}
			
			logger.log(Level.FINEST, "Loading uploaded document stream");
			FileInputStream stream = null;
			try {
				// Indexing and saving happen while the stream is open, and the save persists the
				// document count that indexBatchDocument just advanced on openBatch.
				stream = new FileInputStream(uploadFile.getFile());
				String docId = indexBatchDocument(openBatch, stream, fieldValues, fileName, submitToWorkflow, null);
				systemManager.saveBatch(openBatch);
				return docId;
			} finally {
				// The upload is removed from the session only when the stream was opened, so an
				// upload whose file could not be opened stays in the session.
				if (stream != null) {
					stream.close();
					SessionContext.getSessionData().deleteUploadFile();
				}
			}
		} catch (IOException e) {
			// An IOException from opening or closing the file is reported with the file name, or
			// with an empty name when none was given.
			String eFileName = "";
			if (fileName != null && !fileName.isEmpty()) {
				eFileName = fileName;
			}
			throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-02012",
					new String[]{eFileName});
		} finally {
			exitServiceOperation(logPoint);
		}
	}
	
	public String indexBatchDocument(final Batch openBatch, InputStream document,
									 final List<Document.FieldValue> fieldValues, String fileName,
									 final boolean submitToWorkflow, String tenant)
			throws ImagingException {
		String methodName = "indexBatchDocument";
		TimingLogPoint logPoint = enterServiceOperation("indexBatchDocument");
		try {
			// check that the specified batch does exist and is open
			if ( openBatch == null ) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10007", new String[0]);
			}
			// Existence and open state come from the stored batch, while the sequence number below
			// comes from the count on the caller's object.
			Batch existingBatch = systemManager.getBatch(openBatch.getBatchId());
			if ( existingBatch == null ) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10006",
						                   new String[]{String.valueOf(openBatch.getBatchId())});
			}
			if ( existingBatch.getCurrentState() == Batch.BatchState.CLOSED ) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10002",
		                   				   new String[]{String.valueOf(existingBatch.getBatchId()), existingBatch.getTargetApp().getName()});
			}
			
			logger.log(Level.FINEST, "Submitting indexed object to document service to save");
			// The next sequence number is one past the caller's successful count; for example, a
			// count of 4 gives sequence 5, and after a successful create the count becomes 5.
			Integer sequenceNum = openBatch.getSuccessfulDocCount()+1;
			logger.finest("Indexing "+fileName+" to Batch "+existingBatch.getBatchId()+" using sequence "+sequenceNum);
			String docId = documentService.createDocument(document, fileName, existingBatch.getTargetApp(), fieldValues, 
					                                      existingBatch.getBatchId(), sequenceNum, submitToWorkflow, tenant);
			// The count advances only after createDocument returns, so a failed create leaves it
			// unchanged; this method does not save the batch itself.
			openBatch.setSuccessfulDocCount(sequenceNum);
			return docId;
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public List<Batch> listBatches() throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("listBatches");
		try {
			SecurityMember user = getSessionData().getUser();
    		List<NameId> apps;
    		// With a session user the applications are filtered for that user; otherwise the
    		// overload without a user is used, and only batches of applications with view rights
    		// are listed.
    		if(user!=null){
    			apps = documentService.listTargetApplications(user, Document.Ability.VIEWDOCUMENT);
    		}
    		else{
        		apps = documentService.listTargetApplications(Document.Ability.VIEWDOCUMENT);
    		}
			return systemManager.listBatches(apps);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	
	public Batch getBatch(long batchId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("getBatch");
		try {
			Batch batch = loadBatch(batchId);
			Application batchApp = loadApplication(batch.getTargetApp());
			checkCanRetrieveDocuments(batchApp);
			return batch;
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	public void removeEmptyBatch(long batchId) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("removeEmptyBatch");
		try {
			Batch emptyBatch = loadBatch(batchId);
			Application batchApp = loadApplication(emptyBatch.getTargetApp());
			checkCanDeleteDocuments(batchApp);
			// A null count is treated as an empty batch, so only a count above zero blocks
			// deletion.
			if ( emptyBatch.getSuccessfulDocCount() != null && emptyBatch.getSuccessfulDocCount() > 0 ) {
				throw new ImagingException(SessionContext.getUserLocale(), "TCM-10008",
						                   new String[]{String.valueOf(batchId)});
			}
			systemManager.deleteBatchEntry(emptyBatch);
		} finally {
			exitServiceOperation(logPoint);
		}

	}

	public String findDocumentForBatchSequence(long batchId, long sequenceNumber) throws ImagingException {
		TimingLogPoint logPoint = enterServiceOperation("findDocumentForBatchSequence");
		try {
			Batch docBatch = loadBatch(batchId);
			Application batchApp = loadApplication(docBatch.getTargetApp());
			checkCanRetrieveDocuments(batchApp);
			// The repository is chosen from the target application's properties, and it finds the
			// document by batch id and sequence number.
			RepositoryManager repository = RepositoryManagerFactory.getInstance(batchApp.getProperties().getRepository());
			return repository.getBatchDocument(batchId, sequenceNumber, batchApp);
		} finally {
			exitServiceOperation(logPoint);
		}
	}

	
	
	/**
	 * Shared lookup for operations that take a batch id; a missing batch always fails with
	 * TCM-10006 carrying that id.
	 */
	private Batch loadBatch(long batchId) throws ImagingException {
		logger.log(Level.FINEST, "Loading batch info from database");
		Batch batch = systemManager.getBatch(batchId);
		if ( batch == null ) {
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-10006",
					                   new String[]{String.valueOf(batchId)});
		}
		return batch;
	}
	
	private Application loadApplication(NameId appId) throws ImagingException {
		// A new application service is built from the current session data on each call, so
		// permission results follow the session's user.
		ApplicationService appserv = new ApplicationServiceImpl(SessionContext.getSessionData());
		// History, workflow configuration, life-cycle policy and both security sections are left
		// out; callers here need only the document permissions.
		Application.SectionSet appSections = Application.SectionSet.allExcept(new Application.SectionFlag[]{
				                                                Application.SectionFlag.HISTORY, Application.SectionFlag.WORKFLOWCONFIG, 
				                                                Application.SectionFlag.LIFECYCLEPOLICY,Application.SectionFlag.SECURITY,
				                                                Application.SectionFlag.DOCUMENTSECURITY});
		return appserv.getApplication(appId, appSections);
	}
	
	private void checkCanCreateDocuments(Application application) throws ImagingException {
		// A null application or null permissions count as no write right, and all three cases fail
		// with TCM-08005.
		if ( application == null || application.getDocumentPermissions() == null ||
			 !application.getDocumentPermissions().getWrite())
		{
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-08005", new String[0]);
		}
	}
	
	private void checkCanRetrieveDocuments(Application application) throws ImagingException {
		if ( application == null || application.getDocumentPermissions() == null ||
			 !application.getDocumentPermissions().getView())
		{
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
		}
	}

	private void checkCanDeleteDocuments(Application application) throws ImagingException {
		// A missing delete right fails with the same message code, TCM-06002, that the retrieve
		// check uses.
		if ( application == null || application.getDocumentPermissions() == null ||
			 !application.getDocumentPermissions().getDelete())
		{
			throw new ImagingException(SessionContext.getUserLocale(), "TCM-06002", new String[0]);
		}
	}
}
