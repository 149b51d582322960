/*
 * The parsed XML of a document that the categorizer's rules search (its converted form, see
 * SccHandler.sccComputeMetadata). findNode walks the elements in document order and hands each to
 * a rule's checkNode with the element's own text; the CONTIN_ code the rule answers tells it how to
 * go on: CONTIN_GETALLTEXT hands the element's whole text (its descendants' too) to allText,
 * CONTIN_GETNEXT the next element's own text, CONTIN_GETALLNEXT the next element's whole text.
 * The option list rules search the whole text, normalized or tokenized.
 */
package renreno;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXParseException;
import org.xml.sax.SAXException;

public class SccDocument
{
	/** The parser's message of the last failed parse. */
	public String m_lastError = null;
	/** The path of the document's native file, whose extension the FILETYPE rule maps. */
	public String m_nativeFilepath = null;

	protected List<Element> m_nodes = new ArrayList<Element>();
	protected String m_text = null;
	protected String m_normalizedText = null;
	protected String m_tokenizedText = null;

	public SccDocument()
	{
	}

	/**
	 * Parses the XML file at the path: 1 when parsed, 1001 when there is no such file, 1002 for a
	 * parse error, 1003 for another failure of the parser.
	 */
	public int parse( String path )
	{
		File file = new File( path );
		if( !file.isFile() )
		{
			m_lastError = "No such file " + path;
			return 1001;
		}
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Document doc = dbf.newDocumentBuilder().parse( file );
			m_nodes.clear();
			collect( doc.getDocumentElement() );
			m_text = allText( doc.getDocumentElement() );
			return 1;
		}
		catch( SAXParseException e )
		{
			m_lastError = e.getMessage();
			return 1002;
		}
		catch( SAXException e )
		{
			m_lastError = e.getMessage();
			return 1003;
		}
		catch( Exception e )
		{
			m_lastError = e.toString();
			return 1003;
		}
	}

	protected void collect( Element e )
	{
		m_nodes.add( e );
		for( Node c = e.getFirstChild(); c != null; c = c.getNextSibling() )
		{
			if( c.getNodeType() == Node.ELEMENT_NODE )
			{
				collect( (Element)c );
			}
		}
	}

	/** The element's own text: its text children, trimmed. */
	protected static String ownText( Element e )
	{
		StringBuilder b = new StringBuilder();
		for( Node c = e.getFirstChild(); c != null; c = c.getNextSibling() )
		{
			if( c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE )
			{
				b.append( c.getNodeValue() );
			}
		}
		return b.toString().trim();
	}

	/** The element's whole text: the own texts of it and its descendants, a space apart. */
	protected static String allText( Element e )
	{
		StringBuilder b = new StringBuilder( ownText( e ) );
		for( Node c = e.getFirstChild(); c != null; c = c.getNextSibling() )
		{
			if( c.getNodeType() == Node.ELEMENT_NODE )
			{
				String t = allText( (Element)c );
				if( t.length() > 0 )
				{
					b.append( b.length() > 0 ? " " : "" ).append( t );
				}
			}
		}
		return b.toString();
	}

	/**
	 * Runs the rule over the elements: CONTIN_DONE (from checkNode or allText) when the rule took
	 * its value, CONTIN_CONTINUE when the document ended first, any other code the rule answered.
	 */
	public int findNode( SccSearchCallback rule )
	{
		for( int i = 0; i < m_nodes.size(); i++ )
		{
			Element e = m_nodes.get( i );
			int sts = rule.checkNode( e.getTagName(), ownText( e ) );
			if( sts == SccSearchCallback.CONTIN_GETALLTEXT )
			{
				sts = rule.allText( e.getTagName(), allText( e ) );
			}
			else if( sts == SccSearchCallback.CONTIN_GETNEXT || sts == SccSearchCallback.CONTIN_GETALLNEXT )
			{
				if( i + 1 == m_nodes.size() )
				{
					return SccSearchCallback.CONTIN_CONTINUE;
				}
				Element next = m_nodes.get( i + 1 );
				sts = rule.allText( next.getTagName(),
					sts == SccSearchCallback.CONTIN_GETNEXT ? ownText( next ) : allText( next ) );
			}
			if( sts != SccSearchCallback.CONTIN_CONTINUE )
			{
				return sts;
			}
		}
		return SccSearchCallback.CONTIN_CONTINUE;
	}

	/** The document's whole text normalized (SccUtils.normalizeText). */
	public String getNormalizedText()
	{
		if( m_normalizedText == null )
		{
			m_normalizedText = SccUtils.normalizeText( m_text, false );
		}
		return m_normalizedText;
	}

	/** The document's whole text as lowercased words and punctuation marks, one space apart and padded. */
	public String getTokenizedText()
	{
		if( m_tokenizedText == null )
		{
			StringBuilder out = new StringBuilder( " " );
			int len = m_text.length();
			for( int i = 0; i < len; )
			{
				char c = m_text.charAt( i );
				int start = i;
				while( i < len && Character.isLetterOrDigit( m_text.charAt( i ) ) )
				{
					i++;
				}
				if( i > start )
				{
					out.append( m_text.substring( start, i ).toLowerCase() ).append( ' ' );
					continue;
				}
				if( !Character.isWhitespace( c ) )
				{
					out.append( c ).append( ' ' );
				}
				i++;
			}
			m_tokenizedText = out.toString();
		}
		return m_tokenizedText;
	}
}
