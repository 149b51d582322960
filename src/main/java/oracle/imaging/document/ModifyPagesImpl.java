/*
 * Applies a list of page changes to a stored document and rewrites both its content and its
 * annotations in the repository. modifyPageOrder loads the cached file and the annotation set,
 * keeps a temporary rollback copy, and then runs three passes in fixed order: inserts and appends,
 * then deletes, then moves. Each pass reads and replaces the shared documentStream field and edits
 * documentAnnotationMgr in step with the pages, so every pass sees the document left by the one
 * before. The content is written first. If writing the annotations then fails, the rollback copy
 * is written back instead, and the call fails.
 */
package oracle.imaging.document;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.RegistryElementDescriptor;
import javax.persistence.EntityManager;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.PageChange;
import oracle.imaging.RenderingException;
import oracle.imaging.application.ApplicationServiceUtils;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.Pair;
import oracle.imaging.common.ServerUtils;
import oracle.imaging.common.TempFileManager;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.TimingLogPoint;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.pagecache.RenderPageCache;
import oracle.imaging.render.OrdImageImpl;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.repository.UpdateDocumentData;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;
import oracle.ord.media.jai.ops.WrapNullDescriptor;

public class ModifyPagesImpl
{
    protected IpmLogger localLogger = IpmLogger.getServiceLogger(this);
    /**
     * Supplies the local path of the document's cached content; the cached entry is removed once a
     * change finishes.
     */
    private RenderPageCache cacheCx;
    /**
     * Holds the document currently loaded for page work. Each pass reads its page count and
     * produces the next stream from it, and it is disposed at the end of every modifyPageOrder
     * call.
     */
    private OrdImageImpl imageProcessor;
    /**
     * Annotation set for the document being changed. It is replaced at the start of each
     * modifyPageOrder call and edited by each pass.
     */
    private AnnotationSet documentAnnotationMgr;

    /**
     * Output of the most recent pass that changed pages; it stays null until such a pass runs and
     * is what gets written to the repository.
     */
    private InputStream documentStream = null;
    /**
     * First holds the annotations read from the repository, then their serialized form for the
     * write.
     */
    private InputStream annotStream = null;

    public ModifyPagesImpl() throws ImagingException
    {
        // Uses the shared render page cache and a new image processor.
        this(RenderPageCache.getInstance(), new OrdImageImpl());
    }

    ModifyPagesImpl(RenderPageCache cacheCx, OrdImageImpl imageProcessor)
    {
        // This package-level constructor lets callers in the package supply both collaborators.
        this.cacheCx = cacheCx;
        this.imageProcessor = imageProcessor;
    }

    /**
     * Modifies the pages of a document.
     *
     * @param definitionManager Application's {@link DefinitionManager}
     * @param appId Id of the application containing the document.
     * @param document Document to be modified.
     * @param pageChanges List of {@link PageChange PageChanges}.
     * @throws ImagingException 
     * 
     */
    public void modifyPageOrder(DefinitionManager<Application> definitionManager, long appId, Document document, List<PageChange> pageChanges) throws ImagingException, RenderingException
    {
        String methodName = "modifyPageOrder";
        TimingLogPoint lp = this.localLogger.logEnteringMethod(methodName, this.getClass());
        // An empty list returns before any repository or file work.
        if (pageChanges.isEmpty())
            return;

        ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
        // The repository is chosen from the application's context data.
        RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);

        String documentId = document.getId();
        File rollbackCopy = null;

        try
        {
             /* Get a copy of the original document. 
             * Used to restore the document in the repository when setting
             * the updated annotations fails */
            String documentSourcePath = this.cacheCx.getDocumentCachePath(document);

            // load in annotations
            annotStream = repository.getAnnotations(documentId, -1, contextData);

            String origDocumentName = document.getName();
            // The temporary file is named after the document.
            rollbackCopy = TempFileManager.createTempFile(origDocumentName, ".tmp");
            // Copies the cached file before any change, so the copy holds the original content for
            // the restore path below.
            ServerUtils.pipeFiles(new File(documentSourcePath), rollbackCopy);
            
            // Now that we have the original doc and annotations, do the page modifications
            AnnotSerializer serializer = new AnnotSerializer();

            // if we have no annotation data, create a set to store annotions in
            if (null == annotStream)
            {
                // With no stored annotations an empty set is used, so the passes can always move,
                // delete and shift annotations.
                this.documentAnnotationMgr = new AnnotationSet();
            }
            else
            {
                this.documentAnnotationMgr = serializer.deserializeAnnotationStream(annotStream);
            }

            // determine how many pages in the original
            this.imageProcessor.fromFile(documentSourcePath);
            // Page count of the original document; the insert pass measures inserted pages against
            // it.
            int pageCount = this.imageProcessor.getPageCount();

            // Check the JAI OperationRegistry for the wrapnull operation.  If it's not present, add it.
            initMissingJAIDescriptors();

            // Sort the changes into their appropriate bucket
            processInsertAppendOps(pageChanges, pageCount);
            // Re-read after inserts so that the delete bounds use the grown count. Example: 5
            // pages plus a 2-page append gives 7, so deleting page 7 is allowed.
            pageCount = this.imageProcessor.getPageCount();
            // Deletes run before moves, so move page numbers refer to the document after
            // deletions.
            processDeleteOps(pageChanges, pageCount);
            pageCount = this.imageProcessor.getPageCount();
            processMoveOps(pageChanges, pageCount);

            IpmSystemConfig ipmSystemConfig = new IpmSystemConfig();
            int documentFileTimeOut = ipmSystemConfig.getDocumentFileTimeout();
            // The application is loaded afresh, with its document permissions cleared, before it
            // goes into UpdateDocumentData.
            Application application = getTargetApplication(new NameId(appId));
            UpdateDocumentData udd = new UpdateDocumentData(document.getName(), null, application, false, documentFileTimeOut);
            // The changed content is written before the annotations, using the output of the last
            // pass that changed pages.
            repository.updateDocument(documentId, this.documentStream, udd, contextData);

	        //before closing the original stream, need to get another copy of the orig document cause if there are problems when we set the annotations
	        //we have to make sure we can re-set the original document.
	    	FileInputStream rollbackCopyFileInputStream = new FileInputStream(rollbackCopy);
	    	// Opened before the annotation write so that the original content is ready if that
	    	// write fails.
	    	BufferedInputStream bis = new BufferedInputStream(rollbackCopyFileInputStream);
            try 
            {
	            // now serialize the annotations and write them
                this.annotStream = serializer.serializeAnnotations(this.documentAnnotationMgr);
                // Serialization and the write are both inside the try, so a failure in either one
                // logs the exception, writes the rollback copy back through bis, leaves the
                // stored annotations as they were and fails the call.
                repository.setAnnotations(documentId, annotStream, contextData, true);
            }
            catch(Exception e)
            {
            	//there was a problem setting the annotations. We need to reset the document to its original state because that's the best
            	//we can do. The annotations can be thought of as metadata at this stage. 
	        	//If the annotations existed before,  whatever state they were in will be preserved by not calling set annotations here. 
            	//This means the edits that were done in this call are not applied (which is expected because we failed).
        		ExceptionHandler.logException(e);
        		//if we are here, then the best we can do is reset the original doc. 
     	        repository.updateDocument(documentId, bis, udd, contextData);
     	        throw new ImagingException(SessionContext.getUserLocale(), e);
            }
            finally
            {
	            //close the streams
	            if(null != bis) bis.close();
	            // The streams over the rollback copy are closed before the outer finally deletes the
	            // file. This cleanup runs whether or not the restore happened.
	            if(null != rollbackCopyFileInputStream) rollbackCopyFileInputStream.close();
	            // The cached copy no longer matches the stored content, so it is dropped on both
	            // paths.
	            this.cacheCx.removeDocument(document);
            }

        }
        catch (IOException e)
        {
            // IOExceptions from copying, opening the rollback file or closing streams become
            // ImagingException. ImagingExceptions from the passes pass through unchanged.
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        finally
        {
            if (null != rollbackCopy)
            {
                rollbackCopy.delete();
            }
            if (null != this.imageProcessor)
            {
                // Runs on every exit, so the image processor is disposed even after a failure.
                this.imageProcessor.dispose();
            }
            this.localLogger.exiting(lp);
        }
    }

    /**
     * Helper method that registers the wrapnull descriptor if it is missing from the JAI operation registry.
     */
    private void initMissingJAIDescriptors()
    {
        // Uses JAI's process-wide default registry, so a registration here is seen by every later
        // JAI use in the process.
        OperationRegistry operationRegistry = JAI.getDefaultInstance().getOperationRegistry();

        // The lookup makes repeat calls do nothing: only the first call registers the descriptor
        // and its factory. It is called before the page passes run.
        if( operationRegistry.getDescriptor("rendered", "wrapnull") == null )
        {
            Object descriptor = new WrapNullDescriptor();
            operationRegistry.registerDescriptor((RegistryElementDescriptor) descriptor);
            // The factory is registered under the "rendered" mode with an empty product name and
            // paired with the same descriptor object.
            operationRegistry.registerFactory("rendered", "wrapnull", "", descriptor);
        }
    }

    /**
     * Processes all of the PageChange.ChangeType.MovePage operations in the list. 
     * <p>
     * Note that the source pages must exist, but they may be out of order (i.,e. not a match 
     * between currentPageNumber & and newPageNumber for all moves).
     * </p>
     * @param pageChanges The list of page changes to be processed.
     * @param pageCount The number of pages in the document before these changes are made
     * @throws ImagingException
     */
    private void processMoveOps(List<PageChange> pageChanges, int pageCount) throws ImagingException
    {
        final String methodName = "modifyPageOrder";
        TimingLogPoint lp = this.localLogger.logEnteringMethod(methodName, this.getClass());

        try
        {
            // Moves are collected in list order, so the image processor applies them in the same
            // order as the annotation moves made below.
            List<Pair<Integer, Integer>> moveList = new ArrayList<Pair<Integer, Integer>>();
            for (PageChange change : pageChanges)
            {
                if (PageChange.ChangeType.MovePage == change.getChangeType())
                {
                    // Page numbers above the count handed in, which is the count after deletes,
                    // are rejected with TCM-07028 naming the field. Both numbers of a change are
                    // checked before anything is recorded for it.
                    if (pageCount < change.getCurrentPageNumber())
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", methodName, "currentPageNumber = " + change.getCurrentPageNumber());
                    }
                    // check for out of range values in the target document
                    if (pageCount < change.getNewPageNumber())
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", methodName, "newPageNumber = " + change.getNewPageNumber());
                    }
                    //order of operations is important here
                    moveList.add(new Pair<Integer, Integer>(change.getCurrentPageNumber(), change.getNewPageNumber()));
                    // Annotations move as each change is read. If a later change fails, the
                    // exception leaves modifyPageOrder before anything is written to the
                    // repository.
                    this.documentAnnotationMgr.moveAnnotationsForPage(change.getCurrentPageNumber(), change.getNewPageNumber());
                }
            }
            if (0 != moveList.size())
            {
                // When an earlier pass produced a stream, it is loaded so that the moves act on
                // the changed document; otherwise the processor still holds the file loaded in
                // modifyPageOrder.
                if (null != this.documentStream)
                {
                    this.imageProcessor.fromStream(this.documentStream);
                    pageCount = this.imageProcessor.getPageCount();
                }
                // movePages returns the new content, which replaces documentStream for the final
                // write.
                this.documentStream = this.imageProcessor.movePages(moveList);
            }
        }
        catch (RenderingException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        catch (IOException e)
        {
            // IOExceptions from loading or moving are reported with TCM-02021.
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-02021");
        }
        finally
        {
            this.localLogger.exiting(lp);
        }

    }

    /**
     * Processes all of the PageChange.ChangeType.DeletePage operations in the list. 
     * <p>
     * Note that the pages must exist, but they may be out of order.
     * </p>
     * @param pageChanges The list of page changes to be processed.
     * @param pageCount The number of pages in the document before these changes are made
     * @throws ImagingException
     */
    private void processDeleteOps(List<PageChange> pageChanges, int pageCount) throws ImagingException
    {
        final String methodName = "modifyPageOrder";
        TimingLogPoint lp = this.localLogger.logEnteringMethod(methodName, this.getClass());

        try
        {
            // All delete numbers go to a single deletePages call rather than one call per page.
            List<Integer> pageNumberList = new ArrayList<Integer>();
            for (PageChange change : pageChanges)
            {
                if (PageChange.ChangeType.DeletePage == change.getChangeType())
                {
                    // A number above the count fails the whole pass before deletePages runs.
                    // Annotations of deletes listed earlier are already removed in memory, but
                    // nothing is written.
                    if (pageCount < change.getCurrentPageNumber())
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028", methodName, "currentPageNumber = " + change.getCurrentPageNumber());
                    }
                    pageNumberList.add(change.getCurrentPageNumber());
                    // The page's annotations are dropped as soon as its number is read.
                    this.documentAnnotationMgr.deleteAnnotationsForPage(change.getCurrentPageNumber());
                }
            }
            if (0 != pageNumberList.size())
            {
                // Same reload rule as the move pass: the output of the insert pass, if any, is
                // loaded first.
                if (null != this.documentStream)
                {
                    this.imageProcessor.fromStream(this.documentStream);
                    pageCount = this.imageProcessor.getPageCount();
                }
                this.documentStream = this.imageProcessor.deletePages(pageNumberList);
            }
        }
        catch (RenderingException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        catch (IOException e)
        {
            throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-02021");
        }
        finally
        {
            this.localLogger.exiting(lp);
        }

    }

    /**
     * Processes all of the PageChange.ChangeType.AppendPage & .InsertPage operations in the list. 
     * <p>
     * The pages to add are taken from the upload files referenced by the changes' upload tokens.
     * </p>
     * @param pageChanges The list of page changes to be processed.
     * @param pageCount The number of pages in the document before any changes are made
     * @throws ImagingException
     */
    private void processInsertAppendOps(List<PageChange> pageChanges, int pageCount) throws ImagingException
    {
        final String methodName = "modifyPageOrder";
        TimingLogPoint lp = this.localLogger.logEnteringMethod(methodName, this.getClass());

        try
        {
            // now handle the insert and appends
            for (PageChange change : pageChanges)
            {
                SessionData.UploadFile uploadFile = null;

                // Other change types are skipped here and handled by the later passes.
                if (PageChange.ChangeType.AppendPage == change.getChangeType() || PageChange.ChangeType.InsertPage == change.getChangeType())
                {
                    String uploadToken = change.getUploadToken();
                    // The pages come from a file uploaded in the same session and found by its
                    // token; a token with no file fails with TCM-02024.
                    uploadFile = SessionContext.getSessionData().getUploadFile(uploadToken);
                    if (uploadFile == null)
                    {
                        throw new ImagingException(SessionContext.getUserLocale(), "TCM-02024");
                    }

                    if (PageChange.ChangeType.AppendPage == change.getChangeType())
                    {
                        // Each call works on the processor's current document, and its result
                        // replaces documentStream.
                        this.documentStream = this.imageProcessor.appendPages(uploadFile.getFile());
                    }
                    else
                    {
                        // this is a inserted page set
                        this.documentStream = this.imageProcessor.insertPages(change.getNewPageNumber(), uploadFile.getFile());

                        // the imageProcessor can give the current page number after the insert
                        // to determine the number of inserted pages, subtract the pageCount before 
                        // the insert from it
                        int countPagesInserted = this.imageProcessor.getPageCount() - pageCount;
                        // Example: pageCount 5 and a 3-page upload give a count of 8, so 3 pages
                        // were inserted. The annotation set receives the old count, the change's
                        // new page number (where the pages went in) and that 3.
                        this.documentAnnotationMgr.shiftAnnotationsForInsert(pageCount, change.getNewPageNumber(), countPagesInserted);
                    }
                    pageCount = this.imageProcessor.getPageCount();
                }
            }
        }
        catch (RenderingException e)
        {
            // RenderingException from appending or inserting is wrapped without a TCM code.
            throw new ImagingException(SessionContext.getUserLocale(), e);
        }
        finally
        {
            this.localLogger.exiting(lp);
        }
    }

    /**
     * Fetch an application.
     * @param appNameId The NameId of the application to fetch.
     * @return The application.
     * @throws ImagingException Fetching the application fails or the application does not exist.
     */
    private Application getTargetApplication(NameId appNameId) throws ImagingException
    {
        EntityManager em = null;
        // An invalid NameId fails here, before any entity manager is opened.
        DefinitionManager.validateNameId(appNameId);

        DefinitionManager<Application> definitionManager;
        // The definition manager is built with the VIEWDOCUMENT ability and looks up the same
        // appId that modifyPageOrder received.
        definitionManager = new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.VIEWDOCUMENT);
        em = definitionManager.openEntityManager();
        try
        {
        Application application = definitionManager.retrieveDefinition(em, appNameId, false, false);
        if (application != null)
        {
            // Only properties, field definitions and workflow configuration are passed to
            // copySections for the application sent with the update.
            Application.SectionSet sectionSet = Application.SectionSet.of(new Application.SectionFlag[]{Application.SectionFlag.PROPERTIES,
                    Application.SectionFlag.FIELDDEFINITIONS, Application.SectionFlag.WORKFLOWCONFIG});
            ApplicationServiceUtils appUtils = new ApplicationServiceUtils();
            appUtils.copySections(application, sectionSet);
            // Document permissions are cleared, so the application handed to UpdateDocumentData
            // carries none.
            application.setDocumentPermissions(null);
        }
        else
        {
            // A missing application fails with TCM-00026.
            throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026");
        }
        return application;
        }
        finally
        {
            definitionManager.closeEntityManager(em);
        }
    }

}
