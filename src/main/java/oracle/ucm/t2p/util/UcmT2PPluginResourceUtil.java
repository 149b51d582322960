/*
 * Looks up the message text for a key in the UcmT2PPluginResourceBundle family, fills in its
 * placeholders, and adds a timestamp and the shortened key in front. The public overloads use the
 * JVM default locale when none is given and turn a null argument array into an empty one, then all
 * pass to the private four-argument method.
 */
package oracle.ucm.t2p.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.as.t2p.sdk.util.DateUtil;
import oracle.as.t2p.sdk.util.StringUtil;

public class UcmT2PPluginResourceUtil {
  private static final String MSG_IS_NA_IN_RESOURCE_BUNDLE =
          " messageid  is not available in the resource bundle.\n\n";
  private static final String UcmT2PPluginCloningResourceBaseName =
          "oracle.ucm.t2p.resources.UcmT2PPluginResourceBundle";

  /**
   * Returns null when the base name or key is empty, or when the locale or arguments are null. If
   * the key is missing, it returns a notice string instead of throwing. For example, key
   * "UCM-100013-INFO" with {"host1"} under zh_TW gives "<timestamp> - UCM-100013  正在 host1 上啟動
   * Content Server.".
   */
  private static String getMessage(String baseName, Locale locale,
                                   String messageID, Object[] objects) {
      if (StringUtil.isEmpty(baseName) || StringUtil.isEmpty(messageID)
          || locale == null || objects == null)
          return null;

      // getBundle throws MissingResourceException when no bundle matches the locale or any of its
      // fallbacks.
      ResourceBundle cloningResource = ResourceBundle.getBundle(baseName, locale);
      if (!(cloningResource.containsKey(messageID)))
          return "\n\n  " + messageID + "  " + MSG_IS_NA_IN_RESOURCE_BUNDLE;
      MessageFormat formatter = new MessageFormat(cloningResource.getString(messageID));
      String message = MessageFormat.format(cloningResource.getString(messageID), objects);
      String timeStamp = DateUtil.getCurrentTimeStamp("MMM d, yyyy HH:mm:ss");
      // Removes the text after the last hyphen. A key without any hyphen would give -1 here, and
      // substring would then throw StringIndexOutOfBoundsException.
      String messageID_Without_type = messageID.substring(0, messageID.lastIndexOf("-"));
      message = timeStamp + " - " + messageID_Without_type + "  " + message;
      return message;
  }

  public static String getMessage(Locale locale, String messageID, Object[] objects) {
      // With an empty array, a pattern containing {0} keeps the placeholder as the literal text
      // "{0}".
      if (objects == null) {
          objects = new Object[0];
      }
      return getMessage(UcmT2PPluginCloningResourceBaseName, locale, messageID, objects);
  }

  public static String getMessage(String messageID, Object[] objects) {
      return getMessage(Locale.getDefault(), messageID, objects);
  }

  public static String getMessage(String messageID) {
      return getMessage(messageID, null);
  }
  
  /**
   * Returns the release and revision information of this class.
   */
  public static Object idcVersionInfo(Object o){
    return "releaseInfo=dev,releaseRevision=$Rev: 120086 $";
  }
}
