/*
 * Reads and rewrites the field settings of a document profile rule held in a DataBinder, and
 * builds the binder entries for profile groups and activation conditions. Every field named by the
 * rule gets a row in the RuleFields result set, whose type column records exclusion, hiding,
 * info-only or requirement. Per-field settings such as format, default, derived value, caption,
 * description and option list are stored as locals and result sets keyed "<field>.<postfix>". Each
 * get method walks RuleFields and reads those keys back into a small result set. The clear methods
 * drop a setting for every field at once, so callers clear a setting first and then add it again
 * for each field.
 */
package commonutils.simpleprofiles;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DocProfileManager;
import zendatra.shared.DocProfileData;
import zendatra.shared.DocProfileScriptUtils;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SPRuleUtils
{
  /**
   * Name of the result set that lists every field the rule touches; getOrAddFields creates it on
   * demand with m_fieldColumns.
   */
  public static String m_fieldsTableName = "RuleFields";
  /**
   * Column order of RuleFields rows: field name, field type ("edit", "excluded", "hidden",
   * "infoOnly" or "required"), and position, which addOrUpdateField always sets to "top".
   */
  public static String[] m_fieldColumns = { "dpRuleFieldName", "dpRuleFieldType", "dpRuleFieldPosition" };
  /**
   * Single-column layout returned by getConfigurationFields and the wrappers built on it.
   */
  public static String[] m_configurationFieldColumns = { "dField" };
  public static String[] m_requiredFieldColumns = { "dField", "dRequiredMessage" };
  public static String[] m_formatFieldColumns = { "dField", "dFormat", "dIsShowOnCheckin" };
  public static String[] m_defaultFieldColumns = { "dField", "dDefault", "dIsCustom" };
  public static String[] m_derivedFieldColumns = { "dField", "dDerived", "dIsCustom" };
  public static String[] m_labelFieldColumns = { "dField", "dLabel" };
  public static String[] m_descriptionFieldColumns = { "dField", "dDescription", "dLongDescription" };
  public static String[] m_restrictedFieldColumns = { "dField", "dOptions" };
  /**
   * Layout of the one-row clause sets written for non-custom defaults and derived values:
   * condition name, clause text (left empty) and the value itself.
   */
  public static String[] m_ruleClauseColumns = { "dpRuleConditionName", "dpRuleClauses", "dpRuleValue" };

  /**
   * Looks up the named rule in the given storage through DocProfileManager. A missing rule throws
   * "csSPRuleNotExists" when isMustExist is true and otherwise yields null. With isClone the
   * binder is copied through SPUtils.cloneBinder, so that later edits go to the copy instead of
   * the binder that the rule data returned.
   */
  public static DataBinder getRuleInfo(String storageName, String ruleName, boolean isMustExist, boolean isClone, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    DataBinder ruleBinder = null;

    DocProfileData ruleData = DocProfileManager.getRule(storageName, ruleName, cxt);
    if ((ruleData == null) && (isMustExist))
    {
      SPUtils.throwException("csSPRuleNotExists", cxt, ruleName);
    }
    else if (ruleData != null)
    {
      ruleBinder = ruleData.getData();

      if (isClone)
      {
        ruleBinder = SPUtils.cloneBinder(ruleBinder);
      }
    }

    return ruleBinder;
  }

  /**
   * Returns the binder's RuleFields set. If the set is absent, it creates an empty one and
   * attaches it to the binder, so later calls see the same object and rows added here persist in
   * the binder.
   */
  public static DataResultSet getOrAddFields(DataBinder binder)
  {
    DataResultSet drset = (DataResultSet)binder.getResultSet(m_fieldsTableName);
    if (drset == null)
    {
      drset = new DataResultSet(m_fieldColumns);
      binder.addResultSet(m_fieldsTableName, drset);
    }

    return drset;
  }

  /**
   * Adds fieldName to RuleFields with the given type and position "top" if it is not listed. For a
   * listed field, any type but "edit" overwrites the stored type. Because "edit" never overwrites,
   * adding a label or format to a field already marked "hidden" keeps it hidden, while
   * addRequiredField on that field changes it to "required".
   */
  public static void addOrUpdateField(DataBinder binder, String fieldName, String fieldType)
    throws DataException
  {
    DataResultSet fieldSet = getOrAddFields(binder);

    int nameIndex = ResultSetUtils.getIndexMustExist(fieldSet, "dpRuleFieldName");
    int typeIndex = ResultSetUtils.getIndexMustExist(fieldSet, "dpRuleFieldType");

    if (fieldSet.findRow(nameIndex, fieldName) == null)
    {
      Properties props = new Properties();
      props.put("dpRuleFieldName", fieldName);
      props.put("dpRuleFieldType", fieldType);
      props.put("dpRuleFieldPosition", "top");

      SPUtils.addResultSetRow(fieldSet, props);
    }
    else if (!fieldType.equals("edit"))
    {
      // The update goes through setCurrentValue, so it writes to the current row of the set after
      // findRow has matched fieldName.
      fieldSet.setCurrentValue(typeIndex, fieldType);
    }
  }

  public static DataResultSet getExcludedFields(DataBinder binder)
  {
    return getConfigurationFields(binder, "excluded");
  }

  public static DataResultSet getHiddenFields(DataBinder binder)
  {
    return getConfigurationFields(binder, "hidden");
  }

  public static DataResultSet getInfoOnlyFields(DataBinder binder)
  {
    return getConfigurationFields(binder, "infoOnly");
  }

  /**
   * Builds (field, message) rows for every field typed "required". A required field whose
   * "<field>.dprFieldRequiredMsg" local is missing is left out of the result.
   */
  public static DataResultSet getRequiredFields(DataBinder binder)
  {
    DataResultSet fieldSet = getConfigurationFields(binder, "required");

    DataResultSet requiredSet = new DataResultSet(m_requiredFieldColumns);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dField");

      String requiredMessage = getPostfixValue(binder, field, "dprFieldRequiredMsg");
      if (!SPUtils.isValueMissing(requiredMessage))
      {
        Vector row = new Vector();
        row.addElement(field);
        row.addElement(requiredMessage);
        requiredSet.addRow(row);
      }

      fieldSet.next();
    }

    return requiredSet;
  }

  /**
   * Collects the names of RuleFields rows whose type equals fieldType, ignoring case. A rule with
   * no fields yields an empty set, and RuleFields is created on the binder as a side effect.
   */
  public static DataResultSet getConfigurationFields(DataBinder binder, String fieldType)
  {
    DataResultSet configSet = new DataResultSet(m_configurationFieldColumns);

    ResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
      String type = ResultSetUtils.getValue(fieldSet, "dpRuleFieldType");

      if (type.equalsIgnoreCase(fieldType))
      {
        Vector row = new Vector();
        row.addElement(field);
        configSet.addRow(row);
      }

      fieldSet.next();
    }

    return configSet;
  }

  /**
   * Resets every listed field to type "edit" and removes every required message. Fields stay in
   * RuleFields, so only their type-based settings are undone.
   */
  public static void clearConfigurationFields(DataBinder binder)
    throws DataException
  {
    DataResultSet drset = getOrAddFields(binder);
    int typeIndex = ResultSetUtils.getIndexMustExist(drset, "dpRuleFieldType");

    drset.first();
    while (drset.isRowPresent())
    {
      drset.setCurrentValue(typeIndex, "edit");
      drset.next();
    }

    clearPostfixValues(binder, "dprFieldRequiredMsg");
  }

  public static void addExcludedField(DataBinder binder, String field)
    throws DataException
  {
    addOrUpdateField(binder, field, "excluded");
  }

  public static void addHiddenField(DataBinder binder, String field)
    throws DataException
  {
    addOrUpdateField(binder, field, "hidden");
  }

  public static void addInfoOnlyField(DataBinder binder, String field)
    throws DataException
  {
    addOrUpdateField(binder, field, "infoOnly");
  }

  /**
   * Marks the field required and stores its message under "<field>.dprFieldRequiredMsg", which
   * getRequiredFields needs to return the field at all.
   */
  public static void addRequiredField(DataBinder binder, String field, String requiredMessage)
    throws DataException
  {
    addOrUpdateField(binder, field, "required");
    addPostfixValue(binder, field, "dprFieldRequiredMsg", requiredMessage);
  }

  /**
   * Returns one row per field whose "<field>.dprFieldUseFormat" is true, with the stored format
   * and the show-on-checkin flag rendered as "1" or "0".
   */
  public static DataResultSet getFieldFormats(DataBinder binder)
    throws DataException
  {
    DataResultSet formatSet = new DataResultSet(m_formatFieldColumns);

    ResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");

      boolean isFormatField = getBooleanPostfixValue(binder, field, "dprFieldUseFormat");
      if (isFormatField)
      {
        String format = getPostfixValue(binder, field, "dprFieldFormat");
        boolean isShowOnCheckin = getBooleanPostfixValue(binder, field, "dprFieldFormatIsShowOnCheckIn");

        String isShowOnCheckinStr = isShowOnCheckin ? "1" : "0";

        Vector row = new Vector();
        row.addElement(field);
        row.addElement(format);
        row.addElement(isShowOnCheckinStr);

        formatSet.addRow(row);
      }

      fieldSet.next();
    }

    return formatSet;
  }

  public static void clearFieldFormats(DataBinder binder)
  {
    clearPostfixValues(binder, "dprFieldUseFormat");
    clearPostfixValues(binder, "dprFieldFormat");
    clearPostfixValues(binder, "dprFieldFormatIsShowOnCheckIn");
  }

  /**
   * Registers the field as "edit" and sets the format keys. The boolean overload writes "1" only
   * for true and writes nothing for false, so an earlier "1" survives unless clearFieldFormats ran
   * first.
   */
  public static void addFieldFormat(DataBinder binder, String fieldName, String formatValue, boolean isShowOnCheckin)
    throws DataException
  {
    addOrUpdateField(binder, fieldName, "edit");

    addPostfixValue(binder, fieldName, "dprFieldUseFormat", "1");
    addPostfixValue(binder, fieldName, "dprFieldFormat", formatValue);
    addPostfixValue(binder, fieldName, "dprFieldFormatIsShowOnCheckIn", isShowOnCheckin);

    // The regular expression derived from the format by SPFormatUtils is stored beside it under
    // "<field>.dprFieldFormatRegEx".
    String regEx = SPFormatUtils.getRegularExpression(formatValue);
    addPostfixValue(binder, fieldName, "dprFieldFormatRegEx", regEx);
  }

  /**
   * Returns one row per field with "<field>.dprFieldHasDefault" true. A custom default gives its
   * script and "1". Otherwise the value comes from the first row of "<field>.DefaultRuleClauses"
   * with an empty custom flag, and the field is skipped when that set is absent or has no current
   * row.
   */
  public static DataResultSet getFieldDefaults(DataBinder binder)
  {
    DataResultSet defaultSet = new DataResultSet(m_defaultFieldColumns);

    ResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
      boolean isDefaultField = getBooleanPostfixValue(binder, field, "dprFieldHasDefault");

      if (isDefaultField)
      {
        Vector row = new Vector();
        row.addElement(field);

        String defaultValue = "";
        String isCustomStr = "";

        boolean isCustom = getBooleanPostfixValue(binder, field, "dprDefaultIsCustom");
        if (isCustom)
        {
          defaultValue = getPostfixValue(binder, field, "dprDefaultCustomScript");
          isCustomStr = "1";

          row.addElement(defaultValue);
          row.addElement(isCustomStr);

          defaultSet.addRow(row);
        }
        else
        {
          // Only the dpRuleValue of the first clause row is reported; any further clause rows are
          // ignored here.
          DataResultSet conditionSet = getPostfixSet(binder, field, "DefaultRuleClauses");
          if ((conditionSet != null) && (conditionSet.isRowPresent()))
          {
            conditionSet.first();

            defaultValue = ResultSetUtils.getValue(conditionSet, "dpRuleValue");
            if (defaultValue != null)
            {
              row.addElement(defaultValue);
              row.addElement(isCustomStr);

              defaultSet.addRow(row);
            }
          }
        }
      }

      fieldSet.next();
    }

    return defaultSet;
  }

  public static void clearFieldDefaults(DataBinder binder)
  {
    clearPostfixValues(binder, "dprFieldHasDefault");
    clearPostfixValues(binder, "dprDefaultIsCustom");
    clearPostfixValues(binder, "dprDefaultCustomScript");
    clearPostfixValues(binder, "dprFieldDefaultScriptSummary");
    clearPostfixSets(binder, "DefaultRuleClauses");
  }

  /**
   * Stores a default for the field in one of two forms. The custom form keeps the script text and
   * uses it as its own summary. The plain form writes a one-row clause set plus a summary script;
   * for a value abc the summary is <$dprDefaultValue = "abc"$>.
   */
  public static void addFieldDefault(DataBinder binder, String field, String defaultValue, boolean isCustom)
    throws DataException
  {
    addOrUpdateField(binder, field, "edit");

    addPostfixValue(binder, field, "dprFieldHasDefault", "1");

    if (isCustom)
    {
      addPostfixValue(binder, field, "dprDefaultIsCustom", "1");
      addPostfixValue(binder, field, "dprDefaultCustomScript", defaultValue);
      addPostfixValue(binder, field, "dprFieldDefaultScriptSummary", defaultValue);
    }
    else
    {
      DataResultSet drset = new DataResultSet(m_ruleClauseColumns);

      Vector row = new Vector();
      // The values follow m_ruleClauseColumns by position: condition name "RuleCondition", empty
      // clause text, then the value.
      row.addElement("RuleCondition");
      row.addElement("");
      row.addElement(defaultValue);

      drset.addRow(row);

      addPostfixSet(binder, field, "DefaultRuleClauses", drset);

      String scriptSummary = "<$dprDefaultValue = \"" + defaultValue + "\"$>";
     
      addPostfixValue(binder, field, "dprFieldDefaultScriptSummary", scriptSummary);
    }
  }

  /**
   * Mirror of getFieldDefaults for derived values, keyed by "dprFieldIsDerived",
   * "dprDerivedIsCustom", "dprDerivedCustomScript" and "<field>.DerivedRuleClauses". Only the
   * first clause row's value is read.
   */
  public static DataResultSet getFieldDerived(DataBinder binder)
  {
    DataResultSet defaultSet = new DataResultSet(m_derivedFieldColumns);

    ResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
      boolean isDerivedField = getBooleanPostfixValue(binder, field, "dprFieldIsDerived");

      if (isDerivedField)
      {
        Vector row = new Vector();
        row.addElement(field);

        String derivedValue = "";
        String isCustomStr = "";

        boolean isCustom = getBooleanPostfixValue(binder, field, "dprDerivedIsCustom");
        if (isCustom)
        {
          derivedValue = getPostfixValue(binder, field, "dprDerivedCustomScript");
          isCustomStr = "1";

          row.addElement(derivedValue);
          row.addElement(isCustomStr);

          defaultSet.addRow(row);
        }
        else
        {
          DataResultSet conditionSet = getPostfixSet(binder, field, "DerivedRuleClauses");
          if ((conditionSet != null) && (conditionSet.isRowPresent()))
          {
            conditionSet.first();

            derivedValue = ResultSetUtils.getValue(conditionSet, "dpRuleValue");
            if (derivedValue != null)
            {
              row.addElement(derivedValue);
              row.addElement(isCustomStr);

              defaultSet.addRow(row);
            }
          }
        }
      }

      fieldSet.next();
    }

    return defaultSet;
  }

  public static void clearFieldDerived(DataBinder binder)
  {
    clearPostfixValues(binder, "dprFieldIsDerived");
    clearPostfixValues(binder, "dprDerivedIsCustom");
    clearPostfixValues(binder, "dprDerivedCustomScript");
    clearPostfixValues(binder, "dprFieldDerivedScriptSummary");
    clearPostfixSets(binder, "DerivedRuleClauses");
  }

  /**
   * Stores a derived value the same way addFieldDefault stores a default: custom script text, or a
   * one-row "<field>.DerivedRuleClauses" set plus a summary script under
   * "dprFieldDerivedScriptSummary".
   */
  public static void addFieldDerived(DataBinder binder, String fieldName, String derivedValue, boolean isCustom)
    throws DataException
  {
    addOrUpdateField(binder, fieldName, "edit");

    addPostfixValue(binder, fieldName, "dprFieldIsDerived", "1");

    if (isCustom)
    {
      addPostfixValue(binder, fieldName, "dprDerivedIsCustom", "1");

      addPostfixValue(binder, fieldName, "dprDerivedCustomScript", derivedValue);
      addPostfixValue(binder, fieldName, "dprFieldDerivedScriptSummary", derivedValue);
    }
    else
    {
      DataResultSet drset = new DataResultSet(m_ruleClauseColumns);

      Vector row = new Vector();
      row.addElement("RuleCondition");
      row.addElement("");
      row.addElement(derivedValue);

      drset.addRow(row);

      addPostfixSet(binder, fieldName, "DerivedRuleClauses", drset);

      String scriptSummary = "<$dprDerivedValue = \"" + derivedValue + "\"$>";
     
      addPostfixValue(binder, fieldName, "dprFieldDerivedScriptSummary", scriptSummary);
    }
  }

  /**
   * Returns (field, caption) rows for fields flagged "dprFieldUseCustomCaption". A flagged field
   * whose caption is missing is left out.
   */
  public static DataResultSet getFieldLabels(DataBinder binder)
  {
    DataResultSet labelSet = new DataResultSet(m_labelFieldColumns);

    DataResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
      boolean isLabelField = getBooleanPostfixValue(binder, field, "dprFieldUseCustomCaption");

      if (isLabelField)
      {
        String label = getPostfixValue(binder, field, "dprFieldCaption");

        if (!SPUtils.isValueMissing(label))
        {
          Vector row = new Vector();
          row.addElement(field);
          row.addElement(label);

          labelSet.addRow(row);
        }
      }

      fieldSet.next();
    }

    return labelSet;
  }

  public static void clearFieldLabels(DataBinder binder)
  {
    clearPostfixValues(binder, "dprFieldUseCustomCaption");
    clearPostfixValues(binder, "dprFieldCaption");
  }

  public static void addFieldLabel(DataBinder binder, String fieldName, String label)
    throws DataException
  {
    addOrUpdateField(binder, fieldName, "edit");

    addPostfixValue(binder, fieldName, "dprFieldUseCustomCaption", "1");
    addPostfixValue(binder, fieldName, "dprFieldCaption", label);
  }

  /**
   * Returns (field, description, long description) for fields flagged "dprFieldUseDescription"
   * that have a description. A missing long description falls back to the short one, as it does
   * when written.
   */
  public static DataResultSet getFieldDescriptions(DataBinder binder)
  {
    DataResultSet descriptionSet = new DataResultSet(m_descriptionFieldColumns);

    DataResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String field = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
      boolean isDescriptionField = getBooleanPostfixValue(binder, field, "dprFieldUseDescription");

      if (isDescriptionField)
      {
        String description = getPostfixValue(binder, field, "dprFieldDescription");
        if (!SPUtils.isValueMissing(description))
        {
          String longDescription = getPostfixValue(binder, field, "dprFieldLongDescription");
          if (SPUtils.isValueMissing(longDescription))
          {
            longDescription = description;
          }

          Vector row = new Vector();
          row.addElement(field);
          row.addElement(description);
          row.addElement(longDescription);

          descriptionSet.addRow(row);
        }
      }

      fieldSet.next();
    }

    return descriptionSet;
  }

  public static void clearFieldDescriptions(DataBinder binder)
  {
    clearPostfixValues(binder, "dprFieldUseDescription");
    clearPostfixValues(binder, "dprFieldDescription");
    clearPostfixValues(binder, "dprFieldLongDescription");
  }

  /**
   * The long description defaults to the short one before storing. Every stored entry therefore
   * has both keys set whenever a description was given.
   */
  public static void addFieldDescription(DataBinder binder, String fieldName, String description, String longDescription)
    throws DataException
  {
    if (SPUtils.isValueMissing(longDescription))
    {
      longDescription = description;
    }

    addOrUpdateField(binder, fieldName, "edit");

    addPostfixValue(binder, fieldName, "dprFieldUseDescription", "1");
    addPostfixValue(binder, fieldName, "dprFieldDescription", description);
    addPostfixValue(binder, fieldName, "dprFieldLongDescription", longDescription);
  }

  /**
   * Returns (field, options) rows for fields flagged "dprFieldIsRestricted". The options are the
   * dpRuleListValue of each "<field>.RestrictedList" row, joined with ",". A flagged field without
   * that set still gets a row with an empty option string.
   */
  public static DataResultSet getFieldRestrictedOptions(DataBinder binder)
  {
    DataResultSet restrictedSet = new DataResultSet(m_restrictedFieldColumns);

    DataResultSet fieldSet = getOrAddFields(binder);

    fieldSet.first();
    while (fieldSet.isRowPresent())
    {
      String fieldName = ResultSetUtils.getValue(fieldSet, "dpRuleFieldName");
      boolean isRestrictedField = getBooleanPostfixValue(binder, fieldName, "dprFieldIsRestricted");

      if (isRestrictedField)
      {
        String options = "";

        DataResultSet optionSet = getPostfixSet(binder, fieldName, "RestrictedList");
        if (optionSet != null)
        {
          optionSet.first();
          while (optionSet.isRowPresent())
          {
            String curOption = ResultSetUtils.getValue(optionSet, "dpRuleListValue");
            options = SPUtils.addValueToString(options, curOption, ",");

            optionSet.next();
          }
        }

        Vector row = new Vector();
        row.addElement(fieldName);
        row.addElement(options);

        restrictedSet.addRow(row);
      }

      fieldSet.next();
    }

    return restrictedSet;
  }

  public static void clearFieldRestrictedOptions(DataBinder binder)
  {
    clearPostfixValues(binder, "dprFieldIsRestricted");
    clearPostfixValues(binder, "dprFieldListType");
    clearPostfixSets(binder, "RestrictedList");
  }

  /**
   * Splits the comma-separated options through StringUtils.parseArrayEx into one
   * "<field>.RestrictedList" row each, and stores a newline-joined summary. The list type is
   * always "strict". For example, "A,B,C" becomes three rows, the summary "A\nB\nC", and reads
   * back through getFieldRestrictedOptions as "A,B,C".
   */
  public static void addFieldRestrictedOptions(DataBinder binder, String fieldName, String options)
    throws DataException
  {
    addOrUpdateField(binder, fieldName, "edit");

    addPostfixValue(binder, fieldName, "dprFieldIsRestricted", "1");
    addPostfixValue(binder, fieldName, "dprFieldListType", "strict");

    DataResultSet optionSet = new DataResultSet(new String[] { "dpRuleListValue" });
    String optionSummary = "";

    Vector optionList = StringUtils.parseArrayEx(options, ',', '^', true);
    int numOptions = optionList.size();
    for (int i = 0; i < numOptions; ++i)
    {
      String option = (String)optionList.elementAt(i);

      Vector row = new Vector();
      row.addElement(option);

      optionSet.addRow(row);

      optionSummary = SPUtils.addValueToString(optionSummary, option, "\n");
    }

    addPostfixSet(binder, fieldName, "RestrictedList", optionSet);
    addPostfixValue(binder, fieldName, "dprFieldRestrictedListSummary", optionSummary);
  }

  /**
   * Fills outputBinder with the locals of a group rule. The rule name is
   * "<profile>_<group>_FieldGroup", for example "Invoice_Billing_FieldGroup", and it comes with
   * the generated description and the group and header flags. Every field named in groupProps'
   * "dpRuleGroupFields" is then listed as "edit".
   */
  public static void updateProfileGroup(String profileName, String groupName, Properties groupProps, DataBinder outputBinder)
    throws DataException
  {
    String ruleName = getGroupRuleName(profileName, groupName);

    outputBinder.putLocal("dpRuleName", ruleName);

    String ruleDescription = getRuleDescription(profileName);
    outputBinder.putLocal("dpRuleDescription", ruleDescription);

    outputBinder.putLocal("dpRuleIsGroup", "1");
    outputBinder.putLocal("dpRuleHasHeader", "1");

    String isCanHideStr = groupProps.getProperty("dpIsGroupCanHide");
    boolean isCanHide = StringUtils.convertToBool(isCanHideStr, false);
    // The default-hide setting is kept only when the group can hide. Note that it is removed from
    // the caller's groupProps itself, not from a copy.
    if (!isCanHide)
    {
      groupProps.remove("dpIsGroupDefaultHide");
    }

    // Every group property is copied into the local data, overwriting locals of the same name set
    // above.
    DataBinder.mergeHashTables(outputBinder.m_localData, groupProps);

    // The merge also copied the field list into a local. Removing it leaves the fields recorded
    // only as RuleFields rows; the list is still read from groupProps below.
    outputBinder.removeLocal("dpRuleGroupFields");

    String groupFields = groupProps.getProperty("dpRuleGroupFields");
    Vector fieldList = StringUtils.parseArrayEx(groupFields, ',', '^', true);
    int numFields = fieldList.size();
    for (int i = 0; i < numFields; ++i)
    {
      String fieldName = (String)fieldList.elementAt(i);
      // Adding as "edit" keeps any type a field already has in outputBinder.
      addOrUpdateField(outputBinder, fieldName, "edit");
    }
  }

  /**
   * Returns the dName of every row of the shared "SPProfileGroupMetaDefinition" table, in table
   * order. The array is sized from getNumRows, so it holds exactly one entry per row.
   */
  public static String[] getGroupColumns()
  {
    DataResultSet metaFieldSet = SharedObjects.getTable("SPProfileGroupMetaDefinition");
    int numColumns = metaFieldSet.getNumRows();

    String[] groupColumns = new String[numColumns];
    int columnCounter = 0;

    metaFieldSet.first();
    while (metaFieldSet.isRowPresent())
    {
      String fieldName = ResultSetUtils.getValue(metaFieldSet, "dName");
      groupColumns[columnCounter] = fieldName;

      ++columnCounter;
      metaFieldSet.next();
    }

    return groupColumns;
  }

  /**
   * Removes the activation-condition locals and the "ActivationRuleClauses" set so that a rule can
   * be rebuilt from scratch by updateActivationConditions.
   */
  public static void clearActivationConditions(DataBinder binder)
  {
    binder.removeLocal("dpRuleHasActivationCondition");
    binder.removeLocal("dprActivationIsCustom");
    binder.removeLocal("dprActivationCustomScript");
    binder.removeLocal("dprActivationConditionSummary");
    binder.removeLocal("dpConditionExtraCustomScript");
    binder.removeLocal("dprActivationExtraCustomScript");
    binder.removeResultSet("ActivationRuleClauses");
  }

  /**
   * Turns the checkbox locals of inputBinder into activation-condition entries in a new binder;
   * inputBinder is only read. For each row of the shared "SPActivationConditions" table, a true
   * "dpCondition<acName>" local adds the name to the event, action or flag list chosen by acType.
   * For an event or action it also adds a script term.
   */
  public static DataBinder updateActivationConditions(DataBinder inputBinder)
  {
    DataBinder outputBinder = new DataBinder();

    boolean isHasConditionFlags = false;

    String eventStr = "";
    String actionStr = "";
    String flagStr = "";

    String eventScript = "";
    String actionScript = "";
    String flagScript = "";

    DataResultSet metaSet = SharedObjects.getTable("SPActivationConditions");

    metaSet.first();
    while (metaSet.isRowPresent())
    {
      String name = ResultSetUtils.getValue(metaSet, "acName");
      String type = ResultSetUtils.getValue(metaSet, "acType");

      String key = "dpCondition" + name;
      String valueStr = inputBinder.getLocal(key);

      boolean value = StringUtils.convertToBool(valueStr, false);

      // A false or missing checkbox contributes nothing; convertToBool falls back to false.
      if (value)
      {
        isHasConditionFlags = true;

        if (type.equals("dpEvent"))
        {
          eventStr = SPUtils.addValueToString(eventStr, name, ",");

          String curScript = "(dpEvent like \"" + name + "\")";
          eventScript = SPUtils.addValueToString(eventScript, curScript, " or ");
        }
        else if (type.equals("dpAction"))
        {
          actionStr = SPUtils.addValueToString(actionStr, name, ",");

          String curScript = "(dpAction like \"" + name + "\")";
          actionScript = SPUtils.addValueToString(actionScript, curScript, " or ");
        }
        else if (type.equals("dpFlag"))
        {
          flagStr = SPUtils.addValueToString(flagStr, name, ",");

          // Only the two IsWorkflow flag names produce script. Any other selected flag is recorded
          // in flagStr but adds no term to flagScript.
          if (name.equals("IsWorkflow:1"))
          {
            flagScript = SPUtils.addValueToString(flagScript, "IsWorkflow", " or ");
          }
          else if (name.equals("IsWorkflow:0"))
          {
            flagScript = SPUtils.addValueToString(flagScript, "not IsWorkflow", " or ");
          }
        }
      }

      metaSet.next();
    }

    String conditionScript = "";
    if (isHasConditionFlags)
    {
      // One clause row records the raw comma-joined lists. Its values are positional against
      // DocProfileScriptUtils.DP_RULE_ACTIVATION_COLUMNS: condition name, empty clause text,
      // events, actions, flags.
      String[] activationColumns = DocProfileScriptUtils.DP_RULE_ACTIVATION_COLUMNS;
      DataResultSet conditionSet = new DataResultSet(activationColumns);

      outputBinder.addResultSet("ActivationRuleClauses", conditionSet);

      Vector row = new Vector();
      row.addElement("RuleCondition");
      row.addElement("");
      row.addElement(eventStr);
      row.addElement(actionStr);
      row.addElement(flagStr);

      conditionSet.addRow(row);

      // Each non-empty group is wrapped in parentheses and joined to the others with a newline and
      // "and". Checking Checkin and IsWorkflow:1 gives "( (dpEvent like "Checkin") )", then "and (
      // IsWorkflow )" on the next line.
      if (!SPUtils.isValueMissing(eventScript))
      {
        eventScript = "( " + eventScript + " )";
        conditionScript = SPUtils.addValueToString(conditionScript, eventScript, "\nand ");
      }

      if (!SPUtils.isValueMissing(actionScript))
      {
        actionScript = "( " + actionScript + " )";
        conditionScript = SPUtils.addValueToString(conditionScript, actionScript, "\nand ");
      }

      if (!SPUtils.isValueMissing(flagScript))
      {
        flagScript = "( " + flagScript + " )";
        conditionScript = SPUtils.addValueToString(conditionScript, flagScript, "\nand ");
      }
    }

    String summaryScript = conditionScript;

    boolean isCustomScript = false;
    // Extra script typed by the user is ANDed after the generated condition in parentheses, or
    // used alone when no checkbox was set. That combined script then replaces the generated one as
    // the summary.
    String extraCustomScript = inputBinder.getLocal("dpConditionExtraCustomScript");
    if (!SPUtils.isValueMissing(extraCustomScript))
    {
      isCustomScript = true;
      outputBinder.putLocal("dprActivationIsCustom", "1");
      outputBinder.putLocal("dprActivationExtraCustomScript", extraCustomScript);

      String customScript = "";
      if (SPUtils.isValueMissing(conditionScript))
      {
        customScript = extraCustomScript;
      }
      else
      {
        customScript = conditionScript + " and (" + extraCustomScript + ")";
      }

      outputBinder.putLocal("dprActivationCustomScript", customScript);

      summaryScript = customScript;
    }

    // The has-condition flag and summary are written only when a checkbox or extra script was
    // given. Otherwise the returned binder is empty.
    if ((isHasConditionFlags) || (isCustomScript))
    {
      outputBinder.putLocal("dpRuleHasActivationCondition", "1");
      outputBinder.putLocal("dprActivationConditionSummary", summaryScript);
    }

    return outputBinder;
  }

  public static String getNonGroupRuleName(String profileName)
  {
    String ruleName = profileName + "_" + "FieldNonGroup";

    return ruleName;
  }

  public static String getGroupRuleName(String profileName, String groupName)
  {
    return profileName + "_" + groupName + "_" + "FieldGroup";
  }

  /**
   * Tells group rules apart by their name suffix: "Invoice_Billing_FieldGroup" gives true, while
   * "Invoice_FieldNonGroup" gives false because it lacks the underscore before "FieldGroup".
   */
  public static boolean isGroupRule(String ruleName)
  {
    return ruleName.endsWith("_" + "FieldGroup");
  }

  public static String getRuleDescription(String profileName)
  {
    return "Auto-generated rule for the profile '" + profileName + "'.";
  }

  /**
   * Per-field settings live in locals named "<field>.<postfix>", for example
   * "xComments.dprFieldCaption". This returns whatever the binder holds for that name.
   */
  public static String getPostfixValue(DataBinder binder, String fieldName, String postfix)
  {
    String key = fieldName + "." + postfix;
    return binder.getLocal(key);
  }

  /**
   * A missing or unparseable value counts as false.
   */
  public static boolean getBooleanPostfixValue(DataBinder binder, String fieldName, String postfix)
  {
    String valueStr = getPostfixValue(binder, fieldName, postfix);
    return StringUtils.convertToBool(valueStr, false);
  }

  public static DataResultSet getPostfixSet(DataBinder binder, String fieldName, String postfix)
  {
    String rsetName = fieldName + "." + postfix;
    return (DataResultSet)binder.getResultSet(rsetName);
  }

  /**
   * Overwrites any earlier value stored under the same "<field>.<postfix>" key.
   */
  public static void addPostfixValue(DataBinder binder, String fieldName, String postfix, String value)
  {
    String key = fieldName + "." + postfix;
    binder.putLocal(key, value);
  }

  public static void addPostfixValue(DataBinder binder, String fieldName, String postfix, boolean value)
  {
    if (value)
    {
      addPostfixValue(binder, fieldName, postfix, "1");
    }
  }

  /**
   * A null set is ignored, and a non-null set replaces any set of the same name.
   */
  public static void addPostfixSet(DataBinder binder, String fieldName, String postfix, DataResultSet drset)
  {
    if (drset != null)
    {
      String rsetName = fieldName + "." + postfix;
      binder.addResultSet(rsetName, drset);
    }
  }

  /**
   * Removes the setting for every field by matching the suffix "." + postfix, so "dprFieldCaption"
   * removes "xComments.dprFieldCaption" but not "xComments.dprFieldCaptionX". Keys are collected
   * first and removed afterwards, so the local data is not changed while its keys are being
   * enumerated.
   */
  public static void clearPostfixValues(DataBinder binder, String postfix)
  {
    postfix = "." + postfix;

    ArrayList<String> removeList = new ArrayList<String>();

    Enumeration en = binder.m_localData.keys();
    while (en.hasMoreElements())
    {
      String key = (String)en.nextElement();
      if (key.endsWith(postfix))
      {
        removeList.add(key);
      }
    }

    int numRemove = removeList.size();
    for (int i = 0; i < numRemove; ++i)
    {
      String key = removeList.get(i);
      binder.removeLocal(key);
    }
  }

  /**
   * Same suffix match as clearPostfixValues, applied to result set names. Names are again
   * collected before removal so that the result set list is not changed mid-enumeration.
   */
  public static void clearPostfixSets(DataBinder binder, String postfix)
  {
    postfix = "." + postfix;

    ArrayList<String> removeList = new ArrayList<String>();

    Enumeration en = binder.getResultSetList();
    while (en.hasMoreElements())
    {
      String rsetName = (String)en.nextElement();
      if (rsetName.endsWith(postfix))
      {
        removeList.add(rsetName);
      }
    }

    int numRemove = removeList.size();
    for (int i = 0; i < numRemove; ++i)
    {
      String rsetName = removeList.get(i);
      binder.removeResultSet(rsetName);
    }
  }

  /**
   * Returns a fixed release-information string.
   */
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }
}
