/* Stand-in of the application server's base64 encoder; hands on to java.util.Base64. */
package oracle.j2ee.ws.saaj.util.mtom;

import java.util.Base64;

public class BASE64Encoder
{
  public String encode(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }
}
