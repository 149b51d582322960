package oracle.imaging.viewer.view;

import java.io.Serializable;

/**
 * One view of the document the viewer shows (its pages, its thumbnails); a page that embeds the
 * viewer hands it a refresher, told each time the view is drawn anew.
 */
public class DocumentView implements Serializable
{
  /** Told when the view is drawn anew. */
  public interface ViewRefresher extends Serializable
  {
    void handleViewRefresh();
  }

  private ViewRefresher viewRefresher;

  public void setViewRefresher(ViewRefresher viewRefresher)
  {
    this.viewRefresher = viewRefresher;
  }

  /** Draws the view anew, telling its refresher. */
  public void refresh()
  {
    if (viewRefresher != null)
    {
      viewRefresher.handleViewRefresh();
    }
  }
}
