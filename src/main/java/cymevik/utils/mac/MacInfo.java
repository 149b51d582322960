/*
 * Holds the metadata of one Mac file: its original name, type and creator codes, position and
 * flags, fork sizes and two timestamps. Fields keep placeholder values until a parser such as
 * MacBinaryDecoder fills them through the setters: "????" codes, -1 sizes and zero dates. Dates
 * are kept as seconds since 1 January 1904 in the default time zone. A shared static Calendar
 * converts them to and from java.util.Date.
 */
package cymevik.utils.mac;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class MacInfo implements Serializable
{
    protected short m_flags = 0;
    protected String m_creator = "????";
    protected String m_type = "????";
    protected short m_xPos = 0;
    protected short m_yPos = 0;
    protected short m_folderId = 0;
    protected boolean m_protectBit = false;
    /**
     * A value of -1 marks a size that was never set; MacBinaryDecoder replaces it with the header
     * value.
     */
    protected int m_dataForkSize = -1;
    protected int m_resourceForkSize = -1;
    // 64 bits so that unsigned 32-bit Mac dates keep their sign
    protected long m_createdDate = 0;
    protected long m_modifiedDate = 0;
    protected byte m_script = 0;
    protected byte m_extendedFlags = 0;

    protected String m_originalFilename = "";

    /**
     * Static and shared by all instances, so it is not part of the serialized form; the static
     * block below fixes its value before any conversion runs.
     */
    protected static Calendar m_macTimeBase = Calendar.getInstance();
    static
    {
        // mac epoch = 1/1/1904 in the default time zone
        m_macTimeBase.clear();
        m_macTimeBase.set(1904, 0, 1, 0, 0, 0);
    }

    public MacInfo()
    {
    }

    public void setOriginalFilename(String filename)
    {
        m_originalFilename = filename;
    }

    public String getOriginalFilename()
    {
        return(m_originalFilename);
    }


    public void setFlags(short flags)
    {
        m_flags = flags;
    }

    public short getFlags()
    {
        return(m_flags);
    }

    public void setCreator(String creator)
    {
        m_creator = creator;
    }

    public String getCreator()
    {
        return(m_creator);
    }

    public void setType(String type)
    {
        m_type = type;
    }

    public String getType()
    {
        return(m_type);
    }

    public void setXPosition(short xPos)
    {
        m_xPos = xPos;
    }

    public short getXPosition()
    {
        return(m_xPos);
    }

    public void setYPosition(short yPos)
    {
        m_yPos = yPos;
    }

    public short getYPosition()
    {
        return(m_yPos);
    }

    public void setFolderId(short folderId)
    {
        m_folderId = folderId;
    }

    public short getFolderId()
    {
        return(m_folderId);
    }

    public void setProtectBit(boolean protectBit)
    {
        m_protectBit = protectBit;
    }

    public boolean getProtectBit()
    {
        return(m_protectBit);
    }

    public void setDataForkSize(int size)
    {
        m_dataForkSize = size;
    }

    public int getDataForkSize()
    {
        return(m_dataForkSize);
    }

    public void setResourceForkSize(int size)
    {
        m_resourceForkSize = size;
    }

    public int getResourceForkSize()
    {
        return(m_resourceForkSize);
    }

    /**
     * Sets the createdDate.
     * @param date the created date number, as returned from getCreatedDate()
     */
    public void setCreatedDate(long date)
    {
        m_createdDate = date;
    }

    /**
     * Sets the createdDate.
     * @param date
     */
    public void setCreatedDate(Date date)
    {
        // Java milliseconds are converted to whole seconds since the Mac epoch.
        m_createdDate = javaToMacDate(date);
    }

    /**
     * Returns the number of seconds since the beginning of the Mac Epoch
     * [01/01/1904].
     */
    public long getCreatedDate()
    {
        return(m_createdDate);
    }

    public Date getCreatedJavaDate()
    {
        return(macToJavaDate(m_createdDate));
    }

    /**
     * Sets the modifiedDate.
     * @param date the modified date number, as returned from getModifiedDate()
     */
    public void setModifiedDate(long date)
    {
        m_modifiedDate = date;
    }

    /**
     * Sets the modifiedDate.
     * @param date
     */
    public void setModifiedDate(Date date)
    {
        m_modifiedDate = javaToMacDate(date);
    }

    /**
     * Returns the number of seconds since the beginning of the Mac Epoch
     * [01/01/1904].
     */
    public long getModifiedDate()
    {
        return(m_modifiedDate);
    }

    public Date getModifiedJavaDate()
    {
        return(macToJavaDate(m_modifiedDate));
    }

    protected long javaToMacDate(Date date)
    {
        // Example: a Date exactly one day after the epoch is 86400000 ms later and divides to
        // 86400. Leftover milliseconds are dropped by truncating toward zero, and dates before
        // 1904 come out negative.
        long d = date.getTime();
        d -= m_macTimeBase.getTime().getTime();
        d /= 1000;

        return(d);
    }

    protected Date macToJavaDate(long macDate)
    {
        // Inverse of javaToMacDate: seconds are scaled back to milliseconds and added to the
        // epoch, so 86400 maps to midnight on 2 January 1904.
        return(new Date(m_macTimeBase.getTime().getTime() + (macDate * 1000)));
    }
    /**
     * Sets the script.
     * @param script The script to set
     */
    public void setScript(byte script)
    {
        m_script = script;
    }

    /**
     * Returns the script.
     * @return byte
     */
    public byte getScript()
    {
        return m_script;
    }


    /**
     * Sets the extendedFlags.
     * @param extendedFlags The extendedFlags to set
     */
    public void setExtendedFlags(byte extendedFlags)
    {
        m_extendedFlags = extendedFlags;
    }

    /**
     * Returns the extendedFlags.
     * @return byte
     */
    public byte getExtendedFlags()
    {
        return m_extendedFlags;
    }


    /**
     * Debug text listing every field; each date shows both its raw seconds and the converted Date.
     */
    public String toString()
    {
        return   "MacInfo\n"
            + "Original Filename: " + m_originalFilename + "\n"
            + "Flags: " + m_flags + "\n"
            + "Extended Flags: " + m_extendedFlags + "\n"
            + "Creator: \"" + m_creator + "\"\n"
            + "Type: \"" + m_type + "\"\n"
            + "xPos: " + m_xPos + "\n"
            + "yPos: " + m_yPos + "\n"
            + "folderId: " + m_folderId + "\n"
            + "protectBit: " + m_protectBit + "\n"
            + "script: " + m_script + "\n"
            + "dataForkSize: " + m_dataForkSize + "\n"
            + "resourceForkSize: " + m_resourceForkSize + "\n"
            + "createDate: " + m_createdDate + "(" + getCreatedJavaDate() + ")\n"
            + "modifiedDate: " + m_modifiedDate + "(" + getModifiedJavaDate() + ")\n";
    }
    // static version method
    public static Object idcVersionInfo(Object v)
    {
      // Ignores v and always returns the same fixed release string.
      return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
    }
}
