/* Stand-in of the maker's data services utilities: a Base64 decoder, over java.util.Base64. */
package oracle.dss.util;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder
{
  public byte[] decode(String text) throws IOException
  {
    try
    {
      return Base64.getMimeDecoder().decode(text);
    }
    catch (IllegalArgumentException e)
    {
      throw new IOException(e);
    }
  }
}
