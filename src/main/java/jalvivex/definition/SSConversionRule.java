/*
 * Holds one conversion rule's settings, checks that the fields its type requires are present, and
 * turns the rule into an IDOC script call that performs the conversion. The seven-argument
 * constructor validates immediately. The no-argument constructor leaves validation to a later
 * explicit call of validate. getConversionCommand prefers an explicit command and otherwise builds
 * one from the type.
 */
package jalvivex.definition;

import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;

import jalvivex.SSCommon;

/**
 *
 * This class contains the definition of a conversion rule.
 *
 */
public class SSConversionRule 
{
  /**
   * Names of the XML attributes from which a conversion element's values are read into the fields
   * below.
   */
  static final String CONVERSION_ATTRIBUTE_NAME       = "name";
  static final String CONVERSION_ATTRIBUTE_TYPE       = "type";
  static final String CONVERSION_ATTRIBUTE_TEMPLATE   = "template";
  static final String CONVERSION_ATTRIBUTE_LAYOUT     = "layout";
  static final String CONVERSION_ATTRIBUTE_RULE       = "rule";
  static final String CONVERSION_ATTRIBUTE_COMMAND    = "command";
  static final String CONVERSION_ATTRIBUTE_KEY        = "key";

  /**
   * These are the only type values validate accepts; each one decides which extra field is
   * required and which IDOC call getConversionCommand generates.
   */
  static final String CONVERSION_RULE_TYPE_SIMPLE     = "simple";
  static final String CONVERSION_RULE_TYPE_FULL       = "full";
  static final String CONVERSION_RULE_TYPE_RULE       = "rule";
  static final String CONVERSION_RULE_TYPE_ENGINE     = "engine";
  static final String CONVERSION_RULE_TYPE_COMMAND    = "command";

    
  /**
   * The name of this rule.
   */
  public String m_name;

  /**
   * The type of this rule.
   */
  public String m_type;

  /**
   * For full rules, the name of the template for this rule.
   */
  public String m_template;

  /**
   * For full rules, the name of the layout file for this rule.  May be empty.
   */
  public String m_layout;

  /**
   * For a rule based on another one, this is the name of the other rule.
   */
  public String m_ruleName;

  /**
   * For a rule that is a function call, this is the function call.
   */
  public String m_command;

  /**
   * Optional key of this rule.
   */
  public String m_key;

  /**
   * Constructor
   */
  public SSConversionRule()
  {
  }

  /**
   * Constructs the conversion rule
   * 
   * @param name nonblank name of the rule
   * @param type nonblank type of the rule (simple,full,rule,engine,command)
   * @param template nonblank name of the template for full types
   * @param layout *optional name of the layout file for full types
   * @param ruleName nonblank name of the existing rule to use for rule types
   * @param command nonblank custom IDOC call for command types
   * @param key *optional key of the rule
   * @throws ServiceException if any required arguments are blank or the type is unknown
   */
  public SSConversionRule(String name, String type,
                          String template, String layout,
                          String ruleName, String command,
                          String key)
    throws ServiceException
  {
    m_name = name;
    m_type = type;
    m_template = template;
    m_layout = layout;
    m_ruleName = ruleName;
    m_command = command;
    m_key = key;

    // The name is always checked here, so a rule built this way never has an empty name; a failed
    // check throws out of the constructor, leaving no usable object.
    validate(true);
  }

  /**
   * Checks the fields required by m_type and throws ServiceException on the first problem found;
   * passing false skips only the name check, while the type and its required field are always
   * checked.
   */
  public void validate(boolean bCheckName) throws ServiceException
  {
    boolean bFail = false;

    if (bCheckName && ((m_name == null) || (m_name.length() == 0)))
    {
      String sErr = LocaleUtils.encodeMessage("csSSConversionRuleNameEmpty", null);
      throw new ServiceException(sErr);
    }

    // A null type is reported with the same message as an unrecognised one.
    if (m_type == null)
    {
      String sErr = LocaleUtils.encodeMessage("csSSConversionRuleUnknownType", null, m_name);
      throw new ServiceException(sErr);
    }

    if (m_type.equals(CONVERSION_RULE_TYPE_SIMPLE) ||
        m_type.equals(CONVERSION_RULE_TYPE_ENGINE))
    {
      // simple and engine conversions are fine -- nothing to check
    }
    else if (m_type.equals(CONVERSION_RULE_TYPE_FULL))
    {
      // full conversions must include a template parameter
      bFail |= (m_template == null) || (m_template.length() == 0);

      // fwiw, layout is optional
    }
    else if (m_type.equals(CONVERSION_RULE_TYPE_RULE))
    {
      // rule conversions must include a rule argument
      bFail |= (m_ruleName == null) || (m_ruleName.length() == 0);
    }
    else if (m_type.equals(CONVERSION_RULE_TYPE_COMMAND))
    {
      // command conversions must include a command argument
      bFail |= (m_command == null) || (m_command.length() == 0);
    }
    else
    {
      String sErr = LocaleUtils.encodeMessage("csSSConversionRuleUnknownType", null, m_name);
      throw new ServiceException(sErr);
    }

    // A known type whose required field is null or empty gets a different message from an unknown
    // type; for example, type full with an empty template fails here, while type xyz already
    // failed above.
    if (bFail)
    {
      String sErr = LocaleUtils.encodeMessage("csSSConversionRuleInvalid", null, m_name);
      throw new ServiceException(sErr);
    }
  }

  
  /**
   * Retrieves the Dynamic Conversion command.  Usually generated, but may be
   * specified explicitly.
   * 
   * @return an IDOC script expression that can retrieve the converted value
   * @throws ServiceException if the object type cannot be determined
   */
  public String getConversionCommand() throws ServiceException
  {
    // An explicit command overrides generation for every type, not just command rules; a null or
    // empty one falls through to the type-based cases below.
    String sConversionCommand = m_command;
    if (sConversionCommand == null || (sConversionCommand.length() == 0))
    {
      if (m_type.equals(CONVERSION_RULE_TYPE_SIMPLE))
      {
        sConversionCommand = "ssIncInlineDynamicConversion(SS_DATAFILE)";
      }
      else if (m_type.equals(CONVERSION_RULE_TYPE_FULL))
      {
        // A null layout becomes an empty string, so both template and layout always pass through
        // SSCommon.toIdocLiteral and are quoted inside the ssIncDynamicConversion call, even when
        // no layout was given.
        String sLayout = (m_layout != null) ? m_layout : "";
        String sTemplate = SSCommon.toIdocLiteral(m_template);
        sLayout = SSCommon.toIdocLiteral(sLayout);
        sConversionCommand = "ssIncDynamicConversion(SS_DATAFILE, '" + sTemplate + "', '" + sLayout + "')";        
      }
      else if (m_type.equals(CONVERSION_RULE_TYPE_RULE))
      {
        String sRuleName = SSCommon.toIdocLiteral(m_ruleName);
        sConversionCommand = "ssIncDynamicConversionByRule(SS_DATAFILE, '" + sRuleName + "')";
      }
      else if (m_type.equals(CONVERSION_RULE_TYPE_ENGINE))
      {
        sConversionCommand = "ssIncDynamicConversionByRulesEngine(SS_DATAFILE)";
      }
      else if (m_type.equals(CONVERSION_RULE_TYPE_COMMAND))
      {
        // use the custom command that the user has explicitly specified
        sConversionCommand = m_command;
      }
      else
      {
        // Reached only for a type outside the five constants, which validate would also reject;
        // the message carries both the rule name and the type.
        String sErr = LocaleUtils.encodeMessage("csSSUnknownConversionType", null, m_name, m_type);
        throw new ServiceException(sErr);
      }
    }

    return sConversionCommand;
  }
};
