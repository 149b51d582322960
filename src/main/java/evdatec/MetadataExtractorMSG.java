/*
 * Reads selected values out of a .MSG email file stored as an OLE2 compound document and writes
 * them into a Properties object as metadata fields. initialize builds two maps from shared tables:
 * m_htConversionMap, keyed by OLE2 stream name, for streams holding text, and m_htPropertiesMap,
 * keyed by integer property ID, for fixed-size entries in the properties stream. extractMetadata
 * registers a DocumentStreamListener on each mapped stream and a PropertiesStreamListener on the
 * properties stream. It then lets the Apache POI POIFSReader walk the file and hand each matching
 * stream to its listener. Both listeners write into the caller's Properties, so a field mapped
 * from several sources keeps whichever value is written last.
 */
package evdatec;

import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.shared.SharedObjects;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.apache.poi.poifs.eventfilesystem.POIFSReader;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderEvent;
import org.apache.poi.poifs.eventfilesystem.POIFSReaderListener;
import org.apache.poi.poifs.filesystem.DocumentInputStream;

/**
 *
 * MetadataExtractorMSG class implements functionality to extact metadata values
 * from .MSG files.
 *
 * There are two tables involved.  The first, referred to here as the
 * EvdaTecConversionMap is a table encapsulating the information
 * required to extract certain streams from the file and process them as
 * string property values.
 *
 * The second, referred to here as the EvdaTecPropertiesMap is a table
 * that encapsulates the information required to read certain values from the
 * properties stream of the file (PT_SYSTIME and PT_LONG values).
 *
 * The first table has a StreamName field, the second a PropertyName field;
 * both have a PropertyType field.  The StreamName (or PropertyName) field may
 * hold several hexidecimal values separated by pipe characters, with a
 * matching PropertyType value for each.  Every value listed receives all of
 * the MetadataField names of that row.
 *
 * In MetadataExtractorMSG, stream names refer to the names of OLE2 streams embedded in
 * .MSG email document files.
 *
 */
public class MetadataExtractorMSG implements MetadataExtractor
{
  //
  // Variables
  //

  protected Hashtable m_htConversionMap = new Hashtable();
  /**
   * Keyed by Integer property IDs parsed from hex. m_htConversionMap, by contrast, is keyed by the
   * stream-name strings exactly as written in the table.
   */
  protected Hashtable m_htPropertiesMap = new Hashtable();

  //
  // Constants
  //

  /** Constant for locating the extraction mapping table */
  public static final String CONVERSION_MAP_RESULT_SET = "EvdaTecConversionMap";

  /** Constant for locating the properties mapping table */
  public static final String PROPERTIES_MAP_RESULT_SET = "EvdaTecPropertiesMap";

  /** Constant for identifying items in trace log */
  public static final String METADATA_EXTRACTION_SECTION = "metadataextraction";
  //
  // Internal class
  //

  /**

    Encapsulates information required to determine how to decode stream

    <PRE/>

    +--------------+--------+---------------------------------------------------+
    |Name          |Type    |Meaning                                            |
    +--------------+--------+---------------------------------------------------+
    | StreamName   |String  | The hexidecimal name of the OLE 2 stream          |
    |              |        | or property ID.                                   |
    +--------------+--------+---------------------------------------------------+
    |PropertyType  |String  | The data type for the stream.                     |
    |              |        | PT_STRING8, PT_UNICODE, PT_LONG, PT_SYSTIME       |
    +--------------+--------+---------------------------------------------------+
    | MetadataField|String  | The names of the metadata field(s) to receive     |
    |              |        | the extracted value associated with that indexed  |
    |              |        | stream.                                           |
    +--------------+--------+--------------------------------------------------

   **/
  public class ConversionInfo
  {
    public ConversionInfo()
    {
    }

    //
    // Data
    //

    /** The stream name (hex value) or property ID (hex value) */
    public String m_strStreamName = "";

    /** The property type */
    public String m_strPropertyType = "";

    /** The names of the fields matching the multiple values */
    public Vector m_vFieldNames = new Vector();

    /** The maximum number of characters to store of the value */
    public Vector m_vFieldSizes = new Vector();
  }

  /**
   * Class that reads a stream of bytes.
   */
  public class ByteReader
  {
    //
    // Data
    //

    /** Content to read from */
    protected byte[] m_content = null;

    /** Array index pointing to next content byte to be read */
    protected int m_currentOffset = 0;

    //
    // Interface
    //

    /**
     * Constructs an instance of a ByteReader object
     *
     * @param content The content to be read in the stream
     */
    public ByteReader(byte[] content)
    {
		m_content = content;
      m_currentOffset = 0;
    }

    /**
     * @return The length of the stream being read
     */
    public int getLength()
    {
		return m_content.length;
    }

    /**
     * Stores a byte in 32-bits
     *
     * @return The four-byte value (with three bytes 0x00)
     */
    protected int readNext()
    {
		// Masks to 0-255 so that a byte such as 0xF0, which Java holds as -16, contributes only
		// its own eight bits when readInt shifts it into place.
		int value = readByte();      // the byte itself

      value &= 0xFF;               // prepending by zeros

      return value;
    }

    /**
     * Reads a 64-bit value from the stream
     *
     * @return A <code>long</code> value containing the contents read from the stream
     */
    public long readLong()
    {
    	// The low half is masked because readInt returns a signed int. Without the mask, a low
    	// half of 0xFFFFFFFF would sign-extend to all ones and swamp the high half when the two
    	// are OR-ed together.
    	long value = ((long)readInt()) & 0xFFFFFFFFL;  // the low four bytes in the little-endian order.
     	value |= (((long)readInt()) << 32); // the high four bytes in the little-endian order.

      return value;
    }

    /**
     * Reads a 32-bit value from the stream
     *
     * @return An <code>int</code> value containing the contents read
     */
    public int readInt()
    {
    	int value = 0x00;

	    // Bytes are assembled little-endian: 01 02 03 04 in the stream yields 0x04030201.
	    value |= readNext() << (8 * 0);
	    value |= readNext() << (8 * 1);
	    value |= readNext() << (8 * 2);
	    value |= readNext() << (8 * 3);

	    return value;
    }

    /**
     * Reads a byte from the stream
     *
     * @return A <code>byte</code> containing the contents read from the stream
     */
    public byte readByte()
    {
    	// There is no bounds check, so reading past the end throws ArrayIndexOutOfBoundsException.
    	// Callers rely on counting entries to stay within the content.
    	byte value = m_content[m_currentOffset];
      	++m_currentOffset;
      	return value;
    }

    /**
     * Seeks to a new position in the stream
     *
     * @param offset The position in the stream from the start, at which to start the read operation
     */
    public void seek(int offset)
    {
    	// Any offset is accepted here. A bad offset only shows up on the next readByte.
    	m_currentOffset = offset;
    }
  }

  /**
   * Converts a FILETIME value to milliseconds since January 1, 1970.
   *
   * FILETIME is the number of hundreds-of-nanoseconds since
   * January 1, 1601 - that is, 100ns units.
   *
   * @param hnsSince1601 The FILETIME data to be converted
   * @return A <code>long</code> value containing the milliseconds since January 1, 1970
   */
  public static long convertFileTimeToEpochTime(long hnsSince1601)
  {
    // Value is in 100ns units since January 1, 1601
    // Number of 100ns units between January 1, 1601 and January 1, 1970
	final long NS100_SECS_1601_TIME = 116444736000000000L;
	final long ADJUST_MS            = 2305814L;

    // Convert to 100ns units since January 1, 1970
    long hnsSince1970 = hnsSince1601 - NS100_SECS_1601_TIME + ADJUST_MS;

    // Convert to milliseconds
    long msSince1970 = hnsSince1970 / 10000;
    // Integer division by 10,000 turns 100ns units into milliseconds, so 25,000 units become 2 ms.
    // An input equal to NS100_SECS_1601_TIME gives ADJUST_MS / 10000 rather than zero.
    return msSince1970;
  }

  /****
   * Base class interfaces for the stream listeners handling both string
   * and property streams.
   */
  protected abstract class StreamListener implements POIFSReaderListener
  {
    //
    // Data
    //

    /** Mapping of stream names to their conversion info */
    protected Hashtable m_htExtractionMap = null;

    /** A properties object containing the extracted properties */
    protected Properties m_htProperties = null;

    //
    // Interface
    //

    /**
     * Initializes the listener
     *
     * @param htExtractionMap Mapping of stream names to their conversion info
     * @param htProperties The contents of the extracted metadata
     */
    public void initialize( Hashtable htExtractionMap, Properties htProperties )
    {
      // Stores references, so the listener reads the extractor's own map and writes straight into
      // the caller's Properties.
      m_htExtractionMap = htExtractionMap;
      m_htProperties = htProperties;
    }

    /**
     * Handles the stream event
     *
     * @param event The POIFSReaderEvent being processed
     */
    public void processPOIFSReaderEvent(POIFSReaderEvent event)
    {
      try
      {
        // Get the stream name
        String streamName = event.getName();

        // Get the document input stream
        DocumentInputStream stream = event.getStream();
        // For a POIFS DocumentInputStream, available() gives the remaining bytes of the document.
        // The buffer is therefore sized to the whole stream and filled by a single read before the
        // content is handed to the subclass.
        if (stream != null)
        {
          // Get the stream size
          int streamSize = stream.available();

          // Allocate the content to read
          byte[] content = new byte[streamSize];

          // Read the content into the array
          stream.read(content);
          stream.close();

          handleStreamContent(streamName, content);

          // Get rid of the content array
          content = null;
        }
      }
      catch (Exception e)
      {
        // Errors are logged per stream and not rethrown, so the event callback returns normally
        // and the reader goes on to deliver the other streams.
        EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, e);
      }
    }

    /**
     * Called when the stream content is available
     *
     * @param streamName The name of the stream to handle
     * @param content The contents of the stream
     */
    public abstract void handleStreamContent(String streamName, byte[] content);
  }

  /***
   * Implementation that handles string stream listeners.
   */
  protected class DocumentStreamListener extends StreamListener
  {
    /**
     * Both encodings are read from the environment when the listener is built, which happens once
     * per extractMetadata call, so a configuration change takes effect for the next file.
     */
    String strEncoding = SharedObjects.getEnvironmentValue("EvdaTecEncoding");
    String strUnicodeEncoding = SharedObjects.getEnvironmentValue("EvdaTecUnicodeEncoding");

    protected DocumentStreamListener()
    {
      super();
    }

    /**
     * Called when the stream content is available
     *
     * @param streamName The name of the stream to handle
     * @param content The contents of the stream
     */
    @Override
    public void handleStreamContent(String streamName, byte[] content)
    {
      try
      {
        // Looked up by the event's stream name, which is always one of the keys registered in
        // extractMetadata.
        ConversionInfo info= (ConversionInfo)m_htExtractionMap.get(streamName);

        String strContent = null;

        // PT_STRING8 values are converted using the specified character set
        if (info.m_strPropertyType.equalsIgnoreCase("PT_STRING8"))
        {
          try
          {
            // An empty or unset EvdaTecEncoding falls back to the platform default charset.
            strContent = ((strEncoding != null && !strEncoding.isEmpty())
                          ? new String( content, strEncoding )
                          : new String( content ));
          }
          catch (UnsupportedEncodingException e)
          {
            // Fall back to converting the bytes to a unicode string by collecting 8-bits at a time
            EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "Unsupported encoding: " + strEncoding + ".  Using fallback method.");

            // Each byte maps to the char with the same 0-255 value, so 0xE9 becomes U+00E9.
            StringBuffer sb = new StringBuffer();
            int nLen = content.length;
            for( int n = 0; n < nLen; n++ )
            {
              // add to buffer, caste as an int, unsigned extend so high-bit does not represent
              // sign 0x80 (-128) 0xFF (-1)
              sb.append( (char)((int)content[n] & 0xFF));
            }
            strContent = sb.toString();
          }
        }
        else if (info.m_strPropertyType.equalsIgnoreCase("PT_UNICODE"))
        {
          // PT_UNICODE is converted using the specified Unicode character set,
          // UTF-16LE (little-endian) unless configured otherwise

          // If explicitly set, leave as set
          if (strUnicodeEncoding == null || strUnicodeEncoding.isEmpty())
          {
            // Assigned to the field, so this default also holds for later streams handled by the
            // same listener.
            strUnicodeEncoding = "UTF-16LE";  // default
          }

          try
          {
            strContent = new String( content, strUnicodeEncoding );
          }
          catch (UnsupportedEncodingException e)
          {
            // Fall back to converting the bytes to a unicode string by collecting 16-bits at a time
            // Default to little endian
            EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "Unsupported encoding: " + strUnicodeEncoding + ".  Using fallback method.");

            // Pairs bytes with the low byte first: 0x41 followed by 0x00 gives 'A'.
            StringBuffer sb = new StringBuffer();
            int nLen = content.length;
            for( int n = 0; n < nLen; n++ )
            {
              // Collect two bytes
              sb.append( (char)(((int)content[n] & 0xFF) | (((int)content[++n] & 0xFF) << 8)) );
            }
            strContent = sb.toString();
          }
        }

        // Any other PropertyType leaves strContent null, so the stream is read but nothing is
        // stored for it.
        if (strContent != null)
        {
          // Strip the NULL terminator, if it exists
          if (strContent.length() > 0  && strContent.charAt( strContent.length() - 1 ) == '\0')
          {
            // Only a single trailing NUL character is removed.
            strContent = strContent.substring( 0, strContent.length() - 1 );

            // Remove tabs, newlines, carriage returns
            strContent = strContent.replaceAll("[\\t\\n\\r]", "");
          }

          for (int i = 0; i < info.m_vFieldNames.size(); i++)
          {
            String fieldName = (String) info.m_vFieldNames.elementAt(i);
            String sizedContent = strContent;

            // The MaxSize rules match the EML extractor: 0, unparsable or missing keeps the whole
            // value, and -1 takes the metadata field's width. A size of 5 stores 'abcde' from
            // 'abcdefgh'.
            int iMaxSize = 0;
            if (i < info.m_vFieldSizes.size())
            {
              String strMaxSize = (String) info.m_vFieldSizes.elementAt(i);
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

            // This overwrites any value already in the field, including one set by the caller or
            // by another stream handled earlier.
            m_htProperties.setProperty(fieldName, sizedContent);
          }
        }
      }
      catch (Exception e)
      {
        EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, e);
      }
    }
  }

  /***
   * Implementation that handles property stream listeners.
   */
  protected class PropertiesStreamListener extends StreamListener
  {
    protected PropertiesStreamListener()
    {
      super();
    }

    /**
     * Called when the stream content is available
     *
     * @param streamName The name of the stream to handle
     * @param content The contents of the stream
     */
    @Override
    public void handleStreamContent(String streamName, byte[] content)
    {
      // Create a byte reader to read the content
      ByteReader reader = new ByteReader(content);

      // Compute the number of properties
      int streamLength = reader.getLength();
      // The stream is a 32-byte header followed by 16-byte entries: 4 bytes of property ID, 4 of
      // flags and 8 of value. An 80-byte stream gives (80 - 32) / 16 = 3 entries.
      int iItemCnt = ( streamLength - 32 ) / 16; // (-32) = header len, (/16) = length of data items

      // Seek to the beginning of data
      reader.seek(32);

      // Start reading the data items here
      int iPropID = reader.readInt();
      // The first ID is read before the loop, so a stream shorter than 36 bytes throws there.
      // processPOIFSReaderEvent catches and logs that error, and no properties are stored.
      int iItem = 0;

      // An ID of -1, that is all four bytes 0xFF, also ends the scan before the entry count is
      // reached.
      while (iPropID != -1 && iItem < iItemCnt)
      {
        reader.readInt();          // skip over unused PropFlags

        // Every entry must consume exactly 8 value bytes so that the next ID stays aligned on a
        // 16-byte boundary. This flag records whether a branch below has already read them.
        boolean bSkipLong = true;  // assume nothing will read 8 byte value

        // The key is the full 32-bit value read from the entry, so the hex PropertyName in the
        // table must match all four bytes as stored.
        ConversionInfo info = (ConversionInfo)m_htExtractionMap.get(new Integer(iPropID));

        if (info != null)
        {
          if (info.m_strPropertyType.equalsIgnoreCase("PT_SYSTIME"))
          {
            // We read the number of hundreds of nanoseconds since January 1, 1601
            long hnsSince1601 = reader.readLong();

            // convert to epoch time ( java time )
            long msSince1970 = convertFileTimeToEpochTime(hnsSince1601);

            // Construct a Date value
            Date dte = new Date(msSince1970);

            // Format it as an ODBC date
            String odbc = LocaleUtils.formatODBC(dte);

            // The properties table has no MaxSize, so the ODBC date is written to every mapped
            // field untruncated.
            for (int i = 0; i < info.m_vFieldNames.size(); i++)
            {
              String fieldName = (String) info.m_vFieldNames.elementAt(i);

              m_htProperties.setProperty(fieldName, odbc);
            }

            EvdaTecUtils.trace(METADATA_EXTRACTION_SECTION, "Property [0x" + iPropID + "]: " + odbc + " (0x" + Long.toHexString(hnsSince1601) + ")");

            bSkipLong = false;  // system time, already read
          }
          else if( info.m_strPropertyType.equalsIgnoreCase("PT_LONG"))
          {
            // The value is stored in 64 bits, read all 8 bytes once;
            // we only really support that which fits in a int (kept in the low 32 bits),
            // but we need the full read to eat it else our read stream will not be aligned
            long value = reader.readLong();

            for (int i = 0; i < info.m_vFieldNames.size(); i++)
            {
              String fieldName = (String) info.m_vFieldNames.elementAt(i);

              // Only the low 32 bits are written in decimal, so the padding bytes never show up
              // in the stored string.
              m_htProperties.setProperty( fieldName, Integer.toString( (int) value ));
            }

            bSkipLong = false;  // long value, already read
          }
        }

        if (bSkipLong)
        {
          reader.readInt();  // skip over long
          reader.readInt();  // ... in 2 parts
        }

        // Next property
        ++iItem;

        // This guard keeps the reader from fetching an ID past the last entry. With 3 entries, IDs
        // are read at offsets 32, 48 and 64, and nothing is read at offset 80, the end of the
        // stream.
        if (iItem < iItemCnt)
        {
          iPropID = reader.readInt();
        }
      }
    }
  }

  /**
   * Initializes the object
   */
  @Override
  public void initialize() throws ServiceException
  {
    // Fresh maps on every call, so reinitializing drops the mappings of an earlier configuration
    // instead of merging into them.
    m_htConversionMap = new Hashtable();
    m_htPropertiesMap = new Hashtable();

    try
    {
      DataResultSet drs = SharedObjects.getTable(CONVERSION_MAP_RESULT_SET);
      if (drs != null && !drs.isEmpty())
      {
        if (drs.first())
        {
          ResultSet rs = drs.shallowClone();
          int iStgName = ResultSetUtils.getIndexMustExist(rs,"StreamName");
          int iField = ResultSetUtils.getIndexMustExist(rs,"MetadataField");
          int iPropType = ResultSetUtils.getIndexMustExist(rs,"PropertyType");
          int iSizeIndex = ResultSetUtils.getIndexMustExist(rs,"MaxSize");

          rs.first();
          while (rs.isRowPresent())
          {
            String streamname = rs.getStringValue(iStgName);
            // split takes a regular expression, so the pipe is wrapped in a character class to
            // mean a literal '|'.
            String[] streamnames = streamname.split("[|]");
            int streamcount = streamnames.length;

            String proptype = rs.getStringValue(iPropType);
            // proptypes is indexed with the same n as streamnames, so PropertyType must list at
            // least as many entries as StreamName.
            String[] proptypes = proptype.split("[|]");

            for (int n = 0; n < streamcount; ++n)
            {
              ConversionInfo info = (ConversionInfo)m_htConversionMap.get(streamnames[n]);

              String fieldNames = rs.getStringValue(iField);
              String fieldSizes = rs.getStringValue(iSizeIndex);

              if (null == info)
              {
                // new stream name
                info = new ConversionInfo();
                // A stream name seen for the first time takes this row's property type, field
                // names and sizes.
                info.m_strStreamName = streamnames[n];
                info.m_strPropertyType = proptypes[n];
                info.m_vFieldNames = StringUtils.parseArrayEx(fieldNames, '|','^',true);
                info.m_vFieldSizes = StringUtils.parseArrayEx(fieldSizes, '|','^',true);
              }
              else
              {
                // extend with additional field names
                Vector vFieldNames = StringUtils.parseArrayEx(fieldNames, '|','^',true);
                // A stream already mapped by an earlier row keeps its first property type and
                // gains only the field names it lacks, each with the size at the same position.
                // For example, fields 'A|B' in one row and then 'B|C' in another for the same
                // stream end up as A, B and C.
                Vector vFieldSizes = StringUtils.parseArrayEx(fieldSizes, '|', '^', true);
                int vFieldNamesLen = vFieldNames.size();
                for (int i = 0; i < vFieldNamesLen; ++i)
                {
                  // add only if field name is unique
                  String fieldname = (String)vFieldNames.elementAt(i);
                  // Each of this row's field names takes its size by position, so MaxSize must
                  // list at least as many entries as MetadataField here.
                  String fieldsize = (String)vFieldSizes.elementAt(i);
                  if (!info.m_vFieldNames.contains(fieldname))
                  {
                    info.m_vFieldNames.add(fieldname);
                    info.m_vFieldSizes.add(fieldsize);
                  }
                }
              }
              m_htConversionMap.put(streamnames[n], info);
            }
            rs.next();
          }
        }
      }

      // This table has no MaxSize column, so values read from the properties stream are always
      // stored at full length.
      drs = SharedObjects.getTable(PROPERTIES_MAP_RESULT_SET);
      if (drs != null && !drs.isEmpty())
      {
        if (drs.first())
        {
          ResultSet rs = drs.shallowClone();
          int iStgName = ResultSetUtils.getIndexMustExist(rs,"PropertyName");
          int iField = ResultSetUtils.getIndexMustExist(rs,"MetadataField");
          int iPropType = ResultSetUtils.getIndexMustExist(rs,"PropertyType");
          rs.first();
          while (rs.isRowPresent())
          {
            String streamname = rs.getStringValue(iStgName);
            String[] streamnames = streamname.split("[|]");
            int streamcount = streamnames.length;

            String proptype = rs.getStringValue(iPropType);
            String[] proptypes = proptype.split("[|]");

            for (int n = 0; n < streamcount; ++n)
            {
              // Names are trimmed and parsed as hexadecimal into the int keys that
              // PropertiesStreamListener compares against. Non-hex text, or a value above
              // 7FFFFFFF, makes parseInt throw NumberFormatException, which the DataException
              // handler below does not catch.
              int propName = Integer.parseInt(streamnames[n].trim(), 16); // base 16
              // we need a hashable object, so wrap the prop name into an object
              Integer intPropName = new Integer(propName);
              ConversionInfo info = (ConversionInfo)m_htPropertiesMap.get( intPropName );

              String fieldNames = rs.getStringValue(iField);

			  if (null == info)
			  {
                // new stream name
				info = new ConversionInfo();
				// A property ID seen for the first time takes this row's property type and field
				// names.
				info.m_strStreamName = streamnames[n];
                info.m_strPropertyType = proptypes[n];
				info.m_vFieldNames = StringUtils.parseArrayEx(fieldNames, '|','^',true);
			  }
			  else
			  {
				// extend with additional field names
				Vector vFieldNames = StringUtils.parseArrayEx(fieldNames, '|','^',true);
				int vFieldNamesLen = vFieldNames.size();
				for (int i = 0; i < vFieldNamesLen; ++i)
				{
					// add only if field name is unique
					String fieldname = (String)vFieldNames.elementAt(i);
					// A property already mapped keeps its first type and gains only field names it
					// does not yet have.
					if (!info.m_vFieldNames.contains(fieldname))
						info.m_vFieldNames.add(fieldname);
				}
			  }
              m_htPropertiesMap.put(intPropName, info);
            }

            rs.next();
          }
        }
      }
    }
    catch( DataException de)
    {
      // Missing columns are logged and reported to the caller as a ServiceException, leaving
      // whatever maps were built so far.
      EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, de);
      throw new ServiceException(de);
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
      // Only set up if there is any work to do
      if( m_htConversionMap.size() > 0 || m_htPropertiesMap.size() > 0 )
      {
        // Create an OLE file system reader
        POIFSReader reader = new POIFSReader();

        // Setup listeners on the string streams
        DocumentStreamListener streamListener = new DocumentStreamListener();

        // Setup listener on the property streams
        PropertiesStreamListener propsListener = new PropertiesStreamListener();

        // Both listeners share the caller's Properties, so string-stream and property-stream
        // values land in the same object.
        streamListener.initialize(m_htConversionMap, props);
        propsListener.initialize(m_htPropertiesMap, props);

        Enumeration enumer = m_htConversionMap.keys();
        while(enumer.hasMoreElements())
        {
        	String streamName = (String)enumer.nextElement();
          	// One listener instance serves every mapped stream. POIFSReader calls it only for
          	// documents whose name matches a registered name.
          	reader.registerListener(streamListener, streamName);
        }

        if( m_htPropertiesMap.size() > 0 )
        {
          // All fixed-size property values are read from this single stream and parsed by
          // PropertiesStreamListener.
          reader.registerListener(propsListener, "__properties_version1.0");
        }

        // Open an input stream
        inputStream = new FileInputStream(strFullPath);

        // read walks the whole compound file and calls the listeners as it goes, so the Properties
        // is filled once read returns.
        reader.read(inputStream);
      }
    }
    catch (Exception e)
    {
      // Failures in opening or parsing the file are rethrown as a ServiceException. Failures
      // inside a listener, by contrast, are only logged.
      throw new ServiceException(e);
    }
    finally
    {
      // inputStream stays null when neither map has entries, so the file is never opened when
      // there is no work to do.
      if (inputStream != null)
      {
        try
        {
          inputStream.close();
        }
        catch (Exception closeException)
        {
          EvdaTecUtils.dumpException(METADATA_EXTRACTION_SECTION, closeException);
        }
      }
    }
  }

  /**
   * Returns version info.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 168820 $";
  }
}
