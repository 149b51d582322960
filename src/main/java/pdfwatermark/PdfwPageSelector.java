/*
 * Which pages of a document a watermark goes on. The range is ALL (or empty), FIRST, LAST, COVER
 * (the signature cover page alone, where a cover is allowed) or a list of pages and spans
 * ("1,3-5"); the modifier ODD or EVEN keeps those pages of the range alone.
 */
package pdfwatermark;

public class PdfwPageSelector
{
	protected String m_range;
	protected String m_modifier;
	protected boolean m_allowCover;

	public PdfwPageSelector( String range, String modifier, boolean allowCover )
	{
		m_range = ( range == null ) ? "" : range.trim().toUpperCase();
		m_modifier = ( modifier == null ) ? "" : modifier.trim().toUpperCase();
		m_allowCover = allowCover;
	}

	public boolean doCoverPage()
	{
		return m_allowCover && m_range.equals( "COVER" );
	}

	/** Whether page (from 1; 0 is the signature cover page) of pageCount pages is selected. */
	public boolean isInRange( int page, int pageCount )
	{
		if ( page == 0 )
		{
			return doCoverPage();
		}
		if ( m_modifier.equals( "ODD" ) && page % 2 == 0 || m_modifier.equals( "EVEN" ) && page % 2 != 0 )
		{
			return false;
		}
		if ( m_range.length() == 0 || m_range.equals( "ALL" ) )
		{
			return true;
		}
		if ( m_range.equals( "FIRST" ) )
		{
			return page == 1;
		}
		if ( m_range.equals( "LAST" ) )
		{
			return page == pageCount;
		}
		if ( m_range.equals( "COVER" ) )
		{
			return false;
		}
		for ( String part : m_range.split( "," ) )
		{
			String[] ends = part.trim().split( "-" );
			try
			{
				int from = Integer.parseInt( ends[0].trim() );
				int to = ( ends.length > 1 ) ? Integer.parseInt( ends[1].trim() ) : from;
				if ( page >= from && page <= to )
				{
					return true;
				}
			}
			catch ( NumberFormatException ignore )
			{
				// a part that is no page number selects none
			}
		}
		return false;
	}
}
