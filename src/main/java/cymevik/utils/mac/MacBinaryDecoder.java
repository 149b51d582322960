/*
 * Decodes a MacBinary file. The constructor reads the first 128 bytes into m_header, and
 * getMacBinaryLevel classifies that header by its signature, filename length and CRC. getMacInfo
 * parses the header once into a cached MacInfo. The fork getters use its sizes to open fresh
 * InputStreamSubset windows on the file: the data fork at byte 128 and the resource fork after it.
 * Each fork call opens a new file stream that the caller owns and must close.
 */
package cymevik.utils.mac;

import zendatra.common.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the MacBinary format, so you can get at the data and resource fork
 * as InputStreams, and the filenames and otherfile attributes in the header.
 * Reads in the header into memory in the constructor.
 */
public class MacBinaryDecoder
{
    protected File m_macBinary;
    /**
     * Fixed-size copy of the file's leading header; all parsing methods read only from this array,
     * never from the file again.
     */
    protected byte[] m_header = new byte[128];
    protected MacInfo m_macInfo = null;
    protected boolean m_isMacBinary = false;

    public MacBinaryDecoder(File macBinary) throws IOException
    {
        if(!macBinary.exists())
            throw new IOException("File " + macBinary + " does not exist");

        m_macBinary = macBinary;

        readHeader();
    }

    protected void readHeader() throws IOException
    {
        FileInputStream fis = new FileInputStream(m_macBinary);
        int count = fis.read(m_header);
        fis.close();

        // A file shorter than the header is never MacBinary. Otherwise the level must be above
        // zero, so a result of 0 or -1 rejects the file.
        if(count < 128)
            m_isMacBinary = false;
        else
            m_isMacBinary = (getMacBinaryLevel() > 0);
    }

    public boolean isMacBinary()
    {
        return m_isMacBinary;
    }

    public InputStream getDataFork() throws IOException
    {
        // Returns null rather than throwing for input that is not MacBinary or for an empty fork,
        // so callers must check for null.
        if(!m_isMacBinary) return null;

        MacInfo inf = getMacInfo();
        if(inf.getDataForkSize() == 0) return null;

        FileInputStream fis = new FileInputStream(m_macBinary);
        InputStreamSubset subset = new InputStreamSubset(fis, 128L, inf.getDataForkSize());

        return(subset);
    }

    public InputStream getResourceFork() throws IOException
    {
        if(!m_isMacBinary) return null;

        MacInfo inf = getMacInfo();
        if(inf.getResourceForkSize() == 0) return null;

        // The resource fork starts at the next multiple of 128 after the data fork. With a
        // 300-byte data fork, start is 428 and the remainder is 44, so start becomes 512. An exact
        // multiple such as 384 is left as it is.
        long start = 128 + inf.getDataForkSize();
        long remainder = (start % 128);
        if(remainder > 0) start += 128 - remainder;

        FileInputStream fis = new FileInputStream(m_macBinary);
        InputStreamSubset subset = new InputStreamSubset(fis, start, inf.getResourceForkSize());

        return(subset);
    }

    /**
     * Synchronized so that threads sharing a decoder build the cached MacInfo only once.
     */
    public synchronized MacInfo getMacInfo() throws IOException
    {
        if(m_macInfo != null) return m_macInfo;

        m_macInfo = new MacInfo();

        // make sure we're in MacBinary format
        int level = getMacBinaryLevel();
        if(level < 1) throw new IOException("The file " + m_macBinary + " is not in MacBinary format");

        m_macInfo.setCreator(MacTypeUtils.toString(m_header, 69));
        m_macInfo.setType(MacTypeUtils.toString(m_header, 65));

        // Byte 1 holds the filename length, and the name's bytes begin at byte 2; they are decoded
        // as MacRoman.
        byte[] origNameBytes = new byte[(int) m_header[1]];
        System.arraycopy(m_header, 2, origNameBytes, 0, (int) m_header[1]);
        m_macInfo.setOriginalFilename(new String(origNameBytes, "MacRoman"));

        // Two-byte fields are big-endian, high byte first. The position pair is stored with y
        // before x.
        m_macInfo.setXPosition((short)makeShort(m_header[77], m_header[78]));
        m_macInfo.setYPosition((short)makeShort(m_header[75], m_header[76]));
        m_macInfo.setFolderId((short)makeShort(m_header[79], m_header[80]));
        m_macInfo.setProtectBit((m_header[81] & 1) == 1);

        m_macInfo.setDataForkSize(makeInt(m_header[83], m_header[84], m_header[85], m_header[86]));
        m_macInfo.setResourceForkSize(makeInt(m_header[87], m_header[88], m_header[89], m_header[90]));

        // makeIntLong is used so that a timestamp with the top bit set stays a positive count of
        // seconds since the Mac epoch.
        m_macInfo.setCreatedDate(makeIntLong(m_header[91], m_header[92], m_header[93], m_header[94]));
        m_macInfo.setModifiedDate(makeIntLong(m_header[95], m_header[96], m_header[97], m_header[98]));

        // Levels 2 and 3 take byte 101 as the high byte of the flags, above byte 73; level 3 also
        // reads the script and extended-flag bytes.
        if(level == 1)
        {
            m_macInfo.setFlags((short) makeShort((byte) 0, m_header[73]));
        }
        else if(level == 2)
        {
            m_macInfo.setFlags((short) makeShort(m_header[101], m_header[73]));
        }
        else if(level == 3)
        {
            m_macInfo.setFlags((short) makeShort(m_header[101], m_header[73]));
            m_macInfo.setScript(m_header[106]);
            m_macInfo.setExtendedFlags(m_header[107]);
        }

        return(m_macInfo);
    }

    /**
     * Returns 3 when bytes 102-105 hold the mBIN signature, byte 123 is at most 130 and the CRC
     * matches. Returns 2 when bytes 0 and 74 are zero, the CRC matches and the name length is
     * positive. Returns -1 for a signature with byte 123 above 130, and 0 in every other case.
     */
    public int getMacBinaryLevel()
    {
        // check the MacBinary magic at offset 102
        if(m_header[102] == 'm' && m_header[103] == 'B' && m_header[104] == 'I' && m_header[105] == 'N')
        {
            // it has the magic, but if it's not of a known version, we can't (won't) deal with it.
            if((m_header[123] & 0xff) > 130) return(-1);

            // we can have confidence in the magic reference header field for MacBinary III

            // if CRC is bad, leave it at that
            if(!checkHeaderCRC()) return(0);

            return(3);
        }

        // does it look like we may have a MacBinary header?
        if(m_header[0] == 0 && m_header[74] == 0)
        {
            // if CRC is not valid, return, since it's not MacBinary
            if(!checkHeaderCRC())
            {
                Report.trace("refinery", "Does not appear to be MacBinary", null);
                return(0);
            }

            // It's looking like MacBinary, so we'll return 2 only if the filename is present
            Report.trace("refinery", "Header CRC check successful.", null);
            if(m_header[1] > 0)
            {
                Report.trace("refinery", "Filename present.  MacBinary II passed.", null);
                return(2);
            }
            else
            {
                // It passed, but the filename is blank, so the header is probably all zeroes.
                Report.trace("refinery", "Empty filename.  Header is probably ALL zeroes", null);
                return(0);
            }
        }

        return(0);
    }

    public boolean checkHeaderCRC()
    {
        int crc = computeCRC();
        // The stored CRC is the big-endian 16-bit value at bytes 124-125, compared as an unsigned
        // int from 0 to 65535.
        int headcrc = makeShort(m_header[124], m_header[125]);

        return(crc == headcrc);
    }

    int computeCRC()
    {
        CRC16 crc = new CRC16();

        // only check the first 124 bytes...the CRC itself is stored at 124
        for(int i = 0; i < 124; i++)
        {
            crc.update(m_header[i]);
        }
        return(crc.getValue());
    }

    int makeShort(byte highByte, byte lowByte)
    {
        // Masking after the shift removes sign extension. A high byte of 0x12 and a low byte of
        // 0xFE (-2 as a byte) give 0x12FE, not a negative value.
        int s = (highByte << 8) & 0x00ff00;
        s |= (lowByte & 0x0000ff);

        return(s);
    }

    int makeInt(byte one, byte two, byte three, byte four)
    {
        // The result is a Java int, so a value with the top bit set comes out negative. The bytes
        // 00 00 01 2C give 300.
        int s = (one << 24) & 0xff000000;
        s |= (two << 16) & 0x00ff0000;
        s |= (three << 8) & 0x0000ff00;
        s |= (four & 0x000000ff);

        return(s);
    }

    long makeIntLong(byte one, byte two, byte three, byte four)
    {
        // Same packing as makeInt but masked into a long, so the bytes FF 00 00 01 give 4278190081
        // instead of a negative number.
        long s = (one << 24) & 0xff000000L;
        s |= (two << 16) & 0x00ff0000L;
        s |= (three << 8) & 0x0000ff00L;
        s |= (four & 0x000000ffL);

        return(s);
    }

    // static version method
    public static Object idcVersionInfo(Object v)
    {
      // Ignores v and always returns the same fixed release string.
      return "releaseInfo=dev,releaseRevision=$Rev: 86464 $";
    }
}
