/*
 * Backs a thumbnail table of a document's pages and keeps a pending list of page moves and deletes
 * until the user applies or cancels it. The table reads its rows from
 * ImageUrlTranslationCollection, a CollectionModel over the current ImagingDocument. Drag-and-drop
 * and delete actions record edits in that collection, and applyChanges sends the recorded
 * PageChange list to the document service. The document and the collection are both kept in the
 * page-flow scope under the cache keys, so pending edits outlive this bean instance for as long as
 * that scope lasts. After each edit, apply or cancel, the table and the Apply and Cancel menu
 * items are re-rendered through partial targets.
 */
package oracle.imaging.ui.backing.viewer;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

import javax.faces.context.FacesContext;

import oracle.adf.view.rich.component.rich.data.RichTable;
import oracle.adf.view.rich.component.rich.nav.RichCommandMenuItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.adf.view.rich.datatransfer.Transferable;
import oracle.adf.view.rich.dnd.DnDAction;
import oracle.adf.view.rich.event.DropEvent;
import oracle.imaging.ImagingException;
import oracle.imaging.PageChange;
import oracle.imaging.common.ExceptionHandler;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.ui.model.ImagingADFBean;

import org.apache.myfaces.trinidad.event.SelectionEvent;
import org.apache.myfaces.trinidad.model.CollectionModel;
import org.apache.myfaces.trinidad.model.RowKeySet;
import org.apache.myfaces.trinidad.render.ExtendedRenderKitService;
import org.apache.myfaces.trinidad.util.Service;

public class Thumbnails {
  
  /* ***        Fields and Constants          *** */

  // Cache keys
  public static String CACHE_KEY_IMAGING_DOCUMENT   = Thumbnails.class.getName() + ".imagingDocument";
  public static String CACHE_KEY_PAGE_ORDER         = Thumbnails.class.getName() + ".pageOrder";
  public static String CACHE_KEY_PAGE_CHANGES_LIST = Thumbnails.class.getName() + ".pageChangesList";

  /**
   * Field-level cache only; getImagingDocument refills it from the page-flow scope whenever it is
   * null.
   */
  private ImagingDocument   imagingDocument;          // The imaging document used for the thumbnails
  private String            taskFlowId                        
    = "/WEB-INF/viewer-thumbnails-task-flow.xml#viewer-thumbnails-task-flow";
                                                    // The task-flow Id of the page
  private int               thumbnailDimension          = 100; // thumbnail size (height/width)
  
  /**
   * Supplies the document service used by applyChanges and reports apply failures to the UI.
   */
  private ImagingADFBean    imgBean                     = new ImagingADFBean();
  
  /**
   * Other members reach this through getImageUrls, which loads it from the page-flow scope or
   * creates it there.
   */
  private ImageUrlTranslationCollection imageUrls       = null;

  /**
   * getSelectedThumbnailIndex reads the selection from this binding, so deletePage needs the table
   * bound first.
   */
  private RichTable         tableThumbnails;
  
  private RichCommandMenuItem menuItemApply;
  private RichCommandMenuItem menuItemCancel;
  private RichCommandMenuItem menuItemDelete;

  /**
   * Row value returned by getRowData, holding the page number the row shows and the URL of that
   * page's image.
   */
  public static class ThumbnailData {
    public ThumbnailData(int pageNumber, String url) {
      this.pageNumber = pageNumber;
      this.url = url;
    }
    public void setPageNumber(int pageNumber) {
      this.pageNumber = pageNumber;
    }
    public int getPageNumber() {
      return pageNumber;
    }
    public void setUrl(String url) {
      this.url = url;
    }
    public String getUrl() {
      return url;
    }
    private int pageNumber;
    private String url;
  }
  
  /** 
   * Private implementation of CollectionModel to generate a collection of image URLs of the different pages.
   * Also holds any translated pages by tracking the page order when the image pages are moved.  
   * 
   * Note: The image positions are zero based translations from the original list
   */
  private static class ImageUrlTranslationCollection extends CollectionModel {
    
    public ImageUrlTranslationCollection() {
    }
    public ImageUrlTranslationCollection(ImagingDocument doc) {
      this.doc = doc;
    }
    /**
     * Returns the live list rather than a copy, and applyChanges sends it to the service as is.
     */
    LinkedList<PageChange> getPageChangesList() {
      return changes;
    }
    /**
     * Also clears the cached listChanged, so the next isListChanged recomputes, and rows fall back
     * to the direct 1..endPage mapping.
     */
    public void resetChanges() {
      listChanged = null;
      pageTranslations.clear();
      changes.clear();
    }
    public boolean isListChanged() {
      // Once computed, the result stays in listChanged until resetChanges or a new edit clears it. For example,
      // [2,1,3,4] is changed at the first element, while [1,2,3] on a 4-page document is
      // sequential but its size 3 differs from 4, so it is still changed because a trailing page
      // is gone.
      if (null == listChanged)
      {
        if ( ! pageTranslations.isEmpty() || ! changes.isEmpty())
        {
          int curr=1;
          Iterator<Integer> itr = pageTranslations.iterator();
          while (itr.hasNext()) {
            int xlation = itr.next();
            if (xlation != curr) {
              listChanged = true;
              break;
            }
            ++curr;
          }
          // If everything checks out, compare the number of translations to the original size of the document end page
          if (null == listChanged) {
            if (null != doc) {
              listChanged = (pageTranslations.size() != doc.getEndPage());
            } else {
              listChanged = false;
            }
          }
        }
        else
        {
          listChanged = false;
        }
      }
      
      return listChanged;
    }
    
    /**
     * Move a page to the specifications delivered in the parameters
     * @param fromPage - The page number of the page to be moved
     * @param toPage - The page number of the destination page for the page to be moved
     * Note: If <0 is used for the page to parameter, it indicates that the page will be deleted
     */
    public void addTranslatedPageOrder(int fromPage, int toPage) {
      if (fromPage == toPage) {
        return;
      }
      listChanged = null;
      
      // Initialize the page orientation list as needed
      if ( ! pageTranslations.isEmpty()) {
        // The page is removed by its row key, the original page number, and a moved page is
        // inserted before the row whose key is toPage. The PageChange records below use that number.
        Integer foundPage = pageTranslations.remove(pageTranslations.indexOf(fromPage));
        
        fromPage = foundPage;
        if (0 < toPage) {
          pageTranslations.add(pageTranslations.indexOf(toPage), foundPage);
        }
      }
      else {
        // The first edit builds the full order. With endPage 4, from 1 and to 3 the loop skips 1,
        // adds 2, adds 1 when i reaches 3, then adds 3 and 4, giving [2,1,3,4]. With a negative
        // toPage it simply omits fromPage, so deleting 2 gives [1,3,4].
        int endPage = doc.getEndPage();
        for (int i=1; i<=endPage; ++i) {
          if ((i==toPage) && (0 < toPage)) {
            pageTranslations.add(new Integer(fromPage)); 
          }
          if (i != fromPage) {
            pageTranslations.add(new Integer(i));
          }
        }
      }
        
      PageChange delete = new PageChange(PageChange.ChangeType.DeletePage);
      PageChange move = new PageChange(PageChange.ChangeType.MovePage);

      // Moving a page
      if (0 < toPage) {
        
        // find any move page orders that need changing due to priority of operations
        // that is, the "from" page may need to be updated if a delete is conducted before 
        // the move. In other words, pages that were moved up that are above the delete page
        // need to be decremented
        move = new PageChange(PageChange.ChangeType.MovePage);
        move.setCurrentPageNumber(fromPage);
        move.setNewPageNumber(toPage);
        changes.add(move);
        
        // Only the leading DeletePage entries are walked, and the loop stops at the first move,
        // which at the latest is the one just appended. Each delete of a lower page lowers the
        // move's source by one, so [delete 2] turns a move from 5 into a move from 4.
        for(Iterator<PageChange> iterChanges=changes.iterator(); iterChanges.hasNext();) {
          PageChange change = iterChanges.next();
          if (PageChange.ChangeType.DeletePage == change.getChangeType()) {
            delete = change;
            
          if (move.getCurrentPageNumber() > delete.getCurrentPageNumber()) {
            move.setCurrentPageNumber(move.getCurrentPageNumber()-1);
          }
          }
          else {
            break;
          }
        }
      }
      // Delete this page
      else {
        // find any move page orders that need changing due to priority of operations
        // that is, the "from" page may need to be updated if a delete is conducted before 
        // the move. In other words, pages that were moved up that are above the delete page
        // need to be decremented
        
        delete.setCurrentPageNumber(fromPage);
        
        // Deletes always go to the front and moves to the back, so the list reads all deletes,
        // then all moves.
        if (changes.isEmpty()) {
          changes.add(delete);
        }
        else {
          changes.addFirst(delete);
        }
        
        // Pending moves of the deleted page are dropped and moves of higher pages shift down.
        // Deleting 3 with [move 3→1, move 5→2] removes the first and turns the second into 4→2.
        Iterator<PageChange> iterChanges = changes.iterator();
        while (iterChanges.hasNext()) {
          PageChange change = iterChanges.next();
          
          if (PageChange.ChangeType.MovePage == change.getChangeType()) {
            move = change;
            
            if (move.getCurrentPageNumber() == fromPage) {
              iterChanges.remove();
            }
            else if (move.getCurrentPageNumber() > fromPage)
              move.setCurrentPageNumber(move.getCurrentPageNumber() -1);
          }
        }
      }
    }
    
    @Override
    // Get the row key
    public Object getRowKey() {
      Object ret = null;
      // Before any edit a row's key is its 1-based page number. After an edit it is the original
      // page number at that display position, or null when the current index is out of range.
      if (pageTranslations.isEmpty() && changes.isEmpty()) {
        ret = (Object)Integer.valueOf(currentIndex+1);
      }
      else if (isRowAvailable()) {
        ret = pageTranslations.get(currentIndex);
      }
      return ret;
    }
    
    @Override
    // Set the current row key
    public void setRowKey(Object key) {
      // The inverse of getRowKey; indexOf yields -1 for an unknown key, which makes isRowAvailable
      // false.
      if (pageTranslations.isEmpty() && changes.isEmpty())
        currentIndex = ((Integer)key).intValue()-1;
      else
        currentIndex = pageTranslations.indexOf(key);
    }

    @Override
    public boolean isRowAvailable() {
      return ((0 <= currentIndex) && (currentIndex < getRowCount()));
    }
    
    /**
     * Returns 0 while there is no document, and records each result in lastRowCount as a side
     * effect.
     */
    public int getRowCount() {
      lastRowCount = 0;
      if (null != doc){
        if (pageTranslations.isEmpty() && changes.isEmpty()) {
          lastRowCount = doc.getEndPage();  // No translations are available
        }
        else {
          lastRowCount = pageTranslations.size();
        }
      }
      return lastRowCount;
    }
    public int getLastRowCount() {
      return lastRowCount;
    }

    @Override
    public Object getRowData() {
      if (null != doc) {
        // Obtain the desired page number of the image we need
        int page = ((Integer)getRowKey()).intValue();
        
        // Generate URL
        doc.jumpToPage(page);
        try {
          String url = doc.getImageUrl()+"?rand="+rand.nextInt();
          return new ThumbnailData(page, url);
        }
        catch (ImagingException e) {
          // A failed URL lookup is logged and the row gets null data instead of an exception.
          logger.log(Level.SEVERE, "Error getting image URL. " + e.getMessage());
          return null;
        }
      }
      else {
        return null;
      }
    }
    public int getRowIndex() {
      return currentIndex;
    }
    @Override
    public void setRowIndex(int index) {
      currentIndex = index;
    }
    public Object getWrappedData() {
      return doc;
    }
    public void setWrappedData(Object data) {
      // The collection's pending edits are kept when its document changes; only resetChanges
      // clears them.
      doc = (ImagingDocument)data;
    }
    
    private ImagingDocument doc;
    /**
     * Original page numbers in display order; empty until the first edit.
     */
    private LinkedList<Integer> pageTranslations = new LinkedList<Integer>();
    /**
     * Recorded edits with all DeletePage entries first, followed by MovePage entries in the order
     * they were made.
     */
    private LinkedList<PageChange> changes = new LinkedList<PageChange>();
    private Boolean listChanged;
    private SecureRandom rand = new SecureRandom();
    /**
     * -1 means no current row.
     */
    private int currentIndex = -1;
    private int lastRowCount = 0;
    private IpmLogger logger = IpmLogger.getUILogger(this);
  }
  
  /* ***       Thumbnail Operations           *** */
  
  public void setImagingDocument(ImagingDocument newimagingDocument) {
    // The document is compared by identity, so setting the same document again does nothing. A
    // null document removes the scoped entry. A failure to set the JPEG format is logged and
    // ignored, and the document is still stored and wrapped.
    if (imagingDocument != newimagingDocument)
    {
      AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();

      if (null == newimagingDocument) {
        ctxt.getPageFlowScope().remove(CACHE_KEY_IMAGING_DOCUMENT);
      }
      else {
        ctxt.getPageFlowScope().put(CACHE_KEY_IMAGING_DOCUMENT, newimagingDocument);
        
        try {
          newimagingDocument.setFormat("JPEG");
        }
        catch (Exception e) {
          ExceptionHandler.logAndIgnoreException(e);
        }
      }
      
      imagingDocument = newimagingDocument;
      getImageUrls().setWrappedData(imagingDocument);
    }
  }

  public ImagingDocument getImagingDocument() {
    // When the field is empty, the document cached in the page-flow scope is used.
    if ((null == imagingDocument)) {
      AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();
      imagingDocument = (ImagingDocument)ctxt.getPageFlowScope().get(CACHE_KEY_IMAGING_DOCUMENT);
    }
    return imagingDocument;
  }

  public ImageUrlTranslationCollection getImageUrls() {
    // A new collection is stored in the page-flow scope at once, so later requests in the same
    // page flow see the same pending edits.
    if ((null == imageUrls)) {
      AdfFacesContext ctxt = AdfFacesContext.getCurrentInstance();
      imageUrls = (ImageUrlTranslationCollection)ctxt.getPageFlowScope().get(CACHE_KEY_PAGE_ORDER);
      if (null == imageUrls) {
        imageUrls = new ImageUrlTranslationCollection(getImagingDocument());
        ctxt.getPageFlowScope().put(CACHE_KEY_PAGE_ORDER, imageUrls);
      }
    }
    return imageUrls;
  }

  
  // This method is used to determine if an update or refresh of the page is needed
  public boolean isListChanged() {
    return getImageUrls().isListChanged();
  }
  
  
  public void updateChangedUIState() {
    // Re-renders the table along with the Apply and Cancel items after any change to the pending
    // edits.
    AdfFacesContext.getCurrentInstance().addPartialTarget(tableThumbnails);
    AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemApply);
    AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemCancel);
  }
  
  private void resetUI() {
    getImageUrls().resetChanges();
    
    AdfFacesContext.getCurrentInstance().addPartialTarget(tableThumbnails);
  }
  
  public DnDAction thumbnailDropListener(DropEvent dropEvent) {
    DnDAction ret = DnDAction.NONE;
    // Only a MOVE drop is accepted; any other proposed action is rejected with NONE.
    if (dropEvent.getProposedAction() == DnDAction.MOVE){
      ret = DnDAction.MOVE;
    }
    return ret;
  }
  
  public void thumbnailDragDropEndListener(DropEvent dropEvent)  {
    if (dropEvent.getProposedAction() == DnDAction.MOVE){
      
      Transferable transfer = dropEvent.getTransferable();
      RowKeySet data = (RowKeySet)transfer.getData(RowKeySet.class);
      if ((null != data) && (!data.isEmpty())) {
        // Only the first dragged row key is used. The drop site must be an Integer row key,
        // because it is cast directly.
        int itemFrom = (Integer) data.iterator().next();
        int itemTo = (Integer) dropEvent.getDropSite();
        
        if (itemFrom != itemTo) {
          getImageUrls().addTranslatedPageOrder(itemFrom, itemTo);

          // No matter what, we're forced to do a full refresh
          updateChangedUIState();
        }
      }
    }
  }
  
  public void deletePage() {
    int index = getSelectedThumbnailIndex();
    
    // -1 means nothing is selected. The -1 passed as toPage marks the edit as a delete.
    if (-1 < index) {
      getImageUrls().addTranslatedPageOrder(index, -1);
      
      // No matter what, we're forced to do a full refresh
      updateChangedUIState();
    }
  }
  
  /**
   * Returns the key of the first selected row, not its position, or -1 when there is no selection.
   */
  public int getSelectedThumbnailIndex() {
    int ret = -1;
    RowKeySet keys = tableThumbnails.getSelectedRowKeys();
    if (null != keys) {
      Iterator<Object> iterKeys = keys.iterator();
      if (iterKeys.hasNext()) {
        ret = (Integer) iterKeys.next();
      }
    }
    return ret;
  }
  
  public void tableRowSelectionChanged(SelectionEvent selectionEvent) {
    // Enable the delete icon button
    AdfFacesContext.getCurrentInstance().addPartialTarget(menuItemDelete);
  }
  
  public String applyChanges() {
    
    ImagingDocument doc = getImagingDocument();
    ImageUrlTranslationCollection translations = getImageUrls();
    // Nothing is sent unless a document exists and the collection reports a change. Whether the
    // call succeeds or throws, cancelChanges then discards the pending edits.
    if ((null != doc) && (translations.isListChanged()))
    {
      try {
        LinkedList<PageChange> changes = translations.getPageChangesList();
        if ( ! changes.isEmpty()) {
          
          // The document id is turned into a String by concatenation with an empty string.
          imgBean.getDocumentService().modifyPageOrder(getImagingDocument().getDocumentId()+"", changes);
          
          // Jump to the top of the reordered list
          
          FacesContext context = FacesContext.getCurrentInstance();
          ExtendedRenderKitService service =
            Service.getRenderKitService(context, ExtendedRenderKitService.class);
          // Queues a client-side call to notifyJumpToPage(1), which the browser runs when it
          // processes this response.
          service.addScript(context, "notifyJumpToPage(1);");
        }
      }
      catch (Exception e) {
        imgBean.reportErrorInUI(e);
      }
    }
    
    return cancelChanges();
  }
  
  /**
   * A null outcome keeps JSF on the current view after the reset and re-render.
   */
  public String cancelChanges() {
    resetUI();
    
    updateChangedUIState();
    
    return null;
  }

  public void setTaskFlowId(String taskFlowId) {
    this.taskFlowId = taskFlowId;
  }

  public String getTaskFlowId() {
    return taskFlowId;
  }

  public void setTableThumbnails(RichTable table) {
    this.tableThumbnails = table;
  }

  public RichTable getTableThumbnails() {
    return tableThumbnails;
  }

  public void setThumbnailDimension(int thumbnailDimension) {
    this.thumbnailDimension = thumbnailDimension;
  }

  public int getThumbnailDimension() {
    return thumbnailDimension;
  }

  public void setMenuItemApply(RichCommandMenuItem buttonApply) {
    this.menuItemApply = buttonApply;
  }

  public RichCommandMenuItem getMenuItemApply() {
    return menuItemApply;
  }

  public void setMenuItemCancel(RichCommandMenuItem buttonCancel) {
    this.menuItemCancel = buttonCancel;
  }

  public RichCommandMenuItem getMenuItemCancel() {
    return menuItemCancel;
  }

  public void setMenuItemDelete(RichCommandMenuItem menuItemDelete) {
    this.menuItemDelete = menuItemDelete;
  }

  public RichCommandMenuItem getMenuItemDelete() {
    return menuItemDelete;
  }
}
