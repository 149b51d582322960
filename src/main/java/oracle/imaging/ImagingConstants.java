/*
 * Holds shared length limits for field names, names, descriptions and supporting-content keys and
 * XPaths, plus two date patterns, all as public static final values. The private constructor keeps
 * the class from being instantiated. The patterns use SimpleDateFormat syntax, where Z prints a
 * zone offset such as +0000.
 */
package oracle.imaging;

/**
 * A container for constants used by the WebService API
 *
 */

public class ImagingConstants
{
  /**
   * Length of strings that correspond to Document Field names
   */
  public static final int FIELDNAME_LENGTH = 50;
  /**
   * Length of strings corresponding to names
   */
  public static final int NAME_LENGTH = 200;
  /**
   * Length of the String corresponding to description
   */
  public static final int DESCRIPTION_LENGTH = 1000;
  /**
   * ISO 8601 Date format
   */
  public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";
  /**
   * Date + time format, including the time zone offset
   */
  public static final String ISO_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss Z";
  /**
   * Maximum length of Supporting Content Key
   */
  public static final int SUPPORTING_CONTENT_KEY_LENGTH = 30;
  /**
   * Maximum length of Supporting Content XPath
   */
  public static final int SUPPORTING_CONTENT_XPATH_LENGTH = 224;

  /**
   * Creates a new instance of ImagingConstants. Private - this class is
   * supposed to be just a namespace.
   */
  private ImagingConstants()
  {
  }

  /**
   * Ignores obj and returns a fixed string.
   */
  public static Object idcVersionInfo( Object obj )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
