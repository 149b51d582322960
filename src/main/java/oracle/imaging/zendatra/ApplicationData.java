/*
 * Holds one application's settings for the repository. The name and the load timestamp are plain
 * fields, while every other value is a local entry or result set in a DataBinder, so the whole
 * record travels as a binder and can be swapped with setDataBinder. getImagingAddress derives a
 * host, plus a port when one is given, from the stored viewer URL format.
 */
package oracle.imaging.zendatra;

import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;

import java.net.URI;
import java.net.URISyntaxException;

public class ApplicationData {
  // keys in the DataBinder
  private static final String IPM_APP_ID = "ImagingId";
  private static final String IPM_GUID = "ImagingGUID";
  private static final String UCM_APP_ID = "InternalId";
  private static final String VIEWER_URL_FORMAT = "ViewerUrlFormat";
  private static final String IPM_APP_NAME = "ApplicationName";

  private static final String RS_FIELDS = "Fields";;

  private String name;
  /**
   * Stays -2 until setLastLoadedTs is called, so that value marks a record that has never been
   * loaded.
   */
  private long lastLoadedTs = -2; // -2 - not loaded
  private DataBinder databinder;

  public ApplicationData(String appName) {
    this.name = appName;    
    this.databinder = new DataBinder();
  }

  public void setImagingId(String imagingId) {
    this.databinder.putLocal(IPM_APP_ID, imagingId);
  }

  public String getImagingId() {
    return this.databinder.getLocal(IPM_APP_ID);
  }

  public void setImagingGUID(String imagingId) {
    this.databinder.putLocal(IPM_GUID, imagingId);
  }

  public String getImagingGUID() {
    return this.databinder.getLocal(IPM_GUID);
  }

  public void setInternalId(String internalId) {
    this.databinder.putLocal(UCM_APP_ID, internalId);
  }

  public String getInternalId() {
    return this.databinder.getLocal(UCM_APP_ID);
  }

  public String getName() {
    return this.name;
  }

  public void setViewerUrlFormat(String viewerUrlPrefix) {
    this.databinder.putLocal(VIEWER_URL_FORMAT, viewerUrlPrefix);
  }

  public String getViewerUrlFormat() {
    return databinder.getLocal(VIEWER_URL_FORMAT);
  }

  public void setLastLoadedTs(long lastLoadedTs) {
    this.lastLoadedTs = lastLoadedTs;
  }

  public long getLastLoadedTs() {
    return this.lastLoadedTs;
  }

  public void setDataBinder(DataBinder dataBinder) {
    // Replaces the binder wholesale, so values set earlier through the setters are gone unless the
    // new binder carries them.
    this.databinder = dataBinder;
  }

  public DataBinder getDataBinder() {
    return this.databinder;
  }

  public void setApplicationName(String appName) {
    this.databinder.putLocal(IPM_APP_NAME, appName);
  }

  public String getApplicationName() {
    return this.databinder.getLocal(IPM_APP_NAME);
  }

  public String getImagingAddress() {
    String viewerUrl = getViewerUrlFormat();
    URI uri = null;
    String imagingAddress = null;
    if (viewerUrl != null) {
      // Trim out the %s so it parsed properly
      viewerUrl = viewerUrl.replaceAll("%s", "");

      try {
        uri = new URI(viewerUrl);
        imagingAddress = uri.getHost();
        if (uri.getPort() > -1) {
          imagingAddress = imagingAddress + ":" + uri.getPort();
        }
      } catch (URISyntaxException e) {
        e.printStackTrace();
        // On a parse failure the whole format string, with %s removed, is returned as the address
        // instead of null.
        imagingAddress = viewerUrl;
      }
    }
    return imagingAddress;
  }

  void setFields(DataResultSet fields) {
    if (fields != null) {
      // A null result set is ignored, so an earlier Fields result set stays in place.
      this.databinder.addResultSet(RS_FIELDS, fields);
    }
  }

  DataResultSet getFields() {
    // Reads back the result set stored by setFields under the Fields key.
    return (DataResultSet) this.databinder.getResultSet(RS_FIELDS);
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
