package pdfwatermark;

/**
 * This interface provides the symmetric encrypt and decrypt interface to SDK clients.
 *
 */
public interface PdfwSymmetricCrypto
{
	public byte[] encrypt( byte[] data, byte[] key );
	public byte[] decrypt( byte[] data, byte[] key );
	
	/*
	** Version Information
	*/

	String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 88009 $";

}
