/*
 * Static helpers shared by the DIS dialog beans. They detect an expired page by a missing
 * disCallback parameter and copy localization parameters into the session data. They also build
 * the JavaScript strings that report renderComplete or deferRender to the client through
 * oracle.wcc.adf.dis._invokeDisCallback with an escaped callback name. Caller-supplied parameters
 * and URL default fields are filtered against a fixed list and a configured list. No state is held
 * beyond constants and the logger, so the methods can be called in any order.
 */
package oracle.wcc.adf.vc.dis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import oracle.wcc.adf.model.LocalizationPreferences;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccLogger;
import oracle.wcc.adf.vc.WccSessionData;
import oracle.wcc.adf.vc.resource.DisBundle;
import oracle.wcc.adf.vc.util.JsfUtils;
import oracle.wcc.adf.vc.util.MessageUtils;
import oracle.wcc.adf.vc.util.UrlUtils;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helper functions for working with the Desktop Integration Suite.
 */
public class DisHelper
{
  /**
   * Render status values.
   */

  public static enum RenderStatus
  {
     /**
      * generateOnloadCallback writes SUCCESS as renderStatus '0' and ERROR as '1'.
      */
     SUCCESS ,
     ERROR,
  };

  // DIS operation codes.
  public static final String OPERATION_RENDERCOMPLETE = "renderComplete";
  public static final String OPERATION_DEFERRENDER = "deferRender";
  public static final String OPERATION_VALIDATECOMPLETE = "validateComplete";
  public static final String OPERATION_CHECKCHANGECOMPLETE = "checkChangeComplete";
  public static final String OPERATION_VIEWRENDITION = "viewRendition";
  public static final String OPERATION_LAUNCHIPMVIEWER = "launchIpmViewer";
  public static final String OPERATION_DISMISSHOSTCONTROL = "dismissHostControl";


  /**
   * The entries are lowercase and are matched against trimmed, lowercased keys in
   * isAllowedAdditionalParameter, so the check ignores case and surrounding whitespace.
   */
  private static final List<String> PROTECTED_BINDER_KEYS = Arrays.asList(new String[] {
      "idcservice", "#wccinstance", "wccinstance", "duser", "remoteuser", "username",
      "userpassword", "password", "auth", "authorization", "idcauth" });

  // DIS operation codes.

  public static final String OPERATION_CHECKSELECTCOMPLETE = "checkSelectComplete";
  public static final String OPERATION_SELECTCOMPLETE = "selectComplete";
  public static final String OPERATION_APPROVECOMPLETE = "approveComplete";

  /**
   * Common Wcc logger.
   */
  private static final WccLogger s_Logger = WccLogger.getLogger();

  /**
   * Determines if the current page has expired. The page is considered expired
   * if the "disCallback" URL parameter is missing.
   * 
   * @return TRUE if the page has expired. 
   */
  public static final boolean isPageExpired()
  {
    // Detect the "disCallback" parameter to check if the page expired.
    boolean expired = false;
    // Only a null value counts as expired; an empty disCallback passes. Each expired check queues
    // the ERROR_MESSAGE_PAGE_EXPIRED message again.
    if (JsfUtils.resolveExpression("#{param.disCallback}") == null)
    {
      expired = true;
      MessageUtils.addWccErrorMessage(DisBundle.class, "ERROR_MESSAGE_PAGE_EXPIRED");
    }
    return expired;
  }

  /**
   * When the configuration does not enable blocking, every field is allowed. Otherwise a field is
   * rejected, with a warning, if it equals any configured blocked field ignoring case, e.g. abc
   * against a blocked ABC.
   */
  public static final boolean isUrlDefaultAllowed(String fieldName)
  {
    if (!WccContext.getWccConfiguration().isDisCheckinBlockSecurityUrlDefaults())
      return true;

    for (String blockedField : WccContext.getWccConfiguration().getDisCheckinBlockedUrlDefaultFields())
    {
      if (fieldName.equalsIgnoreCase(blockedField))
      {
        s_Logger.log(Level.WARNING, "Ignoring blocked DIS URL default field: ", fieldName);
        return false;
      }
    }

    return true;
  }

  /**
   * Processes the localization-related URL parameters. These are copied to the
   * WccSessionData.
   */
  public static final void processLocalizationPreferences()
  {
    LocalizationPreferences lp = UrlUtils.getLocalizationPreferencesFromRequest();
    // Without localization parameters the session preferences are left as they were.
    if (lp != null)
    {
      WccSessionData wccSessionData = (WccSessionData) JsfUtils.resolveExpression("#{wccSessionData}");
      wccSessionData.setLocalizationPreferences(lp);
    }
  }

  /**
   * Generates the renderComplete callback to the Desktop Integration Suite.
   * 
   * @param status of the render complete operation
   * @param minWidth is the required DIS controller's minimum width
   *            measured in pixels
   * @param minHeight is the required DIS controller's minimum height
   *            measured in pixels
   * @param disCallback is the name of the callback
   * @return OnLoad JavaScript that is used by the DIS page.
   */
  public static final String generateOnloadCallback(RenderStatus status, Integer minWidth,
     Integer minHeight, String disCallback)
  {
    // Build the JavaScript to invoke on the page load.

    StringBuilder sb = new StringBuilder();
    // For SUCCESS, 713, 500 and callback cb the result is var returnObj = new
    // Object();returnObj.operation = 'renderComplete';returnObj.renderStatus =
    // '0';returnObj.minWidth = 713;returnObj.minHeight =
    // 500;oracle.wcc.adf.dis._invokeDisCallback('cb', returnObj);
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = '");
    sb.append(DisHelper.OPERATION_RENDERCOMPLETE);
    sb.append("';");
    sb.append("returnObj.renderStatus = ");
    switch( status )
    {
       case SUCCESS :
          sb.append("'0';");
          break;

       case ERROR :
          sb.append("'1';");
          break;

       // Reached only by a RenderStatus constant that has no case above. A null status fails at
       // the switch itself with a NullPointerException, before reaching this branch.
       default :
          throw new IllegalArgumentException("Render status not supported: " + status);
    }
    // A null size is left out rather than written, which is how DisFolderInfoBean sends no
    // minHeight.
    if (minWidth != null)
    {
      sb.append("returnObj.minWidth = " + minWidth + ";");
    }
    if (minHeight != null)
    {
      sb.append("returnObj.minHeight = " + minHeight + ";");
    }
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(escapeDisCallback(disCallback));
    sb.append("', returnObj);");

    s_Logger.log(Level.FINEST, " ### onload script = ", sb.toString());

    return sb.toString();
  }

  /**
   * Generates the deferRender callback to the Desktop Integration Suite. 
   * @param minWidth is the required DIS controller's minimum width
   *            measured in pixels
   * @param minHeight is the required DIS controller's minimum height
   *            measured in pixels
   * @param disCallback is the name of the callback
   * @return OnLoad JavaScript that is used by the DIS page.
   */
  public static final String generateOnloadCallbackForDeferRender(Integer minWidth,
      Integer minHeight, String disCallback)
  {
    // Build the JavaScript to invoke on the page load.

    StringBuilder sb = new StringBuilder();
    // Same layout as the renderComplete script, but with operation deferRender and no renderStatus
    // field.
    sb.append("var returnObj = new Object();");
    sb.append("returnObj.operation = '");
    sb.append(DisHelper.OPERATION_DEFERRENDER);
    sb.append("';");
    if (minWidth != null)
    {
      sb.append("returnObj.minWidth = " + minWidth + ";");
    }
    if (minHeight != null)
    {
      sb.append("returnObj.minHeight = " + minHeight + ";");
    }
    sb.append("oracle.wcc.adf.dis._invokeDisCallback('");
    sb.append(escapeDisCallback(disCallback));
    sb.append("', returnObj);");

    s_Logger.log(Level.FINEST, " ### onload script = ", sb.toString());

    return sb.toString();
  }

  /**
   * Gets the hidden field list from the Desktop Integration Suite
   * "disHiddenFields" parameter.
   * 
   * @param disHiddenFields of the "disHiddenFields" parameter that is in string
   *            format.
   * @return List<String> of hidden field names, or null if the parameter is
   *         null or empty.
   */
  public static final List<String> getHiddenFields(String disHiddenFields)
  {
    List<String> hiddenFields = null;
    if ((disHiddenFields != null) && (disHiddenFields.length() > 0))
    {
      // Splits on commas without trimming, so "a, b" yields "a" and " b". String.split drops
      // trailing empty entries, and the list returned by Arrays.asList is fixed-size.
      String[] fs = disHiddenFields.split(",");
      hiddenFields = Arrays.asList(fs);
    }
    return hiddenFields;
  }

  /**
   * Escapes the callback name so that it can be placed within a JavaScript
   * string.
   * 
   * @param disCallback is the name of the callback.
   * @return the escaped callback that can be used within a JavaScript string.
   */
  public static final String escapeDisCallback(String disCallback)
  {
    // escapeJavaScript escapes quotes, backslashes and control characters, so the name can sit
    // between the single quotes of the _invokeDisCallback call.
    String s = StringEscapeUtils.escapeJavaScript(disCallback);
    return s;
  }

  /**
   * Remove protected keys from additional parameters.
   *
   * @param parameters input parameter values
   *
   * @return a sanitized parameter map, or {@code null} if the input is null
   */
  public static final HashMap<String, String> sanitizeAdditionalParameters(Map<String, String> parameters)
  {
    if (parameters ==  null)
      return null;

    // Kept entries retain their original key and value, since only the check uses the normalized
    // form; an empty input gives an empty map.
    HashMap<String, String> sanitizedParameters = new HashMap<String, String>();

    for (Map.Entry<String, String> parameter : parameters.entrySet())
    {
      String key = parameter.getKey();
      if (isAllowedAdditionalParameter(key))
        sanitizedParameters.put(key, parameter.getValue());
      else
        s_Logger.log(Level.WARNING, "Ignoring protected DIS parameter: ", key);
    }

    return sanitizedParameters;
  }

  public static final boolean isAllowedAdditionalParameter(String key)
  {
    if (key == null)
      return false;

    // Locale.ENGLISH keeps lowercasing independent of the server's default locale. For example, "
    // Password " normalizes to password and is rejected, and a key of only spaces becomes empty
    // and is rejected below.
    String normalizedKey = key.trim().toLowerCase(Locale.ENGLISH);
    if (normalizedKey.length() == 0)
      return false;

    // Keys starting with '#' or '@' are never allowed.
    if (normalizedKey.startsWith("#") || normalizedKey.startsWith("@"))
      return false;

    return !PROTECTED_BINDER_KEYS.contains(normalizedKey);
  }
}
