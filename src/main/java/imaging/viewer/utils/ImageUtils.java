/*
 * Encodes an image as PNG in memory and wraps the bytes with Content-Type and Content-Length
 * headers for streaming.
 */
package imaging.viewer.utils;

import imaging.viewer.ContentException;
import imaging.viewer.StreamWithHeaders;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ImageUtils {

	/**
	 * Renders given BufferedImage
	 * in PNG format into a HTTP stream format.
	 *
	 * @param imageToStream BufferedImage object to be streamed
	 * @return returns stream object with given image(s).
	 * @throws ContentException
	 */
	public static StreamWithHeaders convertPNGImageToStream(
		BufferedImage imageToStream)
		throws ContentException {

		ImageWriter writer = null;
		IIOMetadata metadata = null;
		ImageWriteParam writeParam = null;

		// Takes the first PNG writer whose default RGB metadata is writable and supports the
		// standard format. If none qualifies, the last writer tried is still used, and writer
		// stays null only when the list is empty.
		Iterator<ImageWriter> writerItr = ImageIO.getImageWritersByFormatName("png");
		while (writerItr.hasNext()) {
			writer = writerItr.next();
			writeParam = writer.getDefaultWriteParam();
			ImageTypeSpecifier typeSpecifier = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
			metadata = writer.getDefaultImageMetadata(typeSpecifier, writeParam);
			if (!metadata.isReadOnly()
				&& metadata.isStandardMetadataFormatSupported()) {
				break;
			}
		}

		if (writer != null && metadata != null && writeParam != null) {
			MemoryCacheImageOutputStream imageStream = null;
			StreamWithHeaders returnStream = null;
			try {
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				imageStream = new MemoryCacheImageOutputStream(bytesOut);
				writer.setOutput(imageStream);

				// The same metadata object serves as both the stream metadata and the image
				// metadata.
				writer.write(
					metadata,
					new IIOImage(imageToStream, null, metadata),
					writeParam
				);
				// The cache must be flushed before bytesOut is read, or the byte count and the
				// returned bytes could miss buffered data.
				imageStream.flush();

				Map<String, String> headers = new HashMap<>();
				headers.put("Content-Type", "image/png");
				// The length is the exact PNG byte count, matching the array handed to the input
				// stream.
				headers.put("Content-Length", String.valueOf(bytesOut.size()));

				returnStream = new StreamWithHeaders(
					new ByteArrayInputStream(bytesOut.toByteArray()),
					headers
				);

			} catch (IOException e) {
				throw new ContentException(e);
			} finally {
				// A failed close is also reported as ContentException and, when it happens,
				// replaces any exception thrown by the write.
				if(imageStream != null) {
					try{
						imageStream.close();

					} catch(Exception e) {
						throw new ContentException(e);
					}
				}
			}

			return returnStream;

		} else {
			throw new ContentException("Could not load image writer.");
		}
	}

	public static Object idcVersionInfo(Object object) {
		return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
	}
}
