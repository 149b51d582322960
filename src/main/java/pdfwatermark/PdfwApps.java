/*
 * Copies the static application table into an array one row longer, appends a row for the PDF
 * Watermark admin frame, and replaces the table.
 */
package pdfwatermark;

import zendatra.apps.shared.Applications;

public class PdfwApps extends Applications {

  public PdfwApps()
  {
    // copy the existing application table and append the PDF Watermark admin frame
    final String[][] appInfo = new String[APP_INFO.length + 1][APP_INFO[0].length];
    for (int i = 0; i < APP_INFO.length; i++) {
      appInfo[i] = APP_INFO[i];
    }

    appInfo[ APP_INFO.length ] = new String[] { 
        "PdfwAdminFrame",
        "pdfwatermark.PdfwAdminFrame",
        "apPdfwTitleCC",
        "",
        "",  
        "0" };

    APP_INFO = appInfo;
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 88009 $";
  }		
}
