/*
 * Files documents in batches.
 */
package oracle.imaging;

import java.io.InputStream;
import java.util.List;

public interface BatchService
{
  String indexBatchDocument(Batch openBatch, InputStream document, List<Document.FieldValue> fieldValues, String fileName,
                            boolean submitToWorkflow, String tenant) throws ImagingException;

  String findDocumentForBatchSequence(long batchId, long sequenceNumber) throws ImagingException;
}
