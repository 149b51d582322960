/*
 * Static helpers for writing to the trace log through Report and for choosing an input length for
 * a metadata field. getMetadataFieldWidth prefers an environment setting "<name>:maxLength".
 * Failing that, it derives a default from the field's dType in DocMetaDefinition, and it falls
 * back to 30 when the field is not found.
 */
package evdatec;

import zendatra.common.DefaultReportHandler;
import zendatra.common.Report;
import zendatra.common.ReportHandler;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.shared.SharedObjects;

public class EvdaTecUtils
{
  public EvdaTecUtils()
  {
  }

  /**
   * Dump the exception stack trace to the trace log.
   * 
   * @param verName trace section, may be null
   * @param error may be null
   */
  public static void dumpException(String verName, Throwable error)
  {
    Report.trace(verName, null, error);
  }

  /**
   * Output text to the trace log.
   * 
   * @param verName trace section, may be null
   * @param message may be null
   */
  public static void trace(String verName, String message)
  {
    Report.trace(verName, message, null);
  }

  /**
   * Determine if verbose tracing is on for a trace section.
   * @param section name of section
   * @return true if verbose tracing is on and the section is active, false otherwise
   */
  public static boolean isVerboseTracing(String section)
  {
    boolean bIsVerbose = Report.m_verbose;
    // When global verbose tracing is off, returns false without looking up the handler.
    if (!bIsVerbose)
    {
      return bIsVerbose;
    }
    boolean bIsActiveTrace = false;
    ReportHandler h = Report.getDelegator().getDefaultReportHandler();
    // Only a DefaultReportHandler can report section data, so any other handler gives false.
    if (h instanceof DefaultReportHandler)
    {
      bIsActiveTrace = (((DefaultReportHandler) h).getSectionData(section).length > 0);
    }
    
    return (bIsVerbose && bIsActiveTrace);
  }

  /**
   * This method should return a reasonable default value for the length of input metadata fields.
   * 
   * @param metaName
   */
  public static int getMetadataFieldWidth(String metaName)
  {
    String envKey = metaName + ":maxLength";
    // -1 marks that no length is configured for this field.
    int len = SharedObjects.getEnvironmentInt(envKey, -1);

    if (-1 == len)
    {
      // Used for field types other than memo and bigtext, and for names not found in the table.
      int defaultLen = 30;
      ResultSet rsMetaData = SharedObjects.getTable("DocMetaDefinition");
      FieldInfo fiName = new FieldInfo();
      FieldInfo fiType = new FieldInfo();
      // Derive the default from the field's type in the metadata definition
      if ((null != rsMetaData) && !rsMetaData.isEmpty() && rsMetaData.first()
          && rsMetaData.getFieldInfo("dName",fiName) && rsMetaData.getFieldInfo("dType",fiType))
      {
        try
        {
          rsMetaData.first();
          while(rsMetaData.isRowPresent())
          {
            String name = rsMetaData.getStringValue(fiName.m_index);
            // Names match case-insensitively, and the first matching row ends the scan.
            if(name.equalsIgnoreCase(metaName))
            {
              String type = rsMetaData.getStringValue(fiType.m_index);
              if (type.equalsIgnoreCase("memo"))
              {
                // For example, a Memo field with no maxLength setting and no MemoFieldSize gets
                // 255.
                defaultLen = SharedObjects.getEnvironmentInt("MemoFieldSize", 255);
              } else if (type.equalsIgnoreCase("bigtext"))
              {
                defaultLen = 100;
              }
              break;
            }
            rsMetaData.next();
          }

        }
        catch (Exception e)
        {
          // A failure during the scan is logged, and defaultLen keeps the value it held at that
          // point.
          dumpException(null, e);
        }
      }

      // The first lookup found no setting, so this normally returns the derived defaultLen.
      len = SharedObjects.getEnvironmentInt(envKey, defaultLen);
    }

    return len;
  }
  
  public static Object idcVersionInfo( Object arg )
  {
    return "releaseInfo=" + "dev" 
                          + ",releaseRevision=" + "$Rev: 168820 $";
  }
}
