package oracle.wcc.adf.vc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Library;
import oracle.wcc.adf.vc.search.SearchBean;
import oracle.wcc.adf.vc.util.JsfUtils;

/**
 * The libraries listing (bean wccLibrariesBean, view scope): the libraries the search bar's
 * library query found, which of them are picked, and the view (table or thumbnails).
 */
public class LibrariesBean implements Serializable
{
  private final List<Library> m_Libraries = new ArrayList<Library>();
  private final List<Library> m_SelectedLibraries = new ArrayList<Library>();
  private PersonalizationBean.ViewType m_SelectedView = PersonalizationBean.getCurrentInstance().getDocumentsContextViewType();

  public static LibrariesBean getCurrentInstance()
  {
    return (LibrariesBean) JsfUtils.resolveExpression("#{wccLibrariesBean}");
  }

  /** Lists the libraries of the library query last run, none picked. */
  public void updatePageBean()
  {
    m_Libraries.clear();
    m_SelectedLibraries.clear();
    final List<Library> libraries = SearchBean.getCurrentInstance().getSearchBarBean().getLibraryQuery().getLibraries();
    if (libraries != null)
    {
      m_Libraries.addAll(libraries);
    }
  }

  public List<Library> getLibraries()
  {
    return m_Libraries;
  }

  /** Picks the library or drops the pick. */
  public void setSelected(Library library, boolean selected)
  {
    m_SelectedLibraries.remove(library);
    if (selected)
    {
      m_SelectedLibraries.add(library);
    }
  }

  /** The libraries picked, in the listing's order. */
  public ArrayList<Folder> getSelectedItems()
  {
    final ArrayList<Folder> selected = new ArrayList<Folder>();
    for (Library library : m_Libraries)
    {
      if (m_SelectedLibraries.contains(library))
      {
        selected.add(library);
      }
    }
    return selected;
  }

  public PersonalizationBean.ViewType getSelectedView()
  {
    return m_SelectedView;
  }

  /** Shows the view a pin kept. */
  public void setViewFromPin(PersonalizationBean.ViewType viewFromPin)
  {
    m_SelectedView = viewFromPin;
  }
}
