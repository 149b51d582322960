/*
 * Abstract digest that is fed one byte at a time. Subclasses supply init, the single-byte update,
 * finish and getAlg; the shown code reads m_digestBits and m_digestValid after finish. The base
 * class adds array updates, one-shot computeDigest, a hex string form and byte comparison. Calls
 * must run in the order init, update, finish.
 */
package pdfwatermark;

import zendatra.common.IdcCharArrayWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * This class implements an abstract Message Digest interface to SDK clients.
 *
 */
public abstract class PdfwMessageDigest
{
	public byte[] m_digestBits;
	public boolean m_digestValid; 

	public abstract void init();
	public abstract void update( byte input );
	/**
	 * Bytes are fed one at a time from offset through offset + len - 1; offset 2 with len 3 sends
	 * input[2], input[3] and input[4].
	 */
	public void update( byte[] input, int offset, int len )
	{
		for ( int i = 0 ; i < len ; ++i )
		{
			update( input[i + offset] );
		}
	}
  
	public void update( byte[] input )
	{
		update( input, 0, input.length );
	}
	
	public abstract void finish();
	public void computeDigest( byte[] source )
	{
		init();
		update( source );
		finish();
	}

	private void hexDigit( Writer w, byte x ) throws IOException
	{
		// The mask after the shift drops sign-extended bits. Byte 0xAF gives high nibble 0xA,
		// written 'A', then low nibble 0xF, written 'F'; output is uppercase hex, two characters
		// per byte.
		char c = (char) ( ( x >> 4 ) & 0xf );
		if ( c > 9 )
		{
			c = (char) ( c -10 + 'A' );
		} 
		else
		{
			c += '0' ;
		}
		w.write( c ); 
		c = (char) ( x & 0xf );
		if ( c > 9 )
		{
			c = (char) ( c-10 + 'A' );
		}
		else
		{
			c += '0';
		}
		w.write( c );
	}

	public String toString()
	{
		try
		{
			// m_digestBits.length is read before m_digestValid is checked, so the array must be
			// non-null even for an incomplete digest.
			IdcCharArrayWriter ou = new IdcCharArrayWriter( m_digestBits.length * 2 + 20 );
			BufferedWriter w = new BufferedWriter( ou );
			w.write( getClass().getName() + " Message Digest ");
			if ( m_digestValid )
			{
				w.write( '<' );
				for ( int i = 0; i < m_digestBits.length; i++ )
				{
					hexDigit( w, m_digestBits[i] );
				}
				w.write( '>' );
			} 
			else
			{
				w.write( "<incomplete>" );
			}
			w.newLine();
			w.flush();
			return ou.toString();
		}
		catch ( IOException e )
		{
			return e.getMessage();
		}
	}

	public static boolean isEqual( byte[] digesta, byte[] digestb )
	{
		// A length mismatch returns false at once; otherwise the first differing byte ends the
		// loop. A null array throws NullPointerException.
		if ( digesta.length != digestb.length )
		{
			return false;
		}
		for ( int i = 0; i < digesta.length; i++ )
		{
			if ( digesta[i] != digestb[i] )
			{
				return false;
			}
		}
		return true;
	}

	public boolean isEqual( byte[] otherDigest )
	{
		return isEqual( m_digestBits, otherDigest );
	}
	
	public abstract String getAlg();
  
	/*
	** Version Information
	*/

	public static Object idcVersionInfo( Object arg )
	{
		// set by source configuration management on check-in
		return "releaseInfo=dev,releaseRevision=$Rev: 88009 $";
	}
}
