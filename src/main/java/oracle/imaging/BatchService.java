/*
 * Files documents in batches: a batch is created open for an application, documents are indexed
 * into it, and it is committed closed; batches are listed, read, and removed while empty.
 */
package oracle.imaging;

import java.io.InputStream;
import java.util.List;

public interface BatchService
{
  Batch createBatch(NameId targetApp, NameId sourceInputId) throws ImagingException;

  void commitBatch(Batch finishedBatch) throws ImagingException;

  List<Batch> listBatches() throws ImagingException;

  Batch getBatch(long batchId) throws ImagingException;

  void removeEmptyBatch(long batchId) throws ImagingException;

  String indexBatchDocument(Batch openBatch, InputStream document, List<Document.FieldValue> fieldValues, String fileName,
                            boolean submitToWorkflow, String tenant) throws ImagingException;

  String findDocumentForBatchSequence(long batchId, long sequenceNumber) throws ImagingException;
}
