/*
 * Pairs an input stream with a mutable map of header name/value pairs, and copies the stream's
 * bytes to an output stream. Callers build it with a stream and optional headers, read or fill the
 * headers through getHeaders, call transferContent to pipe the body, and call close when done.
 * transferContent neither flushes nor closes either stream, so the caller keeps ownership of both.
 */
package imaging.viewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream wrapper class used to return document content along with its headers.
 */
public class StreamWithHeaders {

    private static Logger logger = Logger.getLogger(StreamWithHeaders.class.getName());
    /**
     * Size in bytes of the scratch buffer allocated afresh on each transferContent call.
     */
    private static int IO_BUFFER_SIZE = 8196;

    /**
     *   Common header names.
     */
    public static final String HEADER_CONTENT_TYPE = "Content-Type";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";

    /**
     *   The input stream.
     */
    InputStream stream;

    /**
     *   Headers associated with stream
     */
    Map<String, String> headers;

    /**
     * Leaves headers null; getHeaders creates the map on first use.
     */
    public StreamWithHeaders(InputStream stream) {
        this(stream, null);
    }

    public StreamWithHeaders(InputStream stream, Map<String, String> headers) {
        this.stream = stream;
        this.headers = headers;
    }

    public void setStream(InputStream stream) {
        this.stream = stream;
    }

    public InputStream getStream() {
        return stream;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Map<String, String> getHeaders() {
        // The new map is stored in the field, so entries a caller puts into the returned map stay
        // with this instance.
        if (headers == null) {
            headers = new HashMap<String, String>();
        }
        return headers;
    }

    /**
     * Closes the stream.
     */
    public void close() {
        // A failure while closing is logged at FINE and swallowed, and the stream reference is
        // kept after closing.
        if (stream != null) {
            try {
                this.stream.close();
            } catch (IOException ex) {
                logger.log(Level.FINE, "StreamWithHeaders: Error closing stream.");
            }
        }
    }

    /**
     * Pipes this stream to the given output stream.
     *
     * @param outputStream the target stream
     * @return the number of bytes transferred
     * @throws IOException
     */
    public int transferContent(OutputStream outputStream) throws IOException {
        return transferContent(getStream(), outputStream);
    }

    /**
     * Pipes content between two streams
     * @param inStream the source stream
     * @param outStream the target stream
     * @return the number of bytes transferred
     * @throws IOException
     */
    public static int transferContent(InputStream inStream, OutputStream outStream) throws IOException {
        // Reads until read returns -1 and writes each chunk as it arrives. If each read fills the
        // buffer, a 20000-byte source is copied as 8196 + 8196 + 3608 bytes, and 20000 is
        // returned. If either argument is null, an IOException is thrown before anything is read.
        if (inStream != null && outStream != null) {

            byte[] ioBuffer = new byte[IO_BUFFER_SIZE];
            int len;

            int totalLen = 0;
            while ((len = inStream.read(ioBuffer)) >= 0) {
                outStream.write(ioBuffer, 0, len);
                totalLen += len;
            }
            return totalLen;
        } else {
             throw new IOException("Input or output stream is null. So cannot transfer content between those.");
        }
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 119080 $";
    }

}
