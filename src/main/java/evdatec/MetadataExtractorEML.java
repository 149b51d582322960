/*
 * Reads the header block of an RFC 822 message file and copies selected header values into a
 * Properties object as metadata fields. initialize loads the shared EvdaTecEMLConversionMap
 * table into m_htConversionMap, keyed by lower-cased header name. extractMetadata then parses the
 * file's headers with javax.mail InternetHeaders and looks up each header in that map, so
 * initialize must run first or every header is skipped. Each mapped value is decoded as a string,
 * a date or an address list by the static helpers, stripped of tabs and line breaks, optionally
 * truncated per field, and stored only in fields that are not already set.
 */
package evdatec;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.io.FileInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Header;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeUtility;

/**
 *
 * MetadataExtractorEML class implements functionality to extact metadata values from the header of
 * .EML files (standard RFC 822 format)
 *
 * One table is involved, referred to here as the
 * EvdaTecEMLConversionMap.  It encapsulates the information
 * required to extract certain header values from the file and process them as
 * strings, dates or addresses, with the values inserted into the appropriate
 * metadata fields.
 *
 */
public class MetadataExtractorEML implements MetadataExtractor
{
  //
  // Constants
  //

  /** Constant for locating the extraction mapping table */
  public static final String CONVERSION_MAP_RESULT_SET = "EvdaTecEMLConversionMap";

  /** Constant for identifying items in trace log */
  public static final String METADATA_EXTRACTION_SECTION = "metadataextraction";

  //
  // Variables
  //

  protected Hashtable m_htConversionMap = new Hashtable();

  //
  // Internal class
  //

  /**

    Encapsulates information required to determine how to decode a header

    <PRE/>

    +----------------+--------+------------------------------------------------+
    |Name            |Type    |Meaning                                         |
    +----------------+--------+------------------------------------------------+
    | HeaderName     |String  | The name of the email header to collect.       |
    |                |        | Note that this is not case sensitive.          |
    +----------------+--------+------------------------------------------------+
    |PropertyType    |String  |The type of the header value.                   |
    |                |        |ADDRESSLIST, STRING, DATE                       |
    |                |        |These are not case sensitive.                   |
    +----------------+--------+------------------------------------------------+
    | MetadataField  |String  |The name(s) of the metadata fields to receive   |
    |                |        |the extracted value.                            |
    +----------------+--------+------------------------------------------------+
    | MaxSize        |Integer | The maximum size of the metadata field to      |
    |                |        | store the extracted value.  Optional.          |
    |                |        | Default is 0 (do not truncate); -1 uses the    |
    |                |        | width of the metadata field.                   |
    |                |        | (MaxSize values correspond to MetadataField values) |
    +----------------+--------+------------------------------------------------+

   **/
  public class ConversionInfo
  {
    //
    // Data
    //

    /** The name of the header */
    public String m_strHeaderName = "";

    /** The property type */
    public String m_strPropertyType = "";

    /** The names of the fields to populate with the extracted values */
    public Vector m_vFieldNames = new Vector();

    /** The maximum number of characters to store of the value */
    public Vector m_vFieldSizes = new Vector();
  }

  /**
   * Initializes the object
   */
  @Override
  public void initialize() throws ServiceException
  {
    try
    {
      // The table comes from SharedObjects. When it is missing or empty, the map stays empty and
      // extractMetadata stores nothing.
      DataResultSet rs = SharedObjects.getTable(CONVERSION_MAP_RESULT_SET);
      if (rs != null && !rs.isEmpty())
      {
        if (rs.first())
        {
          // Iterates a shallow clone of the shared table, so the cursor moved by first and next
          // belongs to the clone.
          DataResultSet drset = rs.shallowClone();
          // getIndexMustExist fails when a column is absent. The catch below logs that failure and
          // rethrows it as a ServiceException, so all four columns are required.
          int iHeaderName = ResultSetUtils.getIndexMustExist(drset, "HeaderName");
          int iField = ResultSetUtils.getIndexMustExist(drset,"MetadataField");
          int iPropType = ResultSetUtils.getIndexMustExist(drset,"PropertyType");
          int iSizeIndex = ResultSetUtils.getIndexMustExist(drset, "MaxSize");

          drset.first();
          while (drset.isRowPresent())
          {
            ConversionInfo info = new ConversionInfo();
            // Keys are lower-cased because extractMetadata lower-cases each header name before the
            // lookup, which makes the match case-insensitive. A later row with the same header
            // name replaces the earlier one in the map.
            info.m_strHeaderName = drset.getStringValue(iHeaderName).toLowerCase();

            String fieldNames = drset.getStringValue(iField);
            // MetadataField may name several fields separated by '|', so one header can fill
            // several metadata fields.
            info.m_vFieldNames = StringUtils.parseArrayEx(fieldNames, '|','^',true);

            info.m_strPropertyType = drset.getStringValue(iPropType);

            String fieldSizes = drset.getStringValue(iSizeIndex);
            // Sizes line up with field names by position. A field with no size entry at its
            // position is stored untruncated.
            info.m_vFieldSizes = StringUtils.parseArrayEx(fieldSizes, '|', '^', true);

            m_htConversionMap.put(info.m_strHeaderName, info);

            EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "ExtractMetadata (EML): Conversion info " + info.m_strHeaderName + ", " + info.m_strPropertyType);

            drset.next();
          }
        }
      }
    }
    catch( Exception e)
    {
      EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, e);
      throw new ServiceException(e);
    }
  }

  /**
   * Extracts the metadata and places it into the properties
   *
   * @param strFullPath The full path to the email file
   * @param props The properties object to be populated with extracted metadata
   */
  @Override
  public void extractMetadata(String strFullPath, Properties props) throws ServiceException
  {
    FileInputStream inputStream = null;

    try
    {
      inputStream = new FileInputStream(strFullPath);

      // InternetHeaders reads only the header block, stopping at the first blank line, so the
      // message body is never parsed.
      InternetHeaders parser = new InternetHeaders(inputStream);

      Enumeration enumer = parser.getAllHeaders();
      while (enumer != null && enumer.hasMoreElements())
      {
        Object h = enumer.nextElement();
        if (h != null && h instanceof Header)
        {
          Header header = (Header)h;

          // Lower-cased to match the keys built in initialize.
          String name = header.getName().toLowerCase();
          EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "ExtractMetadata (EML): Header name " + name);

          ConversionInfo conversionInfo = (ConversionInfo)m_htConversionMap.get(name);
          if (conversionInfo != null)
          {
            String value = header.getValue();
            EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "ExtractMetadata (EML): Raw value " + value);

            if (conversionInfo.m_strPropertyType.equalsIgnoreCase("string"))
            {
              // decodeText turns RFC 2047 encoded words into plain text, so a subject sent in
              // another charset is stored readably.
              value = MimeUtility.decodeText(value);
            }
            else if (conversionInfo.m_strPropertyType.equalsIgnoreCase("date"))
            {
              // Keep only the part after the last semicolon
              int iLast = value.lastIndexOf(';');
              // This lets a Received header, whose value ends with a semicolon followed by a date,
              // be mapped as a date. A plain Date header has no semicolon and passes through
              // whole.
              if (-1 != iLast)
              {
                value = value.substring(iLast + 1);
              }
              value = value.trim();

              // An unparsable date comes back as null, which makes the check below skip storing
              // this header.
              value = getMailDateAsOdbcDate(value);
            }
            else if (conversionInfo.m_strPropertyType.equalsIgnoreCase("addressList"))
            {
              value = MimeUtility.decodeText(value);
              // The list is decoded before parsing, so the personal names kept by
              // getEmailAddressList come out as readable text.
              value = getEmailAddressList(value);
            }
            else
            {
              // An unrecognised PropertyType also yields null, so the header is only traced and
              // never stored.
              value = null;
            }

            if (value != null)
            {
              EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "ExtractMetadata (EML): Value is " + value);

              for (int i = 0; i < conversionInfo.m_vFieldNames.size(); i++)
              {
                String fieldName = (String)conversionInfo.m_vFieldNames.elementAt(i);

                // Removes tabs, newlines and carriage returns, such as those left inside folded
                // header lines, before the length is measured for truncation.
                String sizedContent = value.replaceAll("[\\t\\n\\r]", "");

                // A MaxSize of 0, an unparsable one or a missing one keeps the whole value. A
                // value of -1 takes the metadata field's width, and a positive number truncates:
                // 10 against a 25-character value keeps the first 10 characters.
                int iMaxSize = 0;
                if (i < conversionInfo.m_vFieldSizes.size())
                {
                  String strMaxSize = (String)conversionInfo.m_vFieldSizes.elementAt(i);
                  iMaxSize = NumberUtils.parseInteger(strMaxSize, 0);

                  if (iMaxSize == -1)
                  {
                    iMaxSize = EvdaTecUtils.getMetadataFieldWidth(fieldName);
                  }
                }
                if (iMaxSize > 0 && sizedContent.length() > iMaxSize)
                {
                  sizedContent = sizedContent.substring(0, iMaxSize);
                }

                // Only the first value for a field is kept. A header that appears twice, or a
                // field already filled by an earlier header or by the caller, is not overwritten.
                if (props.getProperty(fieldName) == null)
                {
                  props.setProperty(fieldName, sizedContent);
                }
              }
            }
            else
            {
              String rawvalue = header.getValue();
              EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "ExtractMetadata (EML): No conversion info for " + name + " (" + rawvalue + ")");
            }
          }
          else
          {
            // Reached for every header name that has no entry in the conversion map.
            EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "ExtractMetadata (EML): Empty value");
          }
        }
      }
    }
    catch (Exception e)
    {
      // Failures are logged and not rethrown, so the caller keeps whatever fields were set before
      // the failure and sees no error.
      EvdaTecUtils.dumpException(null, e);
    }
    finally
    {
      // Closes the file whether or not parsing succeeded. A close failure is only logged.
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
          inputStream = null;
        }
        catch (Exception ce)
        {
          EvdaTecUtils.dumpException(null, ce);
        }
      }
    }
  }

  /**
   * Parses the specified date in javax.mail.Message.getSentDate() format
   * @param mailDate The received date string from the message object
   * @return The java Date representation of the specified date
   */
  public static Date parseMailDate(String mailDate)
  {
    Date dte = null;

    try
    {
      // MailDateFormat parses RFC 822 date text. Any parse failure is logged, and the method then
      // returns null.
      MailDateFormat dateParser = new MailDateFormat();
      dte = dateParser.parse(mailDate);
    }
    catch (Exception e)
    {
      EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, e);
    }
    return dte;
  }

  /**
   * Parses the specified date in javax.mail.Message.getSentDate() format
   * and returns the ODBC formatted representation
   * @param mailDate The received date string from the message object
   * @return The ODBC formatted representation of the specified date
   */
  public static String getMailDateAsOdbcDate(String mailDate)
  {
    String odbc = null;

    // A null from parseMailDate passes straight through as a null result, which extractMetadata
    // treats as nothing to store.
    Date dte = parseMailDate(mailDate);
    if (dte != null)
    {
      odbc = LocaleUtils.formatODBC(dte);
    }

    return odbc;
  }

  /**
   * Builds a display list from an address header. Each address contributes its personal name, or
   * the bare address when it has none, cut at any slash and joined by the configured separator. An
   * unnamed address followed by a named one gives the bare address, then '; ', then the name.
   * Returns null when nothing parses or every entry ends up empty.
   */
  public static String getEmailAddressList(String emailHeader)
  {
    String addressList = null;

    try
    {
      // With strict set to false, parseHeader accepts loosely formed lists. A parse error is
      // logged by the catch below, and the method returns null.
      InternetAddress[] addresses = InternetAddress.parseHeader(emailHeader, false);
      if (addresses != null && addresses.length != 0)
      {
        // An unset or empty EvdaTecAddressSeparator falls back to a semicolon followed by a
        // space.
        String itemSeparator = SharedObjects.getEnvironmentValue("EvdaTecAddressSeparator");
        if (itemSeparator == null || itemSeparator.isEmpty())
        {
          itemSeparator = "; ";
        }

        for (int i = 0; i < addresses.length; i++)
        {
          InternetAddress address = addresses[i];

          String user = address.getPersonal();
          if (user == null || user.length() == 0)
          {
            user = address.getAddress();
          }

          // Strip a leading "CN=" prefix, keeping the name up to the first slash
          if (user.length() >= 5)
          {
            // For example, 'CN=Name/OU=Unit' gives 'Name'. The check slash > 3 requires at least
            // one character between the prefix and the slash; otherwise the value is left for the
            // slash cut below.
            String cn = user.substring(0, 3);
            if (cn.equalsIgnoreCase("CN="))
            {
              int slash = user.indexOf("/");
              if (slash > 3)
              {
                user = user.substring(3, slash);
              }
            }
          }

          // Drop everything from the first slash on
          int slash = user.indexOf("/");
          // 'Name/Unit' becomes 'Name'. A value that starts with a slash becomes empty and is
          // skipped below.
          if (slash != -1)
          {
            user = user.substring(0, slash);
          }

          if (user != null && user.length() != 0)
          {
            // The first kept name starts the list and each later one is preceded by the separator,
            // so the result never begins or ends with the separator.
            if (addressList == null)
            {
              addressList = "";
            }
            else
            {
              addressList += itemSeparator;
            }

            addressList += user;
          }
        }
      }
    }
    catch (Exception e)
    {
      EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, e);
    }

    return addressList;
  }

  /**
   * Returns version info.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 168820 $";
  }
}
