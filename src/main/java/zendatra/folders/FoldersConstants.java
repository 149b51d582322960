/*
 * Shared string keys, folder IDs and integer bit flags for the folders code, with no logic beyond
 * one method. The string constants name folder IDs, request or result fields, and feature switches
 * that other classes read or write. The int constants come in groups: option bits that callers OR
 * together into one flag word, result codes for duplicate handling, and check-out states. Several
 * option bits share values across groups, so a flag word only means something to the call that
 * reads it, and bits from different groups must not be mixed into one word.
 */
package zendatra.folders;

public class FoldersConstants
{
  /**
   * Fixed IDs of built-in folders and libraries; each begins with "FLD_", unlike the user and
   * trash prefixes below, which end in a colon so that appending a key gives a distinct ID.
   */
  public static final String ROOT_FOLDER_ID = "FLD_ROOT";

  public static final String USERS_FOLDER_ID = "FLD_USERS";
  public static final String TRASH_FOLDER_ID = "FLD_TRASH";
  public static final String USER_FOLDER_PREFIX = "FLD_USER:";
  public static final String USER_FOLDER_PATH_PREFIX = "/Users/";
  public static final String TRASH_FOLDER_PREFIX = "FLD_TRASH:";
  public static final String LOST_AND_FOUND_FOLDER_ID = "FLD_LOST_AND_FOUND";

  public static final String DEFAULT_DOCUMENT_CLASS = "Base";

  public static final String APPLICATION_LIBRARY_ID = "FLD_APPLICATION_LIBRARY";
  public static final String SYSTEM_LIBRARY_ID = "FLD_SYSTEM_LIBRARY";
  public static final String ENTERPRISE_LIBRARY_ID = "FLD_ENTERPRISE_LIBRARY";

  /**
   * These suffixes begin with a colon, so appending one to an ID gives an ID such as "X:FAVORITES"
   * that cannot clash with the ID it was built from.
   */
  public static final String SHARED_BY_ME_SUFFIX = ":SHARED_BY_ME";
  public static final String SHARED_WITH_ME_SUFFIX = ":SHARED_WITH_ME";
  public static final String FAVORITE_FOLDER_SUFFIX = ":FAVORITES";

  public static final String PERSONAL_LIBRARY_SUFFIX = ":PERSONAL_LIBRARY";

  public static final String CHECKED_OUT_CONTENT_LIBRARY_ID = "FLD_CHECKED_OUT_CONTENT";
  public static final String WORKFLOW_CONTENT_LIBRARY_ID = "FLD_WORKFLOW_CONTENT";
  public static final String EXPIRED_CONTENT_LIBRARY_ID = "FLD_EXPIRED_CONTENT";
  public static final String WORK_IN_PROGRESS_LIBRARY_ID = "FLD_WORK_IN_PROGRESS";

  /**
   * Two browsing modes; the default holds the same string as ALL_BROWSING_MODE, so comparing
   * against either gives the same result.
   */
  public static final String PUBLISHED_BROWSING_MODE = "consumption";
  public static final String ALL_BROWSING_MODE = "contribution";
  public static final String DEFAULT_BROWSING_MODE = "contribution";

  public static final String KEY_BROWSING_MODE = "fldBrowsingMode";
  public static final String KEY_OPERATIONS_IN_PROCESS = "fldOperationsInProcess";
  public static final String KEY_WEB_VIEW = "webview";

  public static final String FOLDERS_DEFAULT_SORT_FIELD = "fFolderName";
  public static final String FILES_DEFAULT_SORT_FIELD = "fFileName";
  public static final String DEFAULT_SORT_ORDER = "ASC";

  /**
   * Keys under which child counts and has-more markers are returned to callers.
   */
  public static final String KEY_OPERATION_RECORD_COUNTS = "RecordCounts";
  public static final String KEY_TOTAL_CHILD_FOLDERS_COUNT = "TotalChildFoldersCount";
  public static final String KEY_TOTAL_CHILD_FILES_COUNT = "TotalChildFilesCount";
  public static final String KEY_TOTAL_CHILD_ITEMS_COUNT = "TotalChildItemsCount";
  public static final String KEY_HAS_MORE_CHILD_FILES = "hasMoreChildFiles";
  public static final String KEY_HAS_MORE_CHILD_FOLDERS = "hasMoreChildFolders";
  public static final String KEY_HAS_MORE_CHILD_ITEMS = "hasMoreChildItems";
  public static final String KEY_NUM_FOLDERS = "numFolders";
  public static final String KEY_NUM_FILES = "numFiles";

  public static final String FIELD_IS_SUBSCRIBED = "fIsSubscribed";
  public static final String FIELD_IS_FAVORITE = "fIsFavorite";
  public static final String FIELD_IS_IN_WORKFLOW = "fIsInWorkflowQueue";
  public static final String FIELD_FILE_PERMISSIONS = "filePermissions";
  public static final String FIELD_FOLDER_PERMISSIONS = "folderPermissions";
  public static final String FIELD_URL = "URL";
  public static final String FIELD_FOLDER_PATH = "folderPath";
  public static final String FIELD_PARENT_PATH = "fParentPath";
  public static final String FIELD_WEBDAV_PATH = "webdavPath";
  public static final String FIELD_FILE_REVLABEL = "dRevLabel";
  public static final String FIELD_FOLDER_NAME_LOCALIZED = "fDisplayName";
  public static final String FIELD_FOLDER_DESC_LOCALIZED = "fDisplayDescription";

  /**
   * Names of switches that turn optional work on or off when items are retrieved.
   */
  public static final String F_MARK_FAVORITES = "doMarkFavorites";
  public static final String F_MARK_SUBSCRIBED = "doMarkSubscribed";
  public static final String F_RETRIEVE_DOCUMENT_URL = "doRetrieveDocumentURL";
  public static final String F_RETRIEVE_UNIQUE_LINKS = "doRetrieveUniqueLinks";
  public static final String F_COMPUTE_PERMISSIONS = "computePermissions";
  public static final String F_FOLDER_PATH_IN_SEARCH_RESULTS = "FolderPathInSearchResults";
  public static final String F_IS_WEBDAV = "IsWebdav";
  public static final String F_SUPPORT_RELATIVE_ROOT = "doSupportRelativeRoot";

  /**
   * The key's value is expected to be one of the five duplicate-handling names below.
   */
  public static final String CONFLICT_RESOLUTION_KEY = "ConflictResolutionMethod";

  public static final String REVISE_DUPLICATES = "ReviseDuplicates";
  public static final String RESOLVE_DUPLICATES = "ResolveDuplicates";
  public static final String OVERRIDE_DUPLICATES = "OverrideDuplicates";
  public static final String SKIP_DUPLICATES = "SkipDuplicates";
  public static final String FAIL_DUPLICATES = "FailDuplicates";

  public static final String INHIBT_FOLDER_SECURITY_ON_CONTENT = "InhibitFolderSecurityOnContent";

  public static final String LEGACY_MAPPING_TABLE = "FolderMigrationLegacyMappings";

  /**
   * Names for what to do when an item has moved since it was referenced.
   */
  public static final String ABORT_ON_MOVED = "AbortOnMoved";
  public static final String OLD_LOCATION_ON_MOVED = "OldLocationOnMoved";
  public static final String NEW_LOCATION_ON_MOVED = "NewLocationOnMoved";
  public static final String USER_LOCATION_ON_MOVED = "UsersHomeOnMoved";

  /**
   * Zero sets no bits, so every option keeps its default.
   */
  public static final int F_USE_DEFAULTS = 0;
  /**
   * 64 << 2 is 256, bit 8; the next three give 512, 1024 and 2048, bits 9 to 11, so the existence
   * and type checks never overlap the low bits 0 to 7 used elsewhere.
   */
  public static final int F_MUST_EXIST = 64 << 2;
  public static final int F_MUST_NOT_EXIST = 128 << 2;
  public static final int F_MUST_BE_FOLDER = 256 << 2;
  public static final int F_MUST_BE_FILE = 512 << 2;
  /**
   * Bits 16 to 23 are lookup and listing options.
   */
  public static final int F_FOLLOW_SHORTCUTS = 1 << 16;
  public static final int F_SKIP_DOC_INFO_LOADING = 1 << 17;
  public static final int F_FOLLOW_SHORTCUTS_TO_PARENT = 1 << 18;
  public static final int F_EXCLUDE_HIDDEN_FOLDERS = 1 << 19;
  public static final int F_LOCALIZE_DISPLAY = 1 << 20;
  public static final int F_EXCLUDE_USERS_FOLDER = 1 << 21;
  public static final int F_EXCLUDE_ENTERPRISE_LIBRARY = 1 << 22;
  public static final int F_EXCLUDE_ADHOC_FOLDERS = 1 << 23;
  /**
   * Bits 19 to 23 repeat the values of the exclusion and localization bits above, for example 1 <<
   * 19 is 524288 in both, so these propagation options are only read by calls that update items.
   */
  public static final int F_FORCE_FILE_PROPAGATION = 1 << 19;
  public static final int F_SKIP_IF_NO_PERMISSION = 1 << 20;
  public static final int F_FORCE_SECURITY = 1 << 21;
  public static final int F_FORCE_METADATA = 1 << 22;
  public static final int F_FORCE_PROPOGATION = 1 << 23;
  public static final int F_SKIP_METADATA_UPDATE = 1 << 24;
  public static final int F_EXPIRE_DELETED_ITEM = 1 << 25;
  public static final int F_EXCLUDE_RETRIEVE_FILTERS = 1 << 26;
  public static final int F_UPDATE_SECURITY_FOR_OLD_REVISIONS = 1 << 27;
  public static final int F_PROPAGATE_TO_OLD_REVISIONS = 1 << 28;
  /**
   * Bits 26 to 28 repeat F_EXCLUDE_RETRIEVE_FILTERS, F_UPDATE_SECURITY_FOR_OLD_REVISIONS and
   * F_PROPAGATE_TO_OLD_REVISIONS, so the if-exists choices need their own flag word or a call that
   * reads no other meaning.
   */
  public static final int F_RESOLVE_IF_EXISTS = 1 << 26;
  public static final int F_OVERRIDE_IF_EXISTS = 1 << 27;
  public static final int F_SKIP_IF_EXISTS = 1 << 28;
  /**
   * 1 << 7 is 128 and 1 << 6 is 64, below the existence-check bits that start at 256.
   */
  public static final int F_FAIL_IF_EXISTS = 1 << 7;
  public static final int F_REVISE_IF_EXISTS = 1 << 6;
  public static final int F_REMOVE_OLD_ITEMS = 1 << 29;
  public static final int F_IGNORE_SELF_CONFLICT = 1 << 30;
  /**
   * This is 1 << 31, Integer.MIN_VALUE and the sign bit, so a flag word holding it is negative and
   * must be tested with a bitwise AND, not with a greater-than-zero check.
   */
  public static final int F_SET_HAS_MORE_FLAG = -2147483648;

  /**
   * Bits 0 to 5, used with expiry, access and quota options; F_REVISE_IF_EXISTS and
   * F_FAIL_IF_EXISTS take bits 6 and 7 just above them.
   */
  public static final int F_RETRIEVE_EXPIRED_CONTENT = 1 << 0;
  public static final int F_UNEXPIRE = 1 << 1;
  public static final int F_EXPIRE = 1 << 2;
  public static final int F_SKIP_ACCESS_CHECK = 1 << 3;
  public static final int F_TRASH_FILE_SHORTCUT = 1 << 4;
  public static final int F_QUOTA_SKIP_CHECK = 1 << 5;

  /**
   * Result codes of duplicate handling, numbered 0 to 6; they are plain values compared for
   * equality, not bits, so they cannot be combined.
   */
  public static final int CONTINUE = 0;
  public static final int RESOLVED = 1;
  public static final int SKIPPED = 2;
  public static final int OVERRIDDEN = 3;
  public static final int FINISHED = 4;
  public static final int FAILED = 5;
  public static final int REVISED = 6;

  /**
   * An error code of 1, separate from RESOLVED, which also has the value 1.
   */
  public static final int ERROR_ALREADY_EXISTS = 1;

  /**
   * Three check-out states, 0 to 2, compared for equality.
   */
  public static final int DOC_IS_NOT_CHECKED_OUT = 0;
  public static final int DOC_IS_CHECKED_OUT_BY_CURRENT_USER = 1;
  public static final int DOC_IS_CHECKED_OUT_BY_OTHER_USER = 2;

  /**
   * Always returns the same fixed string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 162544 $";
  }
}
