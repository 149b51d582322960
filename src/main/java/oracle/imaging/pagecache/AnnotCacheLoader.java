/*
 * Loads a document version's annotation set, as the current user's annotation rights let it be
 * seen, into a file of the cache location; the entry keeps the status the document has now.
 */
package oracle.imaging.pagecache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.annotation.IpmAnnotationSecurityImpl;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.document.DocumentServiceUtils;
import oracle.imaging.session.SessionContext;

public class AnnotCacheLoader
{
  private final String cacheLocation;

  public AnnotCacheLoader(String cacheLocation)
  {
    this.cacheLocation = cacheLocation;
  }

  public AnnotCacheEntry loadAnnotations(PageCacheRequest request) throws ImagingException
  {
    Document document = request.getDocument();
    String documentId = document.getId();
    long appId = new DocumentServiceUtils().getApplicationIdFromDocumentId(documentId);
    DefinitionManager<Application> definitions =
      new DefinitionManager<Application>(Application.class, DefinitionManager.Ability.VIEWDOCUMENT);
    File file = DocumentCacheLoader.cacheFile(cacheLocation,
      RenderPageCache.constructAnnotationCacheId(document, request.getSecurityFlags()) + ".annot");
    InputStream annotations = new IpmAnnotationSecurityImpl().getAnnotations(definitions, appId, documentId,
      document.getProperties().getVersion());
    if (annotations == null)
    {
      // None stored: the entry holds no file.
      return new AnnotCacheEntry(document.getProperties().getStatus(), null);
    }
    try
    {
      Files.copy(annotations, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e, "TCM-07024", new String[] {});
    }
    finally
    {
      try { annotations.close(); } catch (IOException e) { /* read already done */ }
    }
    return new AnnotCacheEntry(document.getProperties().getStatus(), file.getPath());
  }
}
