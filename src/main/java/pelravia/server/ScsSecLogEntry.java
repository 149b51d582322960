/*
 * Parses one security log line into the six leading named columns. It requires the first column to
 * be a numeric sequence number and replaces any real password with localized redaction text before
 * the entry is kept. mergeSecurityInfo then copies the five security columns into the matching
 * static log entry, where ScsAccessCache reads the prompt and access-denied flags.
 */
package pelravia.server;

import pelravia.common.ScsLogException;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;

import java.util.StringTokenizer;

/**
 * Class representing a single entry from the security logs. The entry is a
 * comma separated line holding a sequence number followed by the security
 * fields. The sequence number is used to match the entry with the
 * corresponding static log entry; a password value is redacted.
 */

public class ScsSecLogEntry	extends ScsLogEntry
{
	/**
	 * Column order of the security log line; m_scsAddedFields is the same list without the
	 * sequence number.
	 */
	public static final	String[]	m_firstFields	= { "sequence", "sc_scs_isPrompt", "sc_scs_isAccessDenied", "sc_scs_inetUser", "sc_scs_authUser", "sc_scs_inetPassword" };

	public static final	String[]	m_scsAddedFields	= { "sc_scs_isPrompt", "sc_scs_isAccessDenied", "sc_scs_inetUser",
															"sc_scs_authUser", "sc_scs_inetPassword" };
	public				int			m_seqNum			= 0;

	public ScsSecLogEntry( String	inline )
	throws ScsLogException
	{
		super( inline );

		trace( "<cons>", "Called to construct from a security log line" );

		// Tokenized as in parseFieldsAndGetRemainder: empty columns are skipped but still use up a
		// name, and values past the sixth column are ignored.
		StringTokenizer		tokenizer	= new StringTokenizer( inline, ",", true );

		int					fieldIdx	= 0;
		boolean				expectField	= true;

		while ( tokenizer.hasMoreTokens( ) )
		{
			String	tok	= tokenizer.nextToken( );

			if ( expectField )
			{
				if ( ! tok.equals( ",") )
				{
					if ( fieldIdx < m_firstFields.length )
					{
						m_fields.put( m_firstFields[fieldIdx], tok );
						trace( "<cons>", "For Field " + m_firstFields[fieldIdx] + " found "
								+ ( m_firstFields[fieldIdx].equals( "sc_scs_inetPassword" )
									? LocaleResources.localizeMessage( "!csSctLogRedacted", null ) : tok ) );
					}

					expectField = false;
				}

				fieldIdx++;
			}
			else
			{
				expectField = true;
			}
		}

		String	seq	= getSequence( );

		// A line starting with a comma leaves the sequence absent and is rejected here.
		if ( seq == null )
		{
			String	errMsg	= LocaleUtils.encodeMessage( "csSctLogErrBadSecLogEntry",
																null, inline );

			throw new ScsLogException( LocaleResources.localizeMessage( errMsg, null ) );
		}

		try
		{
			m_seqNum	= Integer.parseInt( seq );
		}
		catch (NumberFormatException e)
		{
			String	errMsg	= LocaleUtils.encodeMessage( "csSctLogErrBadSecLogEntry",
																null, inline );

			throw new ScsLogException( LocaleResources.localizeMessage( errMsg, null ) );
		}

		// Now deal with redaction of password

		String	passwd	= getFieldValue( "sc_scs_inetPassword" );

		// An absent password or the "-" placeholder is left as it is; any other value is replaced.
		if (
				passwd != null
				&& ! passwd.equals( "-" )
			)
		{
			m_fields.put( "sc_scs_inetPassword",
							LocaleResources.localizeMessage( "!csSctLogRedacted", null ) );
		}
	}

	protected void	mergeSecurityInfo(	ScsStaticLogEntry	scsLogEntry
										)
	{
		// Columns absent from this entry reach putField as null and are stored as "-" in the
		// static entry.
		for ( int idx = 0; idx < m_scsAddedFields.length; idx++ )
		{
			String	field	= m_scsAddedFields[idx];
			String	val		= (String) m_fields.get( field );

			scsLogEntry.putField( field, val );
		}
	}

	public int	getSeqNum( )
	{
		return m_seqNum;
	}

	public static Object idcVersionInfo( Object param )
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
	}

}
