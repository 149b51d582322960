/*
 * Stateless static helpers for page expressions, never instantiated. Five checks go through
 * ConfigurationManager with the instance that WccContext returns for a null argument. One check
 * reads WccContext's configuration directly. Five address helpers hand a revision to UrlUtils with
 * a RevisionSelection and true. One address helper passes the revision alone. Two helpers format
 * text.
 */
package oracle.wcc.adf.vc;

import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.Revision;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.vc.util.UrlUtils;
import oracle.wcc.adf.vc.util.UrlUtils.RevisionSelection;

/**
 * The EL functions of the web views' pages: the content server's features as the default
 * instance's configuration reports them, the external addresses of a revision, and text helpers.
 */
public final class ElFunctions
{
  /**
   * The private constructor blocks instances, since every member here is static.
   */
  private ElFunctions()
  {
  }

  public static boolean isAccountsEnabled()
  {
    // Each call asks ConfigurationManager again, and nothing is cached in this class.
    return ConfigurationManager.getInstance().isAccountsEnabled(WccContext.getWccInstance(null));
  }

  public static boolean isTrashEnabled()
  {
    return ConfigurationManager.getInstance().isTrashEnabled(WccContext.getWccInstance(null));
  }

  public static boolean isDcsIntegrationEnabled()
  {
    return ConfigurationManager.getInstance().isDcsIntegrationEnabled(WccContext.getWccInstance(null));
  }

  public static boolean isPackagedSearchEnabled()
  {
    return ConfigurationManager.getInstance().isPackagedSearchEnabled(WccContext.getWccInstance(null));
  }

  public static String getDcsServerUrl()
  {
    return ConfigurationManager.getInstance().getDcsServerUrl(WccContext.getWccInstance(null));
  }

  public static boolean isUnfiledDocumentProhibited()
  {
    // Unlike the checks above, this reads WccContext's configuration directly and picks no
    // instance.
    return WccContext.getWccConfiguration().isUnfiledDocumentProhibited();
  }

  public static String getRevisionNativeFileExternalUrl(Revision revision)
  {
    // The two native-file helpers differ only in the RevisionSelection constant, as do the two
    // properties helpers.
    return UrlUtils.getNativeFileUrl(revision, RevisionSelection.SPECIFIC_REVISION, true);
  }

  public static String getLatestReleasedNativeFileExternalUrl(Revision revision)
  {
    return UrlUtils.getNativeFileUrl(revision, RevisionSelection.LATEST_RELEASED, true);
  }

  public static String getRevisionWebViewableExternalUrl(Revision revision)
  {
    return UrlUtils.getWebViewableUrl(revision, RevisionSelection.SPECIFIC_REVISION, true);
  }

  public static String getDocumentPropertiesExternalUrl(Revision revision)
  {
    return UrlUtils.getDocumentPropertiesUrl(revision, RevisionSelection.SPECIFIC_REVISION, true);
  }

  public static String getLatestReleasedDocumentPropertiesExternalUrl(Revision revision)
  {
    return UrlUtils.getDocumentPropertiesUrl(revision, RevisionSelection.LATEST_RELEASED, true);
  }

  public static String getDynamicConversionUrl(Revision revision)
  {
    // No selection constant or flag is passed here; UrlUtils decides from the revision alone.
    return UrlUtils.getDynamicConversionUrl(revision);
  }

  /** The size in kilobytes, rounded up, e.g. "2 KB" for 1500 bytes. */
  public static String getFileSizeInKB(long size)
  {
    // Adding 1023 before the integer division rounds up: 0 gives "0 KB", 1024 gives "1 KB", 1025
    // gives "2 KB".
    return ((size + 1023) / 1024) + " KB";
  }

  /** The text cut to at most length characters, an ellipsis ending a cut one. */
  public static String truncateAt(String text, int length)
  {
    // Null, and text already within the limit, come back unchanged; "abc" at length 5 stays "abc".
    if (text == null || text.length() <= length)
    {
      return text;
    }
    // Keeping length - 3 characters lets the three dots bring the result back to length:
    // "abcdefgh" at 5 gives "ab...". Math.max keeps the substring end from going below 0.
    return text.substring(0, Math.max(0, length - 3)) + "...";
  }
}
