package oracle.wcc.adf.vc.intg;

import java.util.ArrayList;

import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.vc.DocInfoBean;

/**
 * How an application that embeds the web views' task flow configures them (its page flow's
 * wccRuiConfiguration, which the application implements): the addresses of its help, document
 * and folder pages, the document properties tabs shown or hidden and its own custom tabs, and
 * whether the user administers the portal site a folder belongs to.
 */
public interface RuiConfiguration
{
  /** A tab the application adds to the document properties page, running its own task flow. */
  interface CustomTab
  {
    String getName();

    String getIcon();

    String getTaskFlowId();

    String getDetectChangeFunction();

    String getDiscardChangeFunction();

    String getUnsavedChangeMessage();

    boolean showTab(Revision revision);
  }

  String getOHWContextServletPath();

  String getDocumentPageUrlTemplate();

  String getFolderPageUrlTemplate();

  String getAdditionalDocumentUrlTemplate();

  String getAdditionalDocumentLinkLabel();

  boolean hideSummaryTab(Revision revision);

  boolean hideMetadataTab(Revision revision);

  boolean hideSecurityTab(Revision revision);

  boolean hidePreviewTab(Revision revision);

  /** The tab the document properties page opens on, or null for its own choice. */
  DocInfoBean.DOC_PROPS_TABS selectRuiDefaultDocInfoTab(Revision revision);

  ArrayList<CustomTab> getCustomTabs();

  boolean isPortalSiteAdministrator(Folder folder);
}
