/*
 * What a document is updated with, besides its content: its new file name and field values (null
 * keeps them), its application, whether the annotations go with the new version, and how long the
 * document file may take.
 */
package oracle.imaging.repository;

import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Document;

public class UpdateDocumentData
{
  private final String fileName;
  private final List<Document.FieldValue> fieldValues;
  private final Application application;
  private final boolean versionAnnotations;
  private final int documentFileTimeout;

  public UpdateDocumentData(String fileName, List<Document.FieldValue> fieldValues, Application application,
                            boolean versionAnnotations, int documentFileTimeout)
  {
    this.fileName = fileName;
    this.fieldValues = fieldValues;
    this.application = application;
    this.versionAnnotations = versionAnnotations;
    this.documentFileTimeout = documentFileTimeout;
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

  public boolean isVersionAnnotations()
  {
    return versionAnnotations;
  }

  public int getDocumentFileTimeout()
  {
    return documentFileTimeout;
  }
}
