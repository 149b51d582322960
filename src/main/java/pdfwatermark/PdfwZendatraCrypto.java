/*
 * Two-round Feistel-style cipher built on the PdfwSha1 digest. To encrypt, it splits the data into
 * halves A and B and computes R = B xor H(key, A), then L = A xor H(key, R). To decrypt, it runs
 * the same rounds in reverse order: A = L xor H(key, R), then B = R xor H(key, A).
 */
package pdfwatermark;

/**
 * This class provides a digest-based symmetric encrypt and decrypt interface to SDK clients.
 *
 */
public class PdfwZendatraCrypto
	implements PdfwSymmetricCrypto
{
	protected byte[] crypt( byte[] data, byte[] key, boolean isEncrypt )
	{
		int msgSize = data.length;
		byte[] resultBuf = new byte[ msgSize ];
		int x1, x2, y1, y2;
		if ( isEncrypt )
		{
			// For 5 bytes, encryption uses halves of 2 and 3 bytes. Decryption then starts at
			// offset 2 with 3 bytes, so the split matches for odd lengths.
			x1 = 0; 
			x2 = msgSize / 2;
			y1 = x2;
			y2 = msgSize - y1;
		}
		else
		{
			x1 = msgSize / 2; 
			x2 = msgSize - x1;
			y1 = 0;
			y2 = x1;
		}
		PdfwMessageDigest digester = new PdfwSha1();
        digester.init();
        digester.update( key );
        digester.update( data, x1, x2 );
        digester.finish();
        int digestSize = digester.m_digestBits.length;
        for ( int i = 0; i < y2; ++i )
        {
        	// The digest repeats every digestSize bytes through i % digestSize, so halves longer
        	// than one digest reuse its bytes.
        	resultBuf[i+y1] = (byte) ( digester.m_digestBits[i % digestSize] ^ data[i+y1] );
        }
        digester.init();
        digester.update( key );
        // The second round hashes the half just written into resultBuf, not the input data;
        // decryption needs this to rebuild the same digest.
        digester.update( resultBuf, y1, y2 );
        digester.finish();
        digestSize = digester.m_digestBits.length;
        for ( int i = 0; i < x2; ++i )
        {
        	resultBuf[i+x1] = (byte) ( digester.m_digestBits[i % digestSize] ^ data[i+x1] );
        }
        // Empty data gives an empty result, because both loops run zero times.
        return resultBuf;
	}

  
	public byte[] encrypt( byte[] data, byte[] key )
	{
		return crypt( data, key, true );
	} 

	public byte[] decrypt( byte[] data, byte[] key )
	{
		return crypt( data, key, false );
	}
	
	/*
	** Version Information
	*/

	public static Object idcVersionInfo( Object arg )
	{
		// set by source configuration management on check-in
		return "releaseInfo=dev,releaseRevision=$Rev: 88009 $";
	}
}
