/*
 * The CRC of a MacBinary header: CRC-16 with the CCITT polynomial 0x1021, starting from 0 and fed
 * one byte at a time, most significant bit first.
 */
package cymevik.utils.mac;

public class CRC16
{
    protected int m_crc = 0;

    public void update(byte b)
    {
        m_crc ^= (b & 0xff) << 8;
        for (int i = 0; i < 8; i++)
        {
            m_crc = ((m_crc & 0x8000) != 0) ? (m_crc << 1) ^ 0x1021 : m_crc << 1;
        }
        m_crc &= 0xffff;
    }

    public int getValue()
    {
        return m_crc;
    }
}
