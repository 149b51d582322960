package oracle.wcc.adf.vc.resource;

import java.util.ListResourceBundle;

/** The messages and labels of the search bar. */
public class SearchBarBundle extends ListResourceBundle
{
  protected Object[][] getContents()
  {
    return new Object[][] {
      { "ASSIGNED_TO_YOU", "Assigned to you" },
      { "AUTHORED_BY_YOU", "Authored by you" },
      { "BELONGING_TO_YOU", "Belonging to you" },
      { "BROWSE_LIST", "Browse list" },
      { "CHECKED_OUT_BY_YOU", "Checked out by you" },
      { "CREATED_BY_YOU", "Created by you" },
      { "DOCUMENTS", "Documents" },
      { "EXPIRED_CONTENT", "Expired content" },
      { "EXPIRED_CONTENT_ALL", "Expired content all" },
      { "EXPIRED_CONTENT_ALL_DESC", "Expired content all desc" },
      { "EXPIRED_SINCE_X", "Expired since x: {0}" },
      { "EXPIRED_SINCE_X_DESC", "Expired since x desc: {0}" },
      { "EXPIRING_BEFORE_X", "Expiring before x: {0}" },
      { "EXPIRING_BEFORE_X_DESC", "Expiring before x desc: {0}" },
      { "EXPIRING_CONTENT", "Expiring content" },
      { "EXPIRING_CONTENT_ALL", "Expiring content all" },
      { "EXPIRING_CONTENT_ALL_DESC", "Expiring content all desc" },
      { "FACETED_NAVIGATION", "Faceted navigation: {0}, {1}" },
      { "FAVORITED_BY_YOU", "Favorited by you" },
      { "FOLLOWED_BY_YOU", "Followed by you" },
      { "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_BROWSE_MODE", "Guidance message search text in browse mode" },
      { "GUIDANCE_MESSAGE_SEARCH_TEXT_IN_TRASH_BROWSE_MODE", "Guidance message search text in trash browse mode" },
      { "LIBRARY_TYPE", "Library type" },
      { "SAVE_SEARCH_CREATE_SUCCESS", "Save search create success" },
      { "SAVE_SEARCH_ERROR", "Save search error: {0}" },
      { "SAVE_SEARCH_NO_LOCATION", "Save search no location" },
      { "SAVE_SEARCH_NO_NAME", "Save search no name" },
      { "SAVE_SEARCH_UPDATE_SUCCESS", "Save search update success" },
      { "SEARCH_FORMS", "Search forms" },
      { "SEARCH_FORM_TAG", "Search form tag" },
      { "LIBRARIES_TAG", "Libraries tag" },
      { "FOLDERS_TAG", "Folders tag" },
      { "FAVORITES_TAG", "Favorites tag" },
      { "ASSETS_TAG", "Assets tag" },
      { "PACKAGED_SEARCH_TAG", "Packaged search tag" },
      { "SEARCH_FORM_X", "Search form x: {0}" },
      { "TRASH", "Trash" },
      { "WORKFLOW_NAME", "Workflow name" },
    };
  }
}
