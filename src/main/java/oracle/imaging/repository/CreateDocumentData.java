/*
 * What a new document is created from, besides its content: its file name, field values and
 * application, the batch it came in with (-1 for none), how long the document file may take and
 * the tenant.
 */
package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;

public class CreateDocumentData
{
  private final String fileName;
  private final List<Document.FieldValue> fieldValues;
  private final Application application;
  private final long batchId;
  private final long batchSequence;
  private final int documentFileTimeout;
  private final String tenant;

  public CreateDocumentData(String fileName, List<Document.FieldValue> fieldValues, Application application,
                            long batchId, long batchSequence, int documentFileTimeout, String tenant)
  {
    this.fileName = fileName;
    this.fieldValues = fieldValues;
    this.application = application;
    this.batchId = batchId;
    this.batchSequence = batchSequence;
    this.documentFileTimeout = documentFileTimeout;
    this.tenant = tenant;
  }

  public String getFileName()
  {
    return fileName;
  }

  public List<Document.FieldValue> getFieldValues()
  {
    return fieldValues;
  }

  public Application getApplication()
  {
    return application;
  }

  public long getBatchId()
  {
    return batchId;
  }

  public long getBatchSequence()
  {
    return batchSequence;
  }

  public int getDocumentFileTimeout()
  {
    return documentFileTimeout;
  }

  public String getTenant()
  {
    return tenant;
  }
}
