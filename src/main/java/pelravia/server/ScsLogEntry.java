/*
 * Holds one comma-separated log line split into named fields in m_fields, plus any query
 * parameters in m_queryParms. Subclasses fill m_fields in one of two ways: through
 * parseFieldsAndGetRemainder, which assigns values to names in column order and hands back the
 * unparsed tail, or directly through putField. parseQuery splits a query string into name and
 * value pairs. The getters then read fields by the name constants declared here and return null
 * for any field never set.
 */
package pelravia.server;

import zendatra.common.Report;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Base class to service parsing of comma separated log entries
 * and fetching individual field values.
 */

public class ScsLogEntry
{
	protected final static	String	FIELD_SEQ		= "sequence";
	protected final static	String	PROP_DATE		= "date";
	protected final static	String	PROP_TIME		= "time";
	protected final static	String	PROP_C_IP		= "c_ip";
	protected final static	String	PROP_CS_USERNAME	= "cs_username";
	protected final static	String	PROP_CS_METHOD	= "cs_method";
	protected final static	String	PROP_CS_URI_STEM	= "cs-uri-stem";
	protected final static	String	PROP_CS_URI_QUERY	= "cs-uri-query";
	protected final static	String	PROP_CS_HOST	= "cs-host";
	protected final static	String	PROP_CS_AGENT	= "cs(User-Agent)";
	protected final static	String	PROP_CS_COOKIE	= "cs(Cookie)";
	protected final static	String	PROP_CS_REFERER	= "cs(Referer)";

	protected final static	String	REF_WEB			= "web";
	protected final static	String	REF_NATIVE		= "native";
	protected final static	String	REF_SDC_URL		= "sdc_url";

	protected final static	String	ET_CONTENTACCESS	= "Content Access";
	protected final static	String	IDC_SERVICE_GET_FILE	= "GET_FILE";
	protected final static	String	IDC_SERVICE_GETDYNURL	= "GET_DYNAMIC_URL";
	protected final static	String	IDC_SERVICE_GETDYNCONV	= "GET_DYNAMIC_CONVERSION";
	protected final static	String	IDC_SERVICE_GETEXTDYNCONV	= "GET_EXTERNAL_DYNAMIC_CONVERSION";
	protected final static	String	FOLDERS_GET_FILE	= "COLLECTION_GET_FILE";		// Folders service
	// Field holding the dID of a static document
	protected final static	String	FIELD_DOC_ID	= "sc-SCS(dID)";
	protected final static	String	PARM_DOC_ID		= "dID";
	protected final static	String	PARM_IDC_SERVICE	= "IdcService";


	/**
	 * m_fields is a Properties object that holds one (name, value) entry for each field
	 * that has a defined value in this instance of ScsLogEntry.
	 */
	protected	Properties			m_fields			= new Properties( );


	/**
	 * m_inputLine contains the entire input string as was originally passed for
	 * this instance of the class.
	 */

	protected	String				m_inputLine;

	/**
	 * m_queryParms is a Properties object that holds one (name,value) for each
	 * query argument encountered in the value for cs-uri-query field. Each logical
	 * term within that query string appears as a separate (name, value) entry in
	 * this structure.
	 */

	protected	Properties			m_queryParms		= new Properties( );

/**
 * Constructor for ScsLogEntry.
 */

	public ScsLogEntry( String	inputLine )
	{
		m_inputLine = inputLine;
	}


	/**
	 * Properties is a Hashtable, which throws NullPointerException on a null value, so null is
	 * stored as the placeholder "-" instead.
	 */
	public void	putField(	String	field,
							String	value
						)
	{
		if ( value == null )
		{
			value	= "-";
		}

		m_fields.put( field, value );
	}

	public String getSequence( )
	{
		// Null until a value has been stored under "sequence".
		return m_fields.getProperty( FIELD_SEQ );
	}

	public String getDocId( )
	{
		return m_fields.getProperty( FIELD_DOC_ID );
	}


	public String getFieldValue( String name )
	{
		return m_fields.getProperty( name );
	}

	/**
	 * defaultVal applies only when the field is absent; a stored "-" placeholder is returned as it
	 * is.
	 */
	public String getFieldValue( String name, String defaultVal )
	{
		return m_fields.getProperty( name, defaultVal );
	}

	public String	toString( )
	{
		return m_inputLine;
	}

	/**
	 * Given a String that represents a single log entry as read from a log file
	 * and an array of field names, in field order, parse out the field values
	 * from the input string, using "," as the delimiter, and store them in m_fields.
	 * Empty values between consecutive commas are skipped.
	 *
	 * @param inputLine - String containing a complete log entry to be parsed
	 * @param fields - String array of field names in the order that their values
	 * 			appear in the input string.
	 * @return the rest of the input line, starting with the first value past the
	 * 			named fields, or null if there is none
	 */

	protected String parseFieldsAndGetRemainder(
					String					inputLine,
					String[]				fields
				)
	{
		trace( "parseFieldsAndGetRemainder", "Entry with inputLine " + inputLine );

		// Returning the commas as tokens is what lets consecutive commas be seen as an empty
		// value.
		StringTokenizer		tokenizer	= new StringTokenizer( inputLine, ",", true );

		int					fieldIdx	= 0;
		int					nextLinePos	= 0;
		boolean				expectField	= true;

		String				remainder	= null;

		while ( tokenizer.hasMoreTokens( ) )
		{
			String	tok	= tokenizer.nextToken( );

			trace( "parseFieldsAndGetRemainder", "Got token " + tok );

			if ( expectField )
			{
				// A comma while a value is expected marks an empty column: no entry is stored, but
				// fieldIdx still advances. With fields {x, y, z}, the line "a,,c" sets x to a and
				// z to c and leaves y absent.
				if ( ! tok.equals( ",") )
				{
					if ( fieldIdx < fields.length )
					{
						trace( "parseFieldsAndGetRemainder", "Setting field " + fields[fieldIdx] + " to token " + tok );

						m_fields.put( fields[fieldIdx], tok );
					}
					else if ( fieldIdx >= fields.length )
					{
						// For example, with fields {x, y} and "a,b,c,d", the tokens before "c"
						// total four characters, so nextLinePos is 4 and the remainder is "c,d".
						trace( "parseFieldsAndGetRemainder", "Setting remainder to token " + tok );

						// this field and all remaining fields make up the remainder.
						// Use the computed nextLinePos, which has not yet been
						// advanced over the current token.

						remainder = inputLine.substring( nextLinePos );
						break;
					}
					else
					{
						trace( "parseFieldsAndGetRemainder", "Ignoring token " + tok );
					}

					expectField = false;
				}

				// Counts both stored values and empty columns.
				fieldIdx++;
			}
			else
			{
				expectField = true;
			}

			// Every token, commas included, adds its length, which keeps nextLinePos at the offset
			// where the next token starts.
			nextLinePos += tok.length( );
		}

		trace( "parseFieldsAndGetRemainder", "Returning remainder " + remainder );

		// Null when the line holds no value beyond the named fields.
		return remainder;
	}


	/**
	 * Given a string in CGI query form, parse out the name/value pairs into
	 * the m_queryParms Properties structure
	 *
	 * @param query - string following the '?' separator within the uri-stem value.
	 * 			it is in the form <name>=<value>[&etc.]
	 */

	protected void parseQuery( String	query	)
	{
		// A null query leaves m_queryParms as it was.
		if ( query == null )
		{
			return;
		}

		// The loop below then writes each raw pair into the object returned here, so for any name
		// it finds, the text after the first '=' is what stays stored.
		m_queryParms = SctStringUtils.getQueryParms( query );

		StringTokenizer		tokenizer	= new StringTokenizer( query, "&" );

		while ( tokenizer.hasMoreTokens( ) )
 		{
 			String	tok	= tokenizer.nextToken( );
 			int idx = tok.indexOf( "=" );

 			// idx < 1 skips terms with no '=' and terms with an empty name; for
 			// "a=1&=x&flag&b=2=3" only a=1 and b=2=3 are put.
 			if ( idx < 1 )
 			{
 				continue;
 			}

 			String	name		= tok.substring( 0, idx );
 			String	value		= tok.substring( idx+1 );

 			m_queryParms.put( name, value );
 		}
	}

	public static Object idcVersionInfo( Object param )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 81516 $";
	}

	/**
	 * Prefixes the runtime class name and caller, writes to the pelravia trace section, and
	 * echoes to standard output only when forceIt is true.
	 */
	protected void	trace( boolean forceIt, String caller, String msg )
	{
		String fullMsg = getClass( ).getName( ) + "." + caller + "( ) - " + msg;

		Report.trace( "pelravia", fullMsg, null );

		if ( forceIt )
		{
			System.out.println( fullMsg );
		}
	}

	protected void	trace( String caller, String msg )
	{
		trace( false, caller, msg );
	}
}
