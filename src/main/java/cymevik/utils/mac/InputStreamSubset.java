/*
 * Exposes a window of another stream as a stream of its own, running from a start offset for a
 * given length. The constructor skips to the start, and every later read or skip is clipped so it
 * never passes the window's end. m_position counts bytes taken from the source since its
 * beginning, so it and m_end are measured from the same origin.
 */
package cymevik.utils.mac;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamSubset extends InputStream
{
    /**
     * Bytes taken from the source so far, counted from the source's first byte and including the
     * constructor's initial skip.
     */
    long m_position;
    long m_end;
    InputStream m_sourceStream;

    public InputStreamSubset(InputStream source, long start, long length) throws IOException
        {
            m_sourceStream = source;
            // m_end is measured from the source's first byte. For example, start 128 and length
            // 300 give 428, and the skip below moves m_position to 128.
            m_end = start + length;
            skip(start);
        }

    public void close() throws IOException
        {
            m_sourceStream.close();
        }

    public int read() throws IOException
        {
            if(m_position + 1 > m_end) return -1;

            int ch = m_sourceStream.read();
            m_position += 1;

            return ch;
        }

    public int read(byte[] b, int off, int len) throws IOException
        {
            // don't read off the end!
            if(m_position + (long)len > m_end)
            {
                // Clipping example: at position 400 with an end of 428, a request for 100 bytes
                // becomes 28. At the end the length becomes 0 and the method reports end of
                // stream.
                len = (int)(m_end - m_position);
                if(len == 0) return -1;
            }

            int count = m_sourceStream.read(b, off, len);
            if(count > 0) m_position += (long)count;

            return count;
        }

    public long skip(long n) throws IOException
        {
            // don't skip off the end!
            if(m_position + n > m_end)
            {
                n = m_end - m_position;
                // Keeps n from going negative, so the source is never asked to skip backwards.
                if(n < 1) n = 0;
            }

            long actual = m_sourceStream.skip(n);
            if(actual > 0) m_position += actual;

            return actual;
        }

    public int read(byte[] b) throws IOException
        {
            return read(b, 0, b.length);
        }

    public boolean markSupported()
        {
            return false;
        }

    // static version method
    public static Object idcVersionInfo(Object v)
    {
      return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
    }
}
