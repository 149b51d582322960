/*
 * Stand-in of the host server core: passwords kept encrypted in settings. They are encrypted with
 * AES under a key made from the setting PasswordEncryptionKey (else the scope and category).
 */
package zendatra.conversion;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

public class CryptoPasswordUtils
{
  static Cipher cipher(PasswordInfo info, int mode) throws GeneralSecurityException
  {
    String secret = SharedObjects.getEnvironmentValue("PasswordEncryptionKey");
    byte[] key = MessageDigest.getInstance("SHA-256").digest(
      (secret != null ? secret : info.m_scope + ":" + info.m_category).getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
    return cipher;
  }

  public static String encrypt(PasswordInfo info) throws ServiceException
  {
    try
    {
      return Base64.getEncoder().encodeToString(cipher(info, Cipher.ENCRYPT_MODE)
        .doFinal(info.m_password.getBytes(StandardCharsets.UTF_8)));
    }
    catch (GeneralSecurityException e)
    {
      throw new ServiceException(e, "!csPasswordEncryptionError");
    }
  }

  public static String decrypt(PasswordInfo info) throws ServiceException
  {
    try
    {
      return new String(cipher(info, Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(info.m_password)),
        StandardCharsets.UTF_8);
    }
    catch (GeneralSecurityException | IllegalArgumentException e)
    {
      throw new ServiceException(e, "!csPasswordDecryptionError");
    }
  }

  /**
   * Whether the field holds a password (its name ends in Password or Credentials); encodingKey[0]
   * is then the field naming its encoding.
   */
  public static boolean isPasswordField(String name, String[] encodingKey)
  {
    if (!name.endsWith("Password") && !name.endsWith("Credentials"))
    {
      return false;
    }
    encodingKey[0] = name + "Encoding";
    return true;
  }

  /**
   * The named password from the binder, else the settings, decrypted unless its NAMEEncoding is
   * missing or ClearText; a required one that is missing is an error.
   */
  public static String determinePassword(String name, DataBinder binder, boolean isRequired)
    throws zendatra.data.DataException
  {
    String password = binder.getAllowMissing(name);
    if (password == null)
    {
      password = SharedObjects.getEnvironmentValue(name);
    }
    if (password == null && isRequired)
    {
      throw new zendatra.data.DataException("!csPasswordMissing," + name);
    }
    String encoding = binder.getAllowMissing(name + "Encoding");
    if (password != null && encoding != null && !encoding.isEmpty() && !encoding.equals("ClearText"))
    {
      try
      {
        password = decrypt(new PasswordInfo(binder.getAllowMissing("PasswordScope"), name, password));
      }
      catch (ServiceException e)
      {
        throw new zendatra.data.DataException(e, e.getMessage());
      }
    }
    return password;
  }
}
