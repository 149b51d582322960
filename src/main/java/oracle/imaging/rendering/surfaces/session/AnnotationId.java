/*
 * The id of an annotation: its document provider's code, its document's id, its type and a
 * unique part, written PROVIDER-DOCUMENT-TYPE-UNIQUE (the unique part may hold hyphens, the others
 * don't). The type PAGE with a page number as the unique part names a page.
 */
package oracle.imaging.rendering.surfaces.session;

import java.util.UUID;

import oracle.imaging.rendering.surfaces.annotations.base.Annotation;

public class AnnotationId
{
  private String providerCode;
  private String documentId;
  private String annotType;
  private String uniqueId;

  public AnnotationId(String providerCode, String documentId, String annotType)
  {
    this.providerCode = providerCode;
    this.documentId = documentId;
    this.annotType = annotType;
  }

  /** The id of a new annotation of the document. */
  public AnnotationId(ImagingDocument document, Annotation annotation)
  {
    this(document.getProviderCode(), document.getDocumentId(), String.valueOf(annotation.getAnnotationType()));
  }

  /** Parses an id as toString writes it. */
  public AnnotationId(String annotationId)
  {
    String[] parts = annotationId.split("-", 4);
    providerCode = parts[0];
    documentId = parts[1];
    annotType = parts[2];
    uniqueId = parts[3];
  }

  /** A new unique part, which no other id made here has. */
  public static String generateUniqueAnnotationId()
  {
    return UUID.randomUUID().toString();
  }

  public void randomizeUniqueId()
  {
    uniqueId = generateUniqueAnnotationId();
  }

  public boolean isSameDocument(ImagingDocument document)
  {
    return document != null && providerCode.equals(document.getProviderCode()) && documentId.equals(document.getDocumentId());
  }

  public String getProviderCode()
  {
    return providerCode;
  }

  public String getDocumentId()
  {
    return documentId;
  }

  public String getAnnotType()
  {
    return annotType;
  }

  public String getUniqueId()
  {
    return uniqueId;
  }

  @Override
  public String toString()
  {
    return providerCode + "-" + documentId + "-" + annotType + "-" + uniqueId;
  }
}
