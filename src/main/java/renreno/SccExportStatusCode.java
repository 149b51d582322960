/*
 * The outcome of one run of the exporter program: its exit code (0 success, 3 no filter for the
 * file's type, other codes its other failures) or one of the negative codes for a run that Java
 * could not start or wait for.
 */
package renreno;

public class SccExportStatusCode
{
	public static final SccExportStatusCode SCCERR_OK = new SccExportStatusCode( 0, "SCCERR_OK" );
	public static final SccExportStatusCode SCCERR_NOFILTER = new SccExportStatusCode( 3, "SCCERR_NOFILTER" );
	public static final SccExportStatusCode SCCERR_UNKNOWN = new SccExportStatusCode( -1, "SCCERR_UNKNOWN" );
	public static final SccExportStatusCode SCCERR_JAVA_IO_ERROR = new SccExportStatusCode( -2, "SCCERR_JAVA_IO_ERROR" );
	public static final SccExportStatusCode SCCERR_JAVA_INTERRUPTED = new SccExportStatusCode( -3, "SCCERR_JAVA_INTERRUPTED" );

	private static final SccExportStatusCode[] KNOWN =
		{ SCCERR_OK, SCCERR_NOFILTER, SCCERR_UNKNOWN, SCCERR_JAVA_IO_ERROR, SCCERR_JAVA_INTERRUPTED };

	protected int m_code;
	protected String m_name;

	/** The status of an exit code; a known code takes its name. */
	public SccExportStatusCode( int code )
	{
		m_code = code;
		for( int i = 0; i < KNOWN.length; i++ )
		{
			if( KNOWN[i].m_code == code )
			{
				m_name = KNOWN[i].m_name;
			}
		}
	}

	protected SccExportStatusCode( int code, String name )
	{
		m_code = code;
		m_name = name;
	}

	public int getCode()
	{
		return m_code;
	}

	public String toString()
	{
		return ( m_name != null ? m_name : "SCCERR" ) + " (" + m_code + ")";
	}
}
