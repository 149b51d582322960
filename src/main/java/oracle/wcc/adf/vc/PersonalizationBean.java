/*
 * Holds preferences as plain state with no logic. Documents, libraries, folders, favorites and
 * assets each have a page size. Documents, folders and favorites also have a view type, and one
 * home page choice is held as well. getCurrentInstance reaches the bean through WccSessionData's
 * getter, not through an EL lookup. The setters store values as given.
 */
package oracle.wcc.adf.vc;

import java.io.Serializable;

/**
 * The user's view preferences for the session (kept by the session data, wccSessionData): the
 * home page, and each listing's page size and view (table or thumbnails).
 */
public class PersonalizationBean implements Serializable
{
  public enum ViewType { TABULAR_VIEW, THUMBNAIL_VIEW }

  public enum HomePageChoice { LIBRARIES, FAVORITES }

  /** The page sizes a listing offers. */
  public static final int[] ITEMS_PER_PAGE_CHOICES = { 10, 25, 50, 100 };

  /**
   * The default equals the second entry of ITEMS_PER_PAGE_CHOICES, so a fresh instance starts on
   * an offered size.
   */
  private static final int DEFAULT_PAGE_SIZE = 25;

  /**
   * A new instance starts on the libraries home page, with tabular views and 25 per page in every
   * listing.
   */
  private HomePageChoice m_HomePage = HomePageChoice.LIBRARIES;
  private ViewType m_DocumentsContextViewType = ViewType.TABULAR_VIEW;
  private ViewType m_FoldersContextViewType = ViewType.TABULAR_VIEW;
  private ViewType m_FavoritesContextViewType = ViewType.TABULAR_VIEW;
  private int m_DocumentsContextPageSize = DEFAULT_PAGE_SIZE;
  private int m_LibrariesContextPageSize = DEFAULT_PAGE_SIZE;
  private int m_FoldersContextPageSize = DEFAULT_PAGE_SIZE;
  private int m_FavoritesContextPageSize = DEFAULT_PAGE_SIZE;
  private int m_AssetsContextPageSize = DEFAULT_PAGE_SIZE;

  public static PersonalizationBean getCurrentInstance()
  {
    // This comes from the session data's getter, unlike the EL resolution used by the other beans'
    // getCurrentInstance.
    return WccSessionData.getCurrentInstance().getPersonalizationBean();
  }

  public HomePageChoice getHomePage()
  {
    return m_HomePage;
  }

  public void setHomePage(HomePageChoice homePage)
  {
    m_HomePage = homePage;
  }

  public ViewType getDocumentsContextViewType()
  {
    return m_DocumentsContextViewType;
  }

  /**
   * No view setter checks its argument, so null is stored and later returned by the getter.
   */
  public void setDocumentsContextViewType(ViewType viewType)
  {
    m_DocumentsContextViewType = viewType;
  }

  public ViewType getFoldersContextViewType()
  {
    return m_FoldersContextViewType;
  }

  public void setFoldersContextViewType(ViewType viewType)
  {
    m_FoldersContextViewType = viewType;
  }

  public ViewType getFavoritesContextViewType()
  {
    return m_FavoritesContextViewType;
  }

  public void setFavoritesContextViewType(ViewType viewType)
  {
    m_FavoritesContextViewType = viewType;
  }

  public int getDocumentsContextPageSize()
  {
    return m_DocumentsContextPageSize;
  }

  /**
   * No page-size setter checks against ITEMS_PER_PAGE_CHOICES, so a value such as 0 or 7 is stored
   * as given.
   */
  public void setDocumentsContextPageSize(int pageSize)
  {
    m_DocumentsContextPageSize = pageSize;
  }

  public int getLibrariesContextPageSize()
  {
    return m_LibrariesContextPageSize;
  }

  public void setLibrariesContextPageSize(int pageSize)
  {
    m_LibrariesContextPageSize = pageSize;
  }

  public int getFoldersContextPageSize()
  {
    return m_FoldersContextPageSize;
  }

  public void setFoldersContextPageSize(int pageSize)
  {
    m_FoldersContextPageSize = pageSize;
  }

  public int getFavoritesContextPageSize()
  {
    return m_FavoritesContextPageSize;
  }

  public void setFavoritesContextPageSize(int pageSize)
  {
    m_FavoritesContextPageSize = pageSize;
  }

  /**
   * Assets, like libraries, keep only a page size; no view type is held for either.
   */
  public int getAssetsContextPageSize()
  {
    return m_AssetsContextPageSize;
  }

  public void setAssetsContextPageSize(int pageSize)
  {
    m_AssetsContextPageSize = pageSize;
  }
}
