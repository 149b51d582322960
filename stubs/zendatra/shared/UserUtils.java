/* Stand-in of the host server core: user passwords, encoded by the encoding's digest of name and password. */
package zendatra.shared;

import java.security.MessageDigest;
import java.util.HexFormat;
import zendatra.common.ServiceException;

public class UserUtils
{
  public static UserData createUserData()
  {
    return new UserData();
  }

  /** The password as stored: unchanged without an encoding, else the hex digest (SHA-256 for any encoding name but SHA1). */
  public static String encodePassword(String user, String password, String encoding) throws ServiceException
  {
    if (encoding == null || encoding.isEmpty())
    {
      return password;
    }
    try
    {
      MessageDigest md = MessageDigest.getInstance(encoding.equalsIgnoreCase("SHA1") ? "SHA-1" : "SHA-256");
      return HexFormat.of().formatHex(md.digest((user.toLowerCase() + ":" + password).getBytes("UTF-8")));
    }
    catch (Exception e)
    {
      throw new ServiceException(e, "!csUnableToEncodePassword");
    }
  }

  /** Whether users come from outside the server's own table: an enabled user provider is loaded. */
  public static boolean hasExternalUsers()
  {
    for (Object p : zendatra.provider.Providers.getProvidersOfType("user"))
    {
      if (((zendatra.provider.Provider)p).isEnabled())
      {
        return true;
      }
    }
    return false;
  }

  /** The user's extended information, a serialized binder's local data, into the binder; none when null. */
  public static void unpackageExtendedInfo(String info, zendatra.data.DataBinder binder) throws ServiceException
  {
    if (info == null || info.isEmpty())
    {
      return;
    }
    try
    {
      binder.merge(zendatra.resource.ResourceUtils.parse(info));
    }
    catch (java.io.IOException e)
    {
      throw new ServiceException(e, "!csUnableToParseExtendedInfo");
    }
  }
}
