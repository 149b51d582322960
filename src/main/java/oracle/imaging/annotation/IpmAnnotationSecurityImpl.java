/*
 * Reads and writes a document's annotations in its repository with the current user's annotation
 * rights on the application's documents: a hidden annotation is left out of what a user without
 * the hidden right reads, and kept as stored when that user writes the others; writing an
 * annotation takes the right of its security setting (standard, restricted, hidden).
 */
package oracle.imaging.annotation;

import java.io.InputStream;
import java.util.Iterator;

import oracle.external.annots.ImagingBaseAnnot;
import oracle.external.annots.ImagingGuiAnnot;
import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.rendering.annotation.AnnotSerializer;
import oracle.imaging.rendering.annotation.AnnotationSet;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.repository.RepositoryManagerFactory;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;

public class IpmAnnotationSecurityImpl
{
  private final AnnotSerializer serializer = new AnnotSerializer();

  /** The annotations of the version (-1 for the latest) the user may see; an empty set when none are stored. */
  public InputStream getAnnotations(DefinitionManager<Application> definitionManager, long appId, String documentId,
                                    long version) throws ImagingException
  {
    ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
    RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
    InputStream stored = repository.getAnnotations(documentId, (int) version, contextData);
    AnnotationSet annotations = (stored == null) ? new AnnotationSet() : serializer.deserializeAnnotationStream(stored);
    Document.Permissions permissions = IpmSecurityManager.getDocumentPermissions(appId);
    for (Iterator<ImagingBaseAnnot> it = annotations.getAnnotationList().iterator(); it.hasNext();)
    {
      if (!maySee(it.next(), permissions))
        it.remove();
    }
    return serializer.serializeAnnotations(annotations);
  }

  public void setAnnotations(DefinitionManager<Application> definitionManager, long appId, String documentId,
                             InputStream annotations) throws ImagingException
  {
    setAnnotations(definitionManager, appId, documentId, annotations, -1);
  }

  /** Replaces the user's annotations; with a page count (not -1) each must lie on a page of the document. */
  public void setAnnotations(DefinitionManager<Application> definitionManager, long appId, String documentId,
                             InputStream annotations, int pageCount) throws ImagingException
  {
    if (annotations == null)
      return;
    AnnotationSet newSet = serializer.deserializeAnnotationStream(annotations);
    Document.Permissions permissions = IpmSecurityManager.getDocumentPermissions(appId);
    for (ImagingBaseAnnot annot : newSet.getAnnotationList())
    {
      if (!mayWrite(annot, permissions))
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-03035", new String[] {});
      if (pageCount != -1 && (annot.getPageNumber() < 1 || annot.getPageNumber() > pageCount))
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-07028",
                                   new String[] {"setAnnotations", "pageNumber = " + annot.getPageNumber()});
    }

    ApplicationContext contextData = definitionManager.getApplicationContextData(new NameId(appId));
    RepositoryManager repository = RepositoryManagerFactory.getInstance(contextData);
    InputStream stored = repository.getAnnotations(documentId, -1, contextData);
    if (stored != null)
    {
      for (ImagingBaseAnnot annot : serializer.deserializeAnnotationStream(stored).getAnnotationList())
      {
        if (!maySee(annot, permissions))
          newSet.addAnnotation(annot);
      }
    }
    repository.setAnnotations(documentId, serializer.serializeAnnotations(newSet), contextData, true);
  }

  private static String setting(ImagingBaseAnnot annot)
  {
    return annot instanceof ImagingGuiAnnot ? ((ImagingGuiAnnot) annot).getSecuritySetting() : null;
  }

  private static boolean maySee(ImagingBaseAnnot annot, Document.Permissions permissions)
  {
    return !"HIDDEN".equals(setting(annot)) || permissions.getAnnotateHidden();
  }

  private static boolean mayWrite(ImagingBaseAnnot annot, Document.Permissions permissions)
  {
    if ("HIDDEN".equals(setting(annot)))
      return permissions.getAnnotateHidden();
    if ("RESTRICTED".equals(setting(annot)))
      return permissions.getAnnotateRestricted();
    return permissions.getAnnotateStandard();
  }
}
