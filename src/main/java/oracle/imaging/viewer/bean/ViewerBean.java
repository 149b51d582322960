package oracle.imaging.viewer.bean;

import java.io.Serializable;
import java.math.BigInteger;

import oracle.imaging.viewer.view.DocumentView;
import oracle.imaging.viewer.view.ImagingDocument;

/**
 * The document viewer of a session (bean viewerBean): the content server it reads from, the
 * document it shows with its page and thumbnail views, and the refresher a page that embeds it
 * hands in, told when annotations change or the annotation view closes.
 */
public class ViewerBean implements Serializable
{
  /** Told when the document's annotations changed and when the annotation view closes. */
  public interface AnnotationRefresher extends Serializable
  {
    void handleAnnotationsRefresh();

    void handleAnnotationViewRefresh();
  }

  private String serverInstance;
  private ImagingDocument currentDocument;
  private final DocumentView pageView = new DocumentView();
  private final DocumentView thumbnailView = new DocumentView();
  private AnnotationRefresher annotationRefresher;

  public String getServerInstance()
  {
    return serverInstance;
  }

  public void setServerInstance(String serverInstance)
  {
    this.serverInstance = serverInstance;
  }

  public ImagingDocument getCurrentDocument()
  {
    return currentDocument;
  }

  public DocumentView getPageView()
  {
    return pageView;
  }

  public DocumentView getThumbnailView()
  {
    return thumbnailView;
  }

  public void setAnnotationRefresher(AnnotationRefresher annotationRefresher)
  {
    this.annotationRefresher = annotationRefresher;
  }

  /** The document's properties changed: the views are drawn anew and the page told of the annotations. */
  public void refreshViewerOnDocPropRefresh()
  {
    pageView.refresh();
    thumbnailView.refresh();
    if (annotationRefresher != null)
    {
      annotationRefresher.handleAnnotationsRefresh();
    }
  }

  /** The document's security changed: it is read again, with what the user may now do, and drawn anew. */
  public void refreshViewerOnSecurityUpdate()
  {
    if (currentDocument != null)
    {
      currentDocument = new ImagingDocument(serverInstance, currentDocument.getId());
    }
    pageView.refresh();
    thumbnailView.refresh();
  }

  /** Shows the revision given (a new revision checked in, or one picked on the document's timeline). */
  public void updateDocumentRevision(BigInteger dID, Long createdOn, boolean initialContribution)
  {
    currentDocument = new ImagingDocument(serverInstance, dID.toString());
    pageView.refresh();
    thumbnailView.refresh();
  }
}
