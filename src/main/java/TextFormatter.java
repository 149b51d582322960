/*
 * Turns keys from one resource bundle, loaded once for the default locale when an instance is
 * built, into display strings. Every get method follows one pattern: it names a fixed key, reads
 * that bundle text and passes it through MessageFormat with an empty argument array.
 * localizeUCMMessage instead takes a whole message, splits it on "!" into segments, and turns each
 * one into literal text, a looked-up value or a pattern filled with arguments, joining the results
 * in order. The bundle field is the only shared state and is assigned only in the constructor.
 */
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class TextFormatter
{
  /**
   * Read by every method, so a key missing from the bundle surfaces as MissingResourceException
   * from getString unless the caller catches it.
   */
  private ResourceBundle l10n;

  public TextFormatter()
  {
    // The base name ucm_wptg.Localizer is resolved against the default locale at construction, so
    // a later change to the default locale does not change which texts the getters return. If no
    // bundle of that base name is found, getBundle throws MissingResourceException and no instance
    // is created.
    this.l10n = ResourceBundle.getBundle("ucm_wptg.Localizer", Locale.getDefault());
  }

  /**
   * All getters below share this shape. With an empty argument array MessageFormat still parses
   * the bundle text: two single quotes become one quote, a lone quote starts a quoted section
   * whose quotes are removed, and a placeholder such as {0} has no argument and is written back as
   * the literal text {0}.
   */
  public String getInvalidServerPort()
  {
    String key = "INVALID_SERVERPORT";
    Object[] args = new Object[0];
    // getString runs before format, so an absent key throws MissingResourceException and no
    // message is returned; these getters have no fallback text.
    String message = MessageFormat.format(this.l10n.getString(key), args);
    return message;
  }
  public String getServerPortChange() {
    String key = "SERVERPORT_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getInvalidIpChar() {
    String key = "IP_INVALID_CHAR";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getIPChange() {
    String key = "IPFILTER_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  public String getInvalidIp() {
    String key = "INVALID_IP";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  public String getIncorrectOrderorIP()
  {
    String key = "INCORRECT_ORDERORIP";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }



  public String getMailServerChange()
  {
    String key = "MAILSERVER_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getInvalidMailServer() {
    String key = "INVALID_MAILSERVER";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getSysAdminAddrChange() {
    String key = "SYSADMINADDR_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getInvalidSysAdminAddr() {
    String key = "INVALID_SYSADMINADDR";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  /**
   * The key read is INVALID_APPARG, which is not spelled like the method, so search the bundle by
   * the key string when editing this text.
   */
  public String getInvalidApplArg()
  {
    String key = "INVALID_APPARG";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getInvalidAppName() {
    String key = "INVALID_APPNAME";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getMultipleApp() {
    String key = "MULTIPLE_APP";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getIncorrectOrder() {
    String key = "INCORRECT_ORDER";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getIncorrectOrderorBoolean() {
    String key = "INCORRECT_ORDERORBOOLEAN";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  /**
   * Reads IMPROPER_BOOLEAN; the key does not follow the method name.
   */
  public String getInvalidBoolean() {
    String key = "IMPROPER_BOOLEAN";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getCopyAccessChange() {
    String key = "COPYACCESS_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getAuthorDeleteChange() {
    String key = "AUTHORDELETE_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getExclusiveCheckoutChange() {
    String key = "EXCLUSIVECHECKOUT_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getKnownAccountsChange() {
    String key = "KNOWNACCOUNTS_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getOverrideFormatChange() {
    String key = "OVERRIDEFORMAT_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getIncorrectOrderorAppName() {
    String key = "INCORRECT_ORDERORAPPNAME";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getInvalidGroupName() {
    String key = "INVALID_GROUPNAME";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  /**
   * This getter and the others through getAutoPrefix read keys ending in _VALUE, a suffix the
   * method names drop.
   */
  public String getUseAccounts() {
    String key = "USEACCOUNTS_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getMultiUpload() {
    String key = "MULTIUPLOAD_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getDownloadApplet() {
    String key = "DOWNLOADAPPLET_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getOverrideFormat() {
    String key = "OVERRIDEFORMAT_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getMajorRevSeq() {
    String key = "MAJORREVSEQUENCE_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getMinorRevSeq() {
    String key = "MINORREVSEQUENCE_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getAutoNumber() {
    String key = "AUTONUMBER_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getAutoPrefix() {
    String key = "AUTOPREFIX_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  /**
   * Reads PREFIX_LENGTH_EXCEEDED, a key whose name differs from the method's.
   */
  public String getInvalidAutoPrefix() {
    String key = "PREFIX_LENGTH_EXCEEDED";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getMinorNotNull() {
    String key = "MINOR_NOTNULL";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }



  /**
   * Static and independent of any instance or the bundle; the argument is ignored and the same
   * constant string is returned on every call.
   */
  public static Object idcVersionInfo(Object obj)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 122566 $";
  }

  public String getInstallComponentChange()
  {
    String key = "INSTALL_COMPONENT_CHANGE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getComponentStatus() {
    String key = "COMPONENT_STATUS";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getComponentStatusNow() {
    String key = "COMPONENT_STATUS_NOW";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getComponentStatusInvalidName() {
    String key = "COMPONENT_STATUS_INVALID_NAME";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getComponentStatusInvalidValue() {
    String key = "COMPONENT_STATUS_INVALID_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  public String getRMLevelInvalid() {
    String key = "RM_LEVEL_INVALID";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getRMConfigurationLevelInvalid() {
    String key = "RM_CONFIGURATION_LEVEL_INVALID";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getRMFeaturesInvalid() {
    String key = "RM_FEATURES_INVALID";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getRMActionsInvalid() {
    String key = "RM_ACTIONS_INVALID";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  public String getNoneAsValue() {
    String key = "NONE_AS_VALUE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getRMActions() {
    String key = "RM_ACTIONS";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }
  public String getRMFeatures() {
    String key = "RM_FEATURES";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  public String getRMUpdateRestart() {
    String key = "RM_UPDATE_RESTART";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  public String getCannotBeNone() {
    String key = "CANNOT_BE_NONE";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }

  /**
   * Reads OUTGOING_PROVIDER_ADDED, and getRegisterSource below reads PROVIDER_REGISTERED, so these
   * key names do not mirror the method names.
   */
  public String getAddOutgoingProvider()
  {
    String key = "OUTGOING_PROVIDER_ADDED";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getRegisterSource()
  {
    String key = "PROVIDER_REGISTERED";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getUnregisterSource()
  {
    String key = "UNREGISTER_SOURCE";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getIllegalParameterValue()
  {
    String key = "ILLEGAL_PARAMETER";
    Object[] args = new Object[0];
    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  /**
   * Reads UPDATE_COMPONENT_ILLEGAL_PARAMETER, a different key from the ILLEGAL_PARAMETER read by
   * getIllegalParameterValue, so the two methods can return different text.
   */
  public String getInvalidParameterValue()
  {
    String key = "UPDATE_COMPONENT_ILLEGAL_PARAMETER";
    Object[] args = new Object[0];
    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getInvalidConfigUcmLevelParameter() {
    String key = "INVALID_CONFIG_UCMLEVEL_PARAMETER";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getInvalidConfigLevelParameter() {
    String key = "INVALID_CONFIG_LEVEL_PARAMETER";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getInvalidFeaturesParameter() {
    String key = "INVALID_FEATURES_PARAMETER";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getInvalidActionsParameter() {
    String key = "INVALID_ACTIONS_PARAMETER";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getPrinoRenRegisterSourceUndefined() {
    String key = "URM_AGENT_REGISTER_SOURCE_UNDEFINED";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getRMFCDisabled() {
    String key = "RMFC_DISABLED";
    Object[] args = new Object[0];

    String message = MessageFormat.format(this.l10n.getString(key), args);

    return message;
  }

  public String getRIDCPortNotSet() {
    String key = "RIDC_PORT_NOT_SET";
    Object[] args = new Object[0];
    return MessageFormat.format(this.l10n.getString(key), args);
  }


  /**
   * Worked example: "A!$x!B,1,2" gives the tokens "A", "$x" and "B,1,2". The first appends the
   * bundle text for key A, the second appends the literal "x", and the third uses the bundle text
   * for key B as a pattern with the arguments "1" and "2", so {0} becomes 1 and {1} becomes 2. A
   * null msg makes StringTokenizer throw NullPointerException; an empty msg returns an empty
   * string.
   */
  public String localizeUCMMessage(String msg)
  {
    // StringTokenizer skips empty segments, so "A!!B" or a leading or trailing "!" yields the same
    // tokens as "A!B", and the separators themselves never reach the output.
    StringTokenizer tokenizer = new StringTokenizer(msg, "!");
    String localizedMsg = new String();

    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      // split drops trailing empty strings, so "KEY," gives one part and is looked up as the plain
      // key "KEY,", while "KEY,a" gives two parts and goes to the formatting branch.
      String[] parts = token.split(",");

      if (parts.length == 1)
      {
        // A token that starts with "$" and holds no comma is copied without the "$", so a lone "$"
        // adds nothing. A "$" token that contains a comma takes the formatting branch instead, and
        // its "$" stays part of the key.
        if (token.startsWith("$")) {
          localizedMsg = localizedMsg.concat(token.substring(1));
        }
        else if (!token.equals("$"))
        {
          try {
            localizedMsg = localizedMsg.concat(this.l10n.getString(token));
          }
          catch (Exception e) {
            // An unknown key is appended back with its "!" restored, so it stays visible in the
            // output instead of failing the whole message.
            localizedMsg = localizedMsg.concat("!" + token);
          }
        }
      }
      else
      {
        // Every part after the first becomes one String argument; for "B,1,2" the array is
        // {"1","2"}. Parts are not trimmed, so spaces after commas stay in the arguments.
        Object[] messageArguments = new Object[parts.length - 1];

        for (int i = 0; i < messageArguments.length; i++)
          messageArguments[i] = parts[(i + 1)];
        MessageFormat formatter = new MessageFormat("");
        // The locale is set before the pattern is applied, so locale-sensitive elements in the
        // pattern use the default locale at call time rather than at construction.
        formatter.setLocale(Locale.getDefault());
        try {
          formatter.applyPattern(this.l10n.getString(parts[0]));
        }
        catch (Exception e) {
          // When the pattern key is absent, the raw token is appended and the formatter keeps its
          // empty pattern, so the format call below adds nothing more.
          localizedMsg = localizedMsg.concat("!" + token);
        }

        // Runs whether or not the key was found. With a found pattern, placeholders beyond the
        // supplied arguments are written back as {n}.
        localizedMsg = localizedMsg.concat(formatter.format(messageArguments));
      }
    }
    return localizedMsg;
  }
}
