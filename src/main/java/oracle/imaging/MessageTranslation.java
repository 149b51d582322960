/*
 * Static helper that looks up a resource bundle key in a chosen locale and returns the text,
 * filling placeholders when values are supplied.
 */
package oracle.imaging;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * MessageTranslation.java This class is for translate an exception message
 */
public class MessageTranslation {

  /**
   * Private, so the class is used only through its static methods.
   */
  private MessageTranslation() {}

  /**
   * Looks up a message in a ResourceBundle and fills in its place holders.
   * 
   * @param resourceBundleName The resource bundle used to look up the exception
   * @param messageKey         The key in the resource bundle to find the exception
   * @param locale             The Locale to get a translated exception with
   * @param fillin             Values to be inserted into the exception if the exception has 
   *                           place holders.
   * @return the translated message
   */
  public static String getTranslatedMessage(String resourceBundleName,
                                     String messageKey,
                                     Locale locale,
                                     String ... fillin) {
    
    // A null locale falls back to the JVM default locale, which is then used for both the bundle
    // lookup and the message formatting.
    if (locale == null)
      locale = Locale.getDefault();

    // 1. Get a ResourceBundle from the specified resourceBundleName and locale.
    ResourceBundle rb = ResourceBundle.getBundle(resourceBundleName, locale);

    // 2. Format the message when fillin is not null and not empty
    if (fillin != null && fillin.length > 0) {
      // Placeholders follow MessageFormat syntax; for example, the pattern "Scale must be between
      // {0} and {1}" with fill-ins "20" and "200" yields "Scale must be between 20 and 200".
      MessageFormat messageForm = new MessageFormat(rb.getString(messageKey), locale);
      return messageForm.format(fillin);
    }
    // With no fill-ins the bundle text is returned without formatting, so braces and apostrophes
    // stay literal; a missing bundle or key raises MissingResourceException from ResourceBundle.
    return rb.getString(messageKey);
  }

  /**
   * Ignores its argument and returns a fixed release-info string.
   */
  static public Object idcVersionInfo(Object obj) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
