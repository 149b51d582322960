/*
 * The SHA-1 message digest of the component's password crypto.
 */
package pdfwatermark;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes SHA-1 with the platform's MessageDigest. init() must come before update(), which feeds
 * it one byte at a time, and finish() keeps the 20-byte result.
 */
public class PdfwSha1 extends PdfwMessageDigest
{
	protected MessageDigest m_digest;

	public void init()
	{
		try
		{
			m_digest = MessageDigest.getInstance( "SHA-1" );
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( e );
		}
		// A new digest has no result until finish() runs.
		m_digestValid = false;
	}

	public void update( byte input )
	{
		m_digest.update( input );
	}

	public void finish()
	{
		m_digestBits = m_digest.digest();
		m_digestValid = true;
	}

	public String getAlg()
	{
		return "SHA-1";
	}
}
