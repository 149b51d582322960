/*
 * Reads zip archives through java.util.zip. readZipFile lists an archive's entries by name.
 * extractFileAsString opens an archive, finds one entry and decodes its bytes as text using an
 * encoding detected from the content. Failures surface as DataException or ServiceException
 * carrying localized message keys.
 */
package norrano;

import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataSerializeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RmaZipFunctions {

	public static Hashtable readZipFile( String zipFilename )
		throws IOException, ServiceException 
	{
		ZipFile zipFile = null;
		Hashtable entries = new Hashtable();
		try {
			File file = new File( zipFilename );
			// Checked first so that a missing file gives this message key rather than an
			// IOException from ZipFile.
			if ( !file.exists() ) {
				throw new ServiceException( "!syZipFileNotFound", null );
			}

			zipFile = new ZipFile( file );
			for ( Enumeration en = zipFile.entries();
				  en.hasMoreElements(); ) {
				ZipEntry entry  = (ZipEntry)en.nextElement();
				// Names pass through FileUtils.fileSlashes before being used as keys; if two
				// entries map to the same key, only the later one remains.
				String   name   = FileUtils.fileSlashes( entry.getName() );
				entries.put( name, entry );
			}
		}
		finally {
			// The archive is closed before returning, so callers get entry metadata only and must
			// reopen the file to read contents.
			FileUtils.closeObject(zipFile);
		}

		return entries;
	}

	public static String extractFileAsString(String zipFileName, String fileName)
		throws DataException 
	{ 
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile( zipFileName );
			// getEntry returns null for an absent name, which the overload turns into a
			// DataException naming fileName.
			ZipEntry entry = zipFile.getEntry( fileName );
			String fileData = extractFileAsString( zipFile, entry, fileName );
			zipFile.close(); 
			return fileData;
		} 
		catch( IOException e ) { 
			String msg = LocaleUtils.encodeMessage( 
				"syZipFileReadError", e.getMessage(), zipFileName );
			throw new DataException( msg, e);
		} 
		finally {
			// releases the file when the entry could not be read
			FileUtils.closeObject(zipFile);
		}

	}

	public static String extractFileAsString(
		ZipFile zipFile, ZipEntry entry, String path )
		throws DataException 
	{
		if (zipFile == null) {
			throw new DataException("!syZipFileNull");
		}

		// The message names the path when one is given; with a null path, a generic not-in-zip
		// message is used.
		if ( entry == null ) {
			String msg;
			if ( path != null ) {
				msg = LocaleUtils.encodeMessage("syFileNotInZip2", null, path );
			}
			else {
				msg = LocaleUtils.encodeMessage("syFileNotInZip", null );
			}
			throw new DataException( msg );
		}

		// Only the entry's stream is closed here; the ZipFile stays open for the caller.
		InputStream input = null;
		StringWriter writer = new StringWriter();
		try {
			input = zipFile.getInputStream( entry );
			BufferedInputStream bstream = new BufferedInputStream( input );
			DataBinder dBinder = new DataBinder();
			String encoding = DataSerializeUtils.detectEncoding( dBinder, bstream, null );
			BufferedReader inReader = FileUtils.openDataReader(bstream, encoding);

			int length = -1;
			char[] buf = new char[1028];
			// Reads in 1028-char chunks until read reports end of stream.
			while ((length = inReader.read(buf)) > 0) {
				writer.write(buf, 0, length);
			}

		}
		catch (IOException e) {
			String msg = LocaleUtils.encodeMessage(
				"syZipExtractionError", e.getMessage(), zipFile.getName());
			throw new DataException(msg, e);
		}
		finally {
			FileUtils.closeObject(input);
		}

		return writer.toString();
	}

	public static Object idcVersionInfo(Object param) {
		return "releaseInfo=dev,releaseRevision=$Rev$";
	}

}
