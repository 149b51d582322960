/*
 * Holds the outcome of one rendition attempt, filled in once through init and then read field by
 * field or printed with toString. init derives the full path and the extension from the folder and
 * file name, and stores any status message in encoded form.
 */
package cymevik.dam.utils;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.util.IdcMessage;

import java.util.Properties;

public class DamRenditionResultsHelper
{
  public String m_name;
  public String m_description = null;
  public String m_extension = null;
  public String m_format = null;

  // the resulting filename and folder path. use m_fullPath
  // to search for the file.
  public String m_resultFileName;
  public String m_resultDir;
  public String m_fullPath = null;

  public boolean m_hadErr;
  public String m_errMsg;
  public String m_engineUsed;
  public String m_type;
  public Properties m_vidProps = null;
  
  public void init(String name, String description, String engineUsed,
      String type, String format, String resultFileName, String resultDir,
      boolean hadErr, IdcMessage errMsg)
  {
    m_name = name;
    m_description = description;
    m_engineUsed = engineUsed;
    m_type = type;
    m_format = format;
    m_resultFileName = resultFileName;
    m_resultDir = resultDir;
    // The two parts are joined directly, so the folder must already end in a separator, as the
    // processor's folders do; for example 'thumb2/' plus 'thumb.png'.
    m_fullPath = m_resultDir + m_resultFileName;
    m_extension = FileUtils.getExtension (m_fullPath);

    m_hadErr = hadErr;
    // Cleared first, so a reused object keeps no older message; null means no message was given.
    m_errMsg = null;
    if (errMsg != null)
    {
      m_errMsg = LocaleUtils.encodeMessage (errMsg);
    }
  }

  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer ();
    sb.append("name   : " + m_name + "\n");
    sb.append("desc   : " + m_description + "\n");
    sb.append("engine : " + m_engineUsed + "\n");
    sb.append("type   : " + m_type + "\n");
    sb.append("format : " + m_format + "\n");
    sb.append("result :\t" + m_resultFileName + "\n");
    sb.append("dir    : " + m_resultDir + "\n");
    sb.append("error  : " + m_hadErr);
    
    // The message line is printed only for errors, even when a status message was stored.
    if (m_hadErr) {
      sb.append ("\nerr msg : " + m_errMsg);
    }
    
    return sb.toString();
  }

  public static Object idcVersionInfo(Object obj)
  {
    String rev = "$Rev: 116037 $";
    return "releaseInfo=dev,releaseRevision=" + rev;
  }
}
