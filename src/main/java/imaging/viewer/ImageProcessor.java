/*
 * Rewrites a multi-page TIFF image by adding the pages of other image files, following a result
 * set of page changes in row order. processInsertAppendOps chains the steps so that each append or
 * insert reads the stream made by the step before it. Each step re-encodes every page through a
 * javax.imageio TIFF write sequence into a new temporary file and returns a fresh stream on that
 * file. After each write, countPages walks the new file's IFD chain and overwrites m_pageCount,
 * and the before/after difference tells the annotations manager how many pages were added.
 * writeImageToSequence decodes pages with JAI and chooses a compression for each page.
 */
package imaging.viewer;

import com.sun.media.imageio.plugins.tiff.TIFFImageWriteParam;
import com.sun.media.jai.codec.FileCacheSeekableStream;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.ImageDecoder;
import com.sun.media.jai.codec.SeekableStream;

import imaging.viewer.model.document.Document;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.RenderedImageAdapter;

public class ImageProcessor
{
	
	// FIELDS
	
	private InputStream			m_sourceFileInputStream;
	
	/**
	 * Used here only to read dUser when building localized error messages.
	 */
	private DataBinder 			m_binder;
	
	/**
	 * Starts as the caller's count and is replaced after every append or insert by the number of
	 * IFDs counted in the newly written temp file.
	 */
	private int 				m_pageCount;
	
	private Document 			m_annotationsDocument;
	
	/**
	 * Created only when an annotations document is given; every use is guarded by the
	 * m_annotationsDocument null check, which the constructor sets from the same argument.
	 */
	private AnnotationsManager 	annotsMgr;
	
	// CONSTRUCTOR
	
	public ImageProcessor(	InputStream sourceFileInputStream, DataBinder curBinder,
							int curPageCount, Document annotsDoc) throws ServiceException, DataException
	{
		m_sourceFileInputStream = sourceFileInputStream;
		m_binder = curBinder;
		Report.trace("imaging","Page Count during ImageProcessor init is " + curPageCount,null);
		m_pageCount = curPageCount;
		m_annotationsDocument = annotsDoc;
		if( annotsDoc != null )
		{
			annotsMgr = new AnnotationsManager(annotsDoc);
		}
	}
	
	
	/**
	 * Reads columns by index: 0 is the change type, 2 the 1-based target page and 3 the file path;
	 * rows of any other type are skipped. With no append or insert rows, the original source
	 * stream is returned untouched.
	 */
	public InputStream processInsertAppendOps(DataResultSet pageChanges, int origPageCount)
		throws ServiceException, DataException 
	{
    // Replaced after each step; the step closes the stream it was given, so only the latest stream
    // stays usable.
    InputStream retStream = m_sourceFileInputStream;  
		pageChanges.first();
		while( pageChanges.isRowPresent() )
		{
			String changeType = pageChanges.getStringValue(0);
			String filePath = pageChanges.getStringValue(3);
			if ( changeType.equalsIgnoreCase("appendPage") || changeType.equalsIgnoreCase("insertPage") )
			{					
				if (changeType.equalsIgnoreCase("appendPage"))
				{
						int pageCountBeforeAppend = m_pageCount;
						retStream = appendPages(new File(filePath), retStream);
						// Example: 5 pages before the append and 8 after gives 3, so annotation
						// pages are added for 3 new pages.
						int countPagesAppended = m_pageCount - pageCountBeforeAppend; 
						if( m_annotationsDocument != null )
							annotsMgr.addAnnotationsPageForAppend( countPagesAppended );
				} 
				else
				{
						int pageCountBeforeInsert = m_pageCount;						
						// The page number is parsed twice from column 2; text that is not a number
						// throws NumberFormatException before any page is written.
						retStream = insertPages(Integer.parseInt(pageChanges.getStringValue(2)), new File(filePath), retStream);
						int countPagesInserted = m_pageCount - pageCountBeforeInsert;
						if( m_annotationsDocument != null )
							annotsMgr.shiftAnnotationsPageForInsert( Integer.parseInt(pageChanges.getStringValue(2)) , countPagesInserted );
				}									
			}
			pageChanges.next();
		}
		return retStream;
	}
	

	/**
	 * Writes all pages of sourceStream and then all pages of newPage into one temp TIFF, recounts
	 * the pages and returns a stream on that file.
	 */
	private InputStream appendPages(File newPage, InputStream sourceStream)
		throws ServiceException, DataException 
	{
		// Uses the first registered TIFF writer; next() throws NoSuchElementException if none is
		// registered.
		Iterator writers = ImageIO.getImageWritersByFormatName("tiff");
		ImageWriter writer = (ImageWriter)writers.next();
		ImageOutputStream imageOutputStream  = null;
		boolean sequenceStarted = false;
		InputStream imageInputStream=null;
		try
		{
				String tempFileString = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".tiff";
				File tempFile = new File(tempFileString);
				
				// setup the writer
				TIFFImageWriteParam tiffWriteParam = new TIFFImageWriteParam(Locale.US);
				// Explicit mode is needed for the setCompressionType calls in writeImageToSequence
				// to be accepted.
				tiffWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				imageOutputStream = ImageIO.createImageOutputStream(tempFile);
				writer.setOutput(imageOutputStream);
				writer.prepareWriteSequence(null);		
				imageOutputStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
				// Set only once the sequence is prepared, so the finally block ends a sequence
				// only if one was started.
				sequenceStarted = true;
				
				//Write the source primary document (* the to-be-appended-to doc) first
				SeekableStream sourceSeekable = new FileCacheSeekableStream(sourceStream);
				try {
					writeImageToSequence(sourceSeekable, writer, tiffWriteParam);
				} finally {
					sourceSeekable.close();
					// Closes the caller's stream, so that stream is used up after this call.
					sourceStream.close();
				}

				//Then write the appended document/page(s).
				SeekableStream newPageStream = new FileSeekableStream(newPage);
				try {
					writeImageToSequence(newPageStream, writer, tiffWriteParam);
				} finally {
					newPageStream.close();
				}
				
				//final steps                  
				SeekableStream tempFileStream = new FileSeekableStream(tempFile);
				try {
					// The page count is read back from the written file rather than added up from
					// the two inputs.
					m_pageCount = countPages(tempFileStream);
				} finally {
					tempFileStream.close();
				}
				// The caller owns this stream and must close it.
				imageInputStream = new FileInputStream(tempFile);
			 }
			 catch(IOException ex)
			 {
				 // Any IOException in the steps above is rethrown as a ServiceException with a
				 // localized message.
				 String errMsg = LocaleUtils.encodeMessage("csIOErrorDuringTranslation",null,m_binder.get("dUser"));
				 throw new ServiceException(errMsg, ex);
			 }
			 finally
			 {
				 // Ends the sequence (its errors are ignored), disposes the writer and closes the
				 // output stream, on both success and failure.
				 if (writer != null)
				 {
					 try {
						 if (sequenceStarted)
							 writer.endWriteSequence();
					 } catch(IOException e)
					 {
					 }
						 writer.dispose();
					 }
					 if (imageOutputStream != null)
					 {
						 try {
								imageOutputStream.close();
						 } catch(IOException ex)
						 {
							 Report.error("imaging", ex.getMessage(), ex);
						 } 
					 }	 
			}
			return imageInputStream;
	}//End appendPages(..)


	/**
	 * Copies the source pages and places all pages of newPage before the 1-based page
	 * insertAtPage, or after the last page. Example with 5 source pages: 3 puts the new pages
	 * after source page 2; 6 places them at the end; 7 fails with csInvalidArgument.
	 */
	private InputStream insertPages(int insertAtPage, File newPage, InputStream sourceStream) throws ServiceException, DataException {
		ImageOutputStream ios = null;
		boolean sequenceStarted = false;
		SeekableStream sourcefileStream = null;
		SeekableStream newPageStream = null;
		boolean doneInserting = false;
		InputStream imageInputStream=null;
		Iterator writers = ImageIO.getImageWritersByFormatName("tiff");
		ImageWriter writer = (ImageWriter)writers.next();
		// setup the writer
		TIFFImageWriteParam tiffWriteParam = new TIFFImageWriteParam(Locale.US);
		tiffWriteParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		// From here on insertAtPage is a 0-based index; zero or a negative value puts the new
		// pages first, because i >= insertAtPage already holds at i = 0.
		insertAtPage--;
		try
		{
		   String tempFileString = DataBinder.getTemporaryDirectory() + DataBinder.getNextFileCounter() + ".tiff";
		   File tempFile = new File(tempFileString);
		   ios = ImageIO.createImageOutputStream(tempFile);
			 writer.setOutput(ios);
		   writer.prepareWriteSequence(null);
		   ios.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		   sequenceStarted = true;
		   sourcefileStream = new FileCacheSeekableStream(sourceStream);
		   newPageStream = new FileSeekableStream(newPage);
		   String[] sourceCodecs = ImageCodec.getDecoderNames(sourcefileStream);               
			 // When no decoder recognizes the source, neither the source pages nor the new pages
			 // are written.
			 if(sourceCodecs == null || sourceCodecs.length == 0) 
			 {
			 }
			 else
			 {
				ImageCodec codec = ImageCodec.getCodec(sourceCodecs[0]);
				String codecName = codec.getFormatName();
				String decoderName = codecName;          
				//create decoder
				ImageDecoder decoder = ImageCodec.createImageDecoder(decoderName, sourcefileStream, null);
				int numPages = decoder.getNumPages();
				if (insertAtPage > numPages)
				{
						Report.trace("imaging","Insert Page Number value incorrect " + insertAtPage,null);
						String errMsg = LocaleUtils.encodeMessage("csInvalidArgument",null,m_binder.get("dUser"));
						throw new ServiceException(errMsg);
				}
				for(int i=0; i< numPages; i++) 
				{
					// doneInserting makes sure the new file is written once, just before the first
					// source page at or past the index.
					if( i >= insertAtPage && doneInserting == false )
					{
						writeImageToSequence(newPageStream, writer, tiffWriteParam);
						doneInserting = true;
					}
			        // decode image
					RenderedImage image = decoder.decodeAsRenderedImage(i); // JAI method to decode source file
					// now encode to -- javax.imageio api
					BufferedImage bi = new RenderedImageAdapter(image).getAsBufferedImage();
					IIOImage iioImage = new IIOImage(bi, null, null);
					// Same rule as writeImageToSequence: 1-bit pixels get CCITT T.6, others LZW;
					// the shared param is set again for every page.
					if(bi.getColorModel().getPixelSize() == 1) // we have a bitonal (binary) image
					{
						tiffWriteParam.setCompressionType("CCITT T.6");
					} else 
					{
						// set compression
						tiffWriteParam.setCompressionType("LZW");
					}
				    writer.writeToSequence(iioImage, tiffWriteParam);
					bi.flush();
				}// end for all pages in the decoder
				// inserting right after the last page
				if( doneInserting == false )
				{
					writeImageToSequence(newPageStream, writer, tiffWriteParam);
					doneInserting = true;
				}
			}    
			SeekableStream tempFileStream = new FileSeekableStream(tempFile);
			try {
				m_pageCount = countPages(tempFileStream);
			} finally {
				tempFileStream.close();
			}
			imageInputStream = new FileInputStream(tempFile);
		}
		catch(IOException ex)
		{
			  String errMsg = LocaleUtils.encodeMessage("csIOErrorDuringTranslation",null,m_binder.get("dUser"));
			  throw new ServiceException(errMsg, ex);
		}
		finally
		{
			if (writer != null)
			{
				try {
					if (sequenceStarted)
						writer.endWriteSequence();
				} catch(IOException e)
				{
				}
				writer.dispose();
			}
			if (ios != null)
			{
				try {
					ios.close();
				} catch(IOException ex)
				{
					Report.error("imaging", ex.getMessage(), ex);
				} 
		  }
			// Closes both seekable wrappers and the caller's source stream whether or not the
			// write succeeded.
			try {
				if (sourcefileStream != null)
					sourcefileStream.close();
				if (newPageStream != null)
					newPageStream.close();
				sourceStream.close();
			} catch(IOException ex)
			{
				Report.error("imaging", ex.getMessage(), ex);
			}
		}
		return imageInputStream;
	} //End insertPages(..)
	

	/**
	 * Counts pages by walking the TIFF IFD linked list: bytes 4 to 7 hold the first IFD offset,
	 * each IFD holds a 2-byte entry count, 12 bytes per entry, then a 4-byte offset of the next
	 * IFD, and zero ends the chain. Example: an IFD with 15 entries skips 180 bytes before reading
	 * the next offset.
	 */
	private int countPages( SeekableStream inputStream ) throws ServiceException, DataException
	{
			SeekableStream instr = inputStream;
	        int ifd_count = 0;
	        try {
	            instr.seek(0L);
	            byte[] header = new byte[10];
	            // Only the first four bytes are read; they set the byte order for every later
	            // read.
	            instr.readFully(header, 0, 4);
	            boolean isBigEndian = isBigEndian(header);

	            instr.seek(4);
	            long ifd_offset = readUnsignedInt(instr, isBigEndian);
	            while (0L != ifd_offset) {
	                instr.seek(ifd_offset);
	                long entries = readUnsignedShort(instr, isBigEndian);
	                instr.skip(12 * entries);
	                ifd_offset = readUnsignedInt(instr, isBigEndian);
	                ifd_count++;
	            }
	        } catch (IOException e) {
				String errMsg = LocaleUtils.encodeMessage("csTiffHeaderError",null,m_binder.get("dUser"));
				throw new ServiceException(errMsg, e);
	        }
	        return ifd_count;
	}
	

	/**
	 * Reads four bytes as an unsigned value in the byte order found in the header.
	 */
	private long readUnsignedInt(SeekableStream instr, boolean isBigEndian) throws IOException
	{
        if (isBigEndian) 
        {
            return instr.readUnsignedInt();
        } 
        else 
        {
            return instr.readUnsignedIntLE();
        }

	}
	

	/**
	 * Reads two bytes as an unsigned value in the byte order found in the header.
	 */
	private long readUnsignedShort(SeekableStream instr, boolean isBigEndian) throws IOException
	{
        if (isBigEndian) 
        {
            return instr.readUnsignedShort();
        } 
        else 
        {
            return instr.readUnsignedShortLE();
        }
	}
	

	/**
	 * Compares the four header bytes with the TIFF little-endian and big-endian marks; any other
	 * header throws a ServiceException with csTiffHeaderError.
	 */
	private boolean isBigEndian(byte[] header) throws IOException, ServiceException, DataException
	{
        if (73 == (header[0]) && 73 == (header[1]) && 42 == (header[2]) && 0 == (header[3])) 
        {
            return false;
        } 
        else if (77 == (header[0]) && 77 == (header[1]) && 0 == (header[2]) && 42 == (header[3])) 
        {
            return true;
        } 
        else 
        {
          String errMsg = LocaleUtils.encodeMessage("csTiffHeaderError",null,m_binder.get("dUser"));
          throw new ServiceException(errMsg);
        }

	}
	
	/**
	 * Decodes every page of the stream with the first JAI decoder that matches it and writes each
	 * page to the writer's open sequence; the writer must already be in a prepared sequence. A
	 * stream that no decoder recognizes adds nothing.
	 */
	public void writeImageToSequence(	SeekableStream sourcefileStream, ImageWriter writer,
										TIFFImageWriteParam tiffWriteParam ) throws IOException
	{
			String[] sourceCodecs = ImageCodec.getDecoderNames(sourcefileStream);
			if(sourceCodecs == null || sourceCodecs.length == 0) 
		      		return;

			ImageCodec codec = ImageCodec.getCodec(sourceCodecs[0]);
			String codecName = codec.getFormatName();
			String decoderName = codecName;          

			ImageDecoder decoder = ImageCodec.createImageDecoder(decoderName, sourcefileStream, null);

			// Check the number of pages in the given stream.
			int numPages = decoder.getNumPages();
			for(int i=0; i< numPages; i++) 
			{
				RenderedImage image = decoder.decodeAsRenderedImage(i); // JAI method to decode source file
				// now encode to -- javax.imageio api
				BufferedImage bi = new RenderedImageAdapter(image).getAsBufferedImage();
				IIOImage iioImage = new IIOImage(bi, null, null);

				// A 1-bit colour model means a two-level image, which gets CCITT T.6 compression;
				// everything else is LZW.
				if(bi.getColorModel().getPixelSize() == 1) // we have a bitonal (binary) image
				{
					tiffWriteParam.setCompressionType("CCITT T.6");
				} 
				else 
				{   // set compression
					tiffWriteParam.setCompressionType("LZW");
				}
				writer.writeToSequence(iioImage, tiffWriteParam);
				// Frees the image's resources before the next page is decoded.
				bi.flush();
			}// end for all pages in the decoder
	}//End writeImageToSequence(...)
	
	
	/** 
     * getPageCount method used to export the count of images in the tiff file.
      * 
     */
	public int getPageCount()
	{
		return m_pageCount;
	}
	
	/**
	 * Returns a fixed string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object o)
	{
	    return "releaseInfo=dev,releaseRevision=$Rev: 125971 $";
	}	

}//End class ImageProcessor
