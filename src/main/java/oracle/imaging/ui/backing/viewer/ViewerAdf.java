/*
 * Holds component bindings for a viewer layout: two panel splitters and two sets of show-detail
 * items for history, properties, sticky notes and thumbnails. The refresh actions hand one item
 * from each set to refreshPanels. refreshPanels reads four one-shot Boolean flags from the
 * page-flow scope, shows or hides the given items, and expands or collapses the matching splitter.
 * It clears each flag it acted on, then re-renders the parent layout.
 */
package oracle.imaging.ui.backing.viewer;

import oracle.adf.share.ADFContext;
import oracle.adf.view.rich.component.rich.input.RichInputNumberSpinbox;
import oracle.adf.view.rich.component.rich.layout.RichPanelSplitter;
import oracle.adf.view.rich.component.rich.layout.RichPanelStretchLayout;
import oracle.adf.view.rich.component.rich.layout.RichShowDetailItem;
import oracle.adf.view.rich.context.AdfFacesContext;
import oracle.imaging.ui.model.common.RichShowDetailItemContainer;

public class ViewerAdf {
  
  /* ***   UI component binding properties     *** */
  
  private RichPanelStretchLayout        parentLayout;
  /**
   * refreshPanels expands or collapses this splitter together with the item passed as itemTopLeft.
   */
  private RichPanelSplitter             panelSplitterTopLeftAndRight;
  /**
   * refreshPanels expands or collapses this splitter, and sets positionedFromEnd, together with
   * the item passed as itemBottom.
   */
  private RichPanelSplitter             panelSplitterTopAndBottom;
  private RichShowDetailItem            showDetailHistory;
  private RichShowDetailItem            showDetailProperties;
  private RichShowDetailItem            showDetailStickyNotes;
  private RichShowDetailItem            showDetailThumbnails;
  /**
   * Each refresh action passes the item with the 2 suffix as itemTopLeft and the unsuffixed item
   * as itemBottom.
   */
  private RichShowDetailItem            showDetailHistory2;
  private RichShowDetailItem            showDetailProperties2;
  private RichShowDetailItem            showDetailStickyNotes2;
  private RichShowDetailItem            showDetailThumbnails2;
  private RichInputNumberSpinbox        inputNumberSpinbox;  
  
  /* ***        Bindings                       *** */
  
  public void setPanelSplitterTopLeftAndRight(RichPanelSplitter panelSplitterTopLeftAndRight) {
    this.panelSplitterTopLeftAndRight = panelSplitterTopLeftAndRight;
  }
  
  public RichPanelSplitter getPanelSplitterTopLeftAndRight() {
    return panelSplitterTopLeftAndRight;
  }
  
  public void setPanelSplitterTopAndBottom(RichPanelSplitter panelSplitterTopAndBottom) {
    this.panelSplitterTopAndBottom = panelSplitterTopAndBottom;
  }
  
  public RichPanelSplitter getPanelSplitterTopAndBottom() {
    return panelSplitterTopAndBottom;
  }
  
  public void setShowDetailHistory(RichShowDetailItem showDetailHistory) {
    this.showDetailHistory = showDetailHistory;
  }
  
  public RichShowDetailItem getShowDetailHistory() {
    return showDetailHistory;
  }
  
  public void setShowDetailProperties(RichShowDetailItem showDetailProperties) {
    this.showDetailProperties = showDetailProperties;
  }
  
  public RichShowDetailItem getShowDetailProperties() {
    return showDetailProperties;
  }
  
  public void setShowDetailStickyNotes(RichShowDetailItem showDetailStickyNotes) {
    this.showDetailStickyNotes = showDetailStickyNotes;
  }
  
  public RichShowDetailItem getShowDetailStickyNotes() {
    return showDetailStickyNotes;
  }
  
  public void setShowDetailThumbnails(RichShowDetailItem showDetailThumbnails) {
    this.showDetailThumbnails = showDetailThumbnails;
  }
  
  public RichShowDetailItem getShowDetailThumbnails() {
    return showDetailThumbnails;
  }
  
  public void setShowDetailHistory2(RichShowDetailItem showDetailHistory2) {
    this.showDetailHistory2 = showDetailHistory2;
  }
  
  public RichShowDetailItem getShowDetailHistory2() {
    return showDetailHistory2;
  }
  
  public void setShowDetailProperties2(RichShowDetailItem showDetailProperties2) {
    this.showDetailProperties2 = showDetailProperties2;
  }
  
  public RichShowDetailItem getShowDetailProperties2() {
    return showDetailProperties2;
  }
  
  public void setShowDetailStickyNotes2(RichShowDetailItem showDetailStickyNotes2) {
    this.showDetailStickyNotes2 = showDetailStickyNotes2;
  }
  
  public RichShowDetailItem getShowDetailStickyNotes2() {
    return showDetailStickyNotes2;
  }
  
  public void setShowDetailThumbnails2(RichShowDetailItem showDetailThumbnails2) {
    this.showDetailThumbnails2 = showDetailThumbnails2;
  }
  
  public RichShowDetailItem getShowDetailThumbnails2() {
    return showDetailThumbnails2;
  }
  
  public void setInputNumberSpinbox(RichInputNumberSpinbox inputNumberSpinbox) {
    this.inputNumberSpinbox = inputNumberSpinbox;
  }
  
  public RichInputNumberSpinbox getInputNumberSpinbox() {
    return inputNumberSpinbox;
  }
  
  /**
   * Each refresh action returns a null outcome, so the current view stays in place.
   */
  public String refreshHistory() {
    refreshPanels(showDetailHistory2, showDetailHistory);
    return null;
  }

  public String refreshProperties() {
    refreshPanels(showDetailProperties2, showDetailProperties);
    return null;
  }
  
  public String refreshStickynotes() {
    refreshPanels(showDetailStickyNotes2, showDetailStickyNotes);
    return null;
  }

  
  /**
   * Both panels must be bound before any flag is set, because they are dereferenced without null
   * checks.
   */
  public void refreshPanels(RichShowDetailItem itemTopLeft, RichShowDetailItem itemBottom) {
    boolean showAccordionPanel = false;
    boolean hideAccordionPanel = false;
    boolean showTab = false;
    boolean hideTab = false;

    // A missing flag counts as false. A present flag must hold a Boolean, since the cast would
    // otherwise throw ClassCastException.
    if (ADFContext.getCurrent().getPageFlowScope().get("showAccordionPanel") != null)
      showAccordionPanel = (Boolean) ADFContext.getCurrent().getPageFlowScope().get("showAccordionPanel");
    if (ADFContext.getCurrent().getPageFlowScope().get("hideAccordionPanel") != null)
      hideAccordionPanel = (Boolean) ADFContext.getCurrent().getPageFlowScope().get("hideAccordionPanel");
    if (ADFContext.getCurrent().getPageFlowScope().get("showTab") != null)
      showTab = (Boolean) ADFContext.getCurrent().getPageFlowScope().get("showTab");
    if (ADFContext.getCurrent().getPageFlowScope().get("hideTab") != null)
      hideTab = (Boolean) ADFContext.getCurrent().getPageFlowScope().get("hideTab");

    // Show runs before hide, so if both flags are set for one area, the hide branch decides the
    // final state.
    if (showAccordionPanel) {
      RichShowDetailItemContainer.showItem(itemTopLeft);
      if (panelSplitterTopLeftAndRight.isCollapsed())
        panelSplitterTopLeftAndRight.setCollapsed(false);
      AdfFacesContext.getCurrentInstance().addPartialTarget(panelSplitterTopLeftAndRight);
      // Resetting the flag to false makes each request to show act only once.
      ADFContext.getCurrent().getPageFlowScope().put("showAccordionPanel", false);
    }
    
    if (hideAccordionPanel) {
      // The splitter is collapsed only when RichShowDetailItemContainer.hideItem returns false. It
      // is re-rendered only in that case, although the flag is cleared either way.
      if ( ! RichShowDetailItemContainer.hideItem(itemTopLeft)) {
        if ( ! panelSplitterTopLeftAndRight.isCollapsed())
          panelSplitterTopLeftAndRight.setCollapsed(true);
        
        AdfFacesContext.getCurrentInstance().addPartialTarget(panelSplitterTopLeftAndRight);
      }
      ADFContext.getCurrent().getPageFlowScope().put("hideAccordionPanel", false);
    }
    
    if (showTab) {
      RichShowDetailItemContainer.showItem(itemBottom);
      // positionedFromEnd is cleared before the splitter is expanded; the hide branch sets it
      // again when collapsing.
      panelSplitterTopAndBottom.setPositionedFromEnd(false);
      if (panelSplitterTopAndBottom.isCollapsed())
        panelSplitterTopAndBottom.setCollapsed(false);
      AdfFacesContext.getCurrentInstance().addPartialTarget(panelSplitterTopAndBottom);
      ADFContext.getCurrent().getPageFlowScope().put("showTab", false);
    }
    
    if (hideTab) {
      // The collapse needs hideItem to return false and the splitter to be expanded. Unlike the
      // accordion branch, this splitter is re-rendered whenever the flag was set.
      if ( ! RichShowDetailItemContainer.hideItem(itemBottom))
        if ( ! panelSplitterTopAndBottom.isCollapsed()) {
          panelSplitterTopAndBottom.setCollapsed(true);
          panelSplitterTopAndBottom.setPositionedFromEnd(true);
        }
      
      AdfFacesContext.getCurrentInstance().addPartialTarget(panelSplitterTopAndBottom);
      ADFContext.getCurrent().getPageFlowScope().put("hideTab", false);
    }
    
    // The parent layout is re-rendered on every call, even when no flag was set.
    AdfFacesContext.getCurrentInstance().addPartialTarget(parentLayout);
  }

  public void setParentLayout(RichPanelStretchLayout parentLayout) {
    this.parentLayout = parentLayout;
  }

  public RichPanelStretchLayout getParentLayout() {
    return parentLayout;
  }
  
}
