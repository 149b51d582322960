/* The model's configuration: the instances and the application's settings. */
package oracle.wcc.adf.model;

import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Every setting here is read through a getter and none has a setter, so each value comes from
 * whatever implements the interface.
 */
public interface WccConfiguration
{
  String getDefaultWccInstanceName();
  Locale getDefaultLocale();
  TimeZone getDefaultTimeZone();
  String getApplicationUrl();
  Comparator<String> getDefaultStringComparator();
  String getTemporaryDirectory();
  long getMaximumUploadedFileSize();
  /**
   * The per-user limit on temporary upload files, beside the overall limit below.
   */
  int getMaximumTemporaryUploadFilesPerUser();
  int getMaximumTemporaryUploadFiles();
  boolean isClusterCompatible();
  int getMaximumWindowsPerSession();
  boolean isWccLoginPageEnabled();
  String getSkinFamily();
  String getSkinVersion();
  String getCustomBrandingLogo();
  String getCustomBrandingTitle();
  String[] getCustomRequestBinderProperties();
  boolean isDisCheckinBlockSecurityUrlDefaults();
  /**
   * The fields blocked by default when isDisCheckinBlockSecurityUrlDefaults is on.
   */
  String[] getDisCheckinBlockedUrlDefaultFields();
  boolean isUnfiledDocumentProhibited();
  int getViewerPagesCountForSinglePageMode();
  boolean isDisableDownloadForReadOnlyUser();
  String getCustomLogoutUrl();
  boolean isAllowCalendarTime12AMByDefault();
  boolean isHandleDuplicateFileFolderName();
  /**
   * A connection name kept apart from getDefaultWccInstanceName.
   */
  String getWccInstanceConnectionName();
}
