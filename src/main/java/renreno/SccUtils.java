/*
 * Helpers of the content categorizer: the text normalization the option list rules search with,
 * the loading of option list categories and filetype maps from the binders, and small result set
 * and string utilities.
 */
package renreno;

import zendatra.common.Report;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.shared.SharedObjects;

import java.util.Hashtable;
import java.util.Vector;

public class SccUtils
{
	/**
	 * The text as the option list rules search it: lowercased words of letters and digits, one
	 * space apart and padded with a space at each end, so " word " matches a whole word. A rule
	 * operator such as $$AND$$ is kept as it is written. No caller asks for stemming, so stem
	 * changes nothing.
	 */
	public static String normalizeText( String text, boolean stem )
	{
		StringBuilder out = new StringBuilder( " " );
		int len = text.length();
		int i = 0;
		while( i < len )
		{
			char c = text.charAt( i );
			if( c == '$' && text.startsWith( "$$", i ) )
			{
				int end = text.indexOf( "$$", i + 2 );
				if( end > i + 2 && isWord( text.substring( i + 2, end ) ) )
				{
					out.append( text, i, end + 2 ).append( ' ' );
					i = end + 2;
					continue;
				}
			}
			if( Character.isLetterOrDigit( c ) )
			{
				int start = i;
				while( i < len && Character.isLetterOrDigit( text.charAt( i ) ) )
				{
					i++;
				}
				out.append( text.substring( start, i ).toLowerCase() ).append( ' ' );
				continue;
			}
			i++;
		}
		return out.toString();
	}

	private static boolean isWord( String s )
	{
		for( int i = 0; i < s.length(); i++ )
		{
			if( !Character.isLetter( s.charAt( i ) ) && s.charAt( i ) != '_' )
			{
				return false;
			}
		}
		return true;
	}

	/** The number of spaces in the text. */
	public static int countSpaces( String text )
	{
		int count = 0;
		for( int i = 0; i < text.length(); i++ )
		{
			if( text.charAt( i ) == ' ' )
			{
				count++;
			}
		}
		return count;
	}

	public static boolean isWhitespace( char c )
	{
		return Character.isWhitespace( c );
	}

	/**
	 * A value as a metadata field takes it: its whitespace runs made single spaces, trimmed, and
	 * cut to the field's length when the categorizer truncates values (sccTruncateToFieldLength).
	 */
	public static String normalize( String value, int maxLen )
	{
		String v = value.replaceAll( "\\s+", " " ).trim();
		if( SccDataBinder.m_truncateValue && maxLen > 0 && v.length() > maxLen )
		{
			v = v.substring( 0, maxLen );
		}
		return v;
	}

	/** The row's values as strings; null for no row. */
	public static Vector<String> forceVectorToString( Vector row )
	{
		if( row == null )
		{
			return null;
		}
		Vector<String> v = new Vector<String>();
		for( Object o : row )
		{
			v.addElement( o == null ? null : o.toString() );
		}
		return v;
	}

	/** The index of the first row whose columns at the offsets hold the keys, or -1. */
	public static int findMatchingRow( DataResultSet drs, int[] offsets, String[] keys )
	{
		for( int row = 0; row < drs.getNumRows(); row++ )
		{
			Vector values = drs.getRowValues( row );
			boolean match = true;
			for( int i = 0; i < offsets.length && match; i++ )
			{
				match = keys[i].equals( values.elementAt( offsets[i] ) );
			}
			if( match )
			{
				return row;
			}
		}
		return -1;
	}

	/**
	 * The categories of the option list listName from the SCC binder's OptionList (list name,
	 * category, keyword, weight), each with its keywords. A weight is a number, or "always" (a
	 * keyword found makes the category the winner) or "never" (it rules the category out). flags is
	 * the categories' minimum word length. Null when the list has no rows or a weight is neither.
	 */
	public static SccCategory[] loadCategories( DataBinder sccBinder, String listName, int flags )
	{
		ResultSet ol = sccBinder.getResultSet( "OptionList" );
		if( ol == null )
		{
			trace( "loadCategories", "No OptionList in the SCC binder" );
			return null;
		}
		Vector<SccCategory> cats = new Vector<SccCategory>();
		for( boolean more = ol.first(); more; more = ol.next() )
		{
			if( !ol.getStringValue( 0 ).trim().equals( listName ) )
			{
				continue;
			}
			String catName = ol.getStringValue( 1 ).trim();
			SccCategory cat = null;
			for( SccCategory c : cats )
			{
				if( c.name.equals( catName ) )
				{
					cat = c;
				}
			}
			if( cat == null )
			{
				cat = new SccCategory();
				cat.name = catName;
				cat.minWordLen = flags;
				cat.keywords = new Hashtable<String, SccKeywordWeight>();
				cats.addElement( cat );
			}
			String kwd = ol.getStringValue( 2 ).trim();
			String weight = ol.getStringValue( 3 ).trim();
			SccKeywordWeight wt = new SccKeywordWeight();
			if( weight.equalsIgnoreCase( "always" ) )
			{
				wt.always = true;
			}
			else if( weight.equalsIgnoreCase( "never" ) )
			{
				wt.never = true;
			}
			else
			{
				try
				{
					wt.weight = Integer.parseInt( weight );
				}
				catch( NumberFormatException e )
				{
					trace( "loadCategories", "Bad weight " + weight + " for keyword " + kwd + " of list " + listName );
					return null;
				}
			}
			if( kwd.length() > 0 )
			{
				cat.keywords.put( kwd, wt );
			}
		}
		if( cats.isEmpty() )
		{
			return null;
		}
		return cats.toArray( new SccCategory[ cats.size() ] );
	}

	/**
	 * The content server's table of that name (such as ExtensionFormatMap) as a map of its first
	 * column, a file extension, to its second; null when the server has no such table.
	 */
	public static Hashtable loadScsFiletypeEquiv( DataBinder sccBinder, String tableName )
	{
		DataResultSet table = SharedObjects.getTable( tableName );
		if( table == null )
		{
			return null;
		}
		Hashtable<String, String> map = new Hashtable<String, String>();
		for( boolean more = table.first(); more; more = table.next() )
		{
			map.put( table.getStringValue( 0 ).trim(), table.getStringValue( 1 ).trim() );
		}
		return map;
	}

	protected static void trace( String caller, String msg )
	{
		Report.trace( "renreno", "SccUtils." + caller + "( ) - " + msg, null );
	}
}
