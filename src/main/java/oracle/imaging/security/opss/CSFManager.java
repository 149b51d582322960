/*
 * Reads credentials of the credential store: a key of a map. The store is given as system
 * properties "csf.MAP.KEY=user:password".
 */
package oracle.imaging.security.opss;

import oracle.security.jps.service.credstore.PasswordCredential;

public class CSFManager
{
  /** The credential stored under the key of the map, or null when there is none. */
  public static PasswordCredential getCSFCredential(String key, String map)
  {
    String value = System.getProperty("csf." + map + "." + key);
    if (value == null)
    {
      return null;
    }
    int colon = value.indexOf(':');
    return new PasswordCredential(value.substring(0, Math.max(colon, 0)), value.substring(colon + 1).toCharArray());
  }
}
