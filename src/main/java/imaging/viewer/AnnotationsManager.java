/*
 * Edits the page list of an annotations Document to follow page inserts and appends in the
 * underlying document. A TreeMap from page id to Page is built lazily from the document's pages
 * and is the only lookup used. addNewPage changes the document but not the map, so each bulk
 * operation adds its pages and then calls refreshPagesMap, which drops and rebuilds the index.
 */
package imaging.viewer;

import imaging.ipm.ImagingRepositoryConstants;
import imaging.viewer.model.document.Document;
import imaging.viewer.model.document.Page;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class provides different options to alter the specified annotations document.
 */
// =============================================================================
public class AnnotationsManager
{
  private Document m_annotationsDocument;
  /**
   * Ordered by id; when pages share an id, only the last one read is kept. Null until first built.
   */
  private TreeMap<Integer, Page> pagesMap;

  /**
   * Constructor has to get a Document element.
   * @param annotsDoc
   * @throws ServiceException
   * @throws DataException
   */
  public AnnotationsManager(Document annotsDoc) throws DataException,
      ServiceException
  {
    m_annotationsDocument = annotsDoc;

    getPagesMap();
  }

  /**
   * Shift annotation pages in annotations doc on page insert with the
   * specified number of pages inserted after the specified starting page
   * index.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void shiftAnnotationsPageForInsert(
      int startingPage, int countPagesInserted) throws DataException, ServiceException
  {
    // Shift current pages for those having id >= startingPage.
    Iterator it = getPagesMap().entrySet().iterator();
    // The keys are the ids read when the map was built, so renumbering a page here does not
    // disturb the iteration; with startingPage 3 and two pages inserted, pages 3, 4 and 5 become
    // 5, 6 and 7.
    while (it.hasNext())
    {
      Map.Entry pairs = (Map.Entry) it.next();
      System.out.println(pairs.getKey() + " = " + pairs.getValue());

      int id = ((Integer) pairs.getKey()).intValue();

      if (id >= startingPage)
      {
        Page curPage = (Page) pairs.getValue();
        curPage.setId(id + countPagesInserted);
        curPage.setViewOrder(id + countPagesInserted);
      }
    }

    // Add newly added pages annotations for them.
    for (int i = 0; i < countPagesInserted; ++i, ++startingPage)
    {
      // New blank pages take the freed ids, which are 3 and 4 in that example.
      addNewPage(startingPage);
    }

    refreshPagesMap();

    Report.trace(ImagingRepositoryConstants.TRACE_SECTION,
        "getPagesMap().size() - After Insert" + getPagesMap().size(), null);
  }

  /**
   * Add new pages after the existing number of pages in annotations.
   * These new pages added in the case of append pages.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void addAnnotationsPageForAppend(int countPagesAppended)
      throws DataException, ServiceException
  {
    int pagesSize = getPagesMap().size();
    for (int i = 0; i < countPagesAppended; ++i)
    {
      // Ids continue from the map size, so with five mapped pages and two appended, the new pages
      // get ids 6 and 7; this relies on existing ids running from 1 without gaps.
      addNewPage(pagesSize + i + 1);
    }

    refreshPagesMap();

    Report.trace(ImagingRepositoryConstants.TRACE_SECTION,
        "getPagesMap().size() - After Append" + getPagesMap().size(), null);
  }

  /**
   * Add a new page in the annotations document with the specified id.
   * <strong>Note:</strong> You can't find this page with getPageById because
   * pagesMap object index hasn't been refreshed.
   * @param id
   */
  public void addNewPage(int id)
  {
    Page newPage = new Page(m_annotationsDocument,
        Integer.valueOf(id));
    newPage.setParentDocument(this.m_annotationsDocument);
    newPage.setId(id);

    // The page is appended to the end of the document's page list, whatever its id.
    List<Page> pages = m_annotationsDocument.getPage();
    pages.add(newPage);
  }

  /**
   * Index the pages as a map using id as key.
   *
   * @return A Map has the ID of each page in the annotations document as a key and
   *          page itself as a value.
   * @throws DataException
   * @throws ServiceException
   */
  private Map<Integer, Page> getPagesMap() throws DataException,
      ServiceException
  {
    // Built once and reused until refreshPagesMap clears it.
    if (pagesMap == null)
    {
      pagesMap = new TreeMap<Integer, Page>();

      for (Page page : m_annotationsDocument.getPage())
      {
        pagesMap.put(page.getId(), page);
      }
    }

    return pagesMap;
  }

  private void refreshPagesMap() throws DataException, ServiceException
  {
    pagesMap = null;
    getPagesMap();
  }

  public Page getPageById(int pageId)
      throws DataException, ServiceException
  {
    // Returns null for an id not in the map, including pages added since the last refresh.
    return getPagesMap().get(pageId);
  }

  public static Object idcVersionInfo(Object item)
  {
    String Rev = "$Rev: 121002 $";
    return "releaseInfo=dev,releaseRevision=" + Rev;
  }
}
