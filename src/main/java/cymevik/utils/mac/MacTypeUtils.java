/*
 * Converts four-character Mac type and creator codes between Strings, big-endian ints and byte
 * arrays, always using the MacRoman charset. MacBinaryDecoder uses the array form to read codes at
 * fixed header offsets. The int and writing forms turn a code back into its packed layout.
 */
package cymevik.utils.mac;

import java.io.UnsupportedEncodingException;

/* Handles file type and creator codes stored as longwords with four ASCII
   characters in the Mac realm. */
public class MacTypeUtils
{
    /**
     * Converts a longword to its four character String form
     * @throws UnsupportedEncodingException Any VM with MacRoman should have it!
     * @param longWord The file type or creator code as an int.
     * @return The String form of the code, decoded as MacRoman.
     */
    public static String toString(int longWord) throws UnsupportedEncodingException
    {
        byte[] chars = new byte[4];
        
        // Big-endian unpacking: the most significant byte becomes the first character, so
        // 0x54455854 yields the bytes 54 45 58 54 in that order.
        chars[0] = (byte) ((longWord >> 24) & 0x00ff);
        chars[1] = (byte) ((longWord >> 16) & 0x00ff);
        chars[2] = (byte) ((longWord >> 8) & 0x00ff);
        chars[3] = (byte) (longWord & 0x00ff);
        
        return(new String(chars, "MacRoman"));
    }

    /**
     * Given an array of bytes, retrieves four using the given offset
     * @throws UnsupportedEncodingException Any VM with MacRoman should have it!
     * @param arr The array holding the code.
     * @param offset The position of the first of the four bytes.
     * @return The String form of the 4 bytes, or "????" if they are all zero.
     * This method defaults to assuming MacRoman, since this generally works on any system
     * and encompasses a rather wide range of characters.
     */
    public static String toString(byte[] arr, int offset) throws UnsupportedEncodingException
    {
        byte[] chars = new byte[4];
        
        // Reads exactly four bytes; an offset within three bytes of the array's end makes
        // arraycopy throw.
        System.arraycopy(arr, offset, chars, 0, 4);
        if((chars[0] | chars[1] | chars[2] | chars[3]) == 0)
            return("????");
        
        return(new String(chars, "MacRoman"));
    }
    
    /**
     * Converts a String name to an int
     * @param value The string to convert
     * @return The int form of the file type, for use in writing to a file or array.
     * This method defaults to assuming MacRoman, since this generally works on any system
     * and encompasses a rather wide range of characters.
     * @throws UnsupportedEncodingException
     */
    public static int toInt(String value) throws UnsupportedEncodingException
    {
        // The length check counts chars, not encoded bytes; the shifts below read exactly
        // encoded[0] through encoded[3].
        if(value.length() != 4) throw new IllegalArgumentException("value must be four characters");
        
        byte[] encoded = value.getBytes("MacRoman");
        // Masking each shifted byte keeps a byte of 0x80 or more from sign-extending into the
        // higher bytes.
        int val = ((encoded[0] << 24) & 0xff000000);
        val |= ((encoded[1] << 16) & 0x00ff0000);
        val |= ((encoded[2] << 8) & 0x0000ff00);
        val |= (encoded[3] & 0x000000ff);
        
        return(val);
    }

    /**
     * Writes the encoded bytes of value into arr at offset.
     * @throws UnsupportedEncodingException
     * @param value The string to encode.
     * @param arr The array data to update.
     * @param offset The array location to update from.
     * This method defaults to assuming MacRoman, since this generally works on any system
     * and encompasses a rather wide range of characters.
     */
    public static void intoArray(String value, byte[] arr, int offset) throws UnsupportedEncodingException
    {
        // Copies every encoded byte with no four-byte limit, so the caller must size arr to hold
        // the value from offset onward; otherwise arraycopy throws.
        byte[] encoded = value.getBytes("MacRoman");
        System.arraycopy(encoded, 0, arr, offset, encoded.length);
    }

    // static version method
    public static Object idcVersionInfo(Object v)
    {
      // Ignores v and always returns the same fixed release string.
      return "releaseInfo=dev,releaseRevision=$Rev: 59949 $";
    }
}
