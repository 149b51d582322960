package oracle.wcc.adf.vc.help;

import oracle.wcc.adf.vc.util.UrlUtils;

/** The help topics of the web views' pages and dialogs, each with the address of its help page. */
public final class WccHelpDefinition
{
  private WccHelpDefinition()
  {
  }

  /** A page or dialog whose help a help link opens; its topic id is its name in lower case. */
  public enum HelpContext
  {
    CREATE_ENTERPRISE_LIBRARY_DETAIL,
    CREATE_ENTERPRISE_LIBRARY_SUMMARY,
    DOCUMENTS_PAGE_BROWSE_CONTENT_IN_WORKFLOW_LIBRARY,
    DOCUMENTS_PAGE_BROWSE_MODE,
    DOCUMENTS_PAGE_BROWSE_OTHER_SYSTEM_LIBRARY,
    DOCUMENTS_PAGE_RENDITION_CLIPBOARD,
    DOCUMENTS_PAGE_SEARCH_MODE,
    DOCUMENTS_PAGE_TRASH_MODE,
    FAVORITES_PAGE,
    FOLDERS_PAGE,
    LIBRARIES_PAGE,
    UPLOAD_CHECK_IN,
    UPLOAD_CHECK_IN_NEW_REVISION,
    UPLOAD_NEW_DOCUMENT,
    UPLOAD_SIMILAR_DOCUMENT,
    USER_PREFERENCES_ACCESSIBILITY,
    USER_PREFERENCES_GENERAL,
    USER_PREFERENCES_PERSONALIZATION,
    WCC_COPY_CHOOSE_DESTINATION,
    WCC_COPY_OPTIONS,
    WCC_MOVE_CHOOSE_DESTINATION;

    public String getTopicId()
    {
      return "wcc_" + name().toLowerCase();
    }

    public String getHelpTopicUrl()
    {
      return UrlUtils.getHelpTopicUrl(getTopicId());
    }
  }
}
