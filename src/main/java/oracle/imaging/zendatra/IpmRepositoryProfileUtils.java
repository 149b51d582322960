/*
 * Builds and maintains the document profile for each application and its three profile rules
 * (field grouping, field hiding and default values) through the server's profile manager, and
 * removes them when an application is deleted. Names come from an application id plus configured
 * prefixes. Each rule or profile is assembled as local values and result sets in a fresh
 * DataBinder, then handed to the nested wrapper, which saves it while the profile directory is
 * reserved. The wrapper must be initialised through init before any save or delete, because init
 * loads the manager and records the lock directory once. Trigger values tie a profile to its
 * application and may also be added to or removed from the trigger field's option list.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.server.DocProfileManager;
import zendatra.server.DocProfileUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.MetaFieldUtils;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class IpmRepositoryProfileUtils
{
  
  /**
   * Cached profile name prefix, which always ends in an underscore once set; null until
   * getProfilePrefix first runs.
   */
  private static String profilePrefix = null;
  /**
   * Cached rule name prefix, filled the same way by getRulePrefix.
   */
  private static String rulePrefix = null;
  private static final String DEFAULT_VALUE_SCRIPT_START = "<$dprDefaultValue=\"";
  private static final String DEFAULT_VALUE_SCRIPT_END = "$>";

  /**
   * Same text as the clause literal the rule builders below write inline: a standard query with no
   * current index and an empty clause list.
   */
  static final String RULE_CLAUSE_START = "Standard Query\tCurrentIndex -1\tClauses ";

  /**
   * Loads the profile manager once. deleteApplicationProfile calls this itself, but the create and
   * update paths rely on a caller having done so, because the wrapper's lock directory is unset
   * until then.
   */
  public static void init()
    throws ServiceException, DataException
  {
    IpmRepositoryProfileUtils.DocProfileManagerWrapper.init();
  }

  public static String getTriggerField()
  {
    return IpmRepositoryProfileUtils.DocProfileManagerWrapper.getTriggerField();
  }

  /**
   * True when the profile manager returns data for the name; the name is used exactly as given,
   * with no rule prefix added.
   */
  public static boolean doesRuleExist(String ruleName)
    throws ServiceException
  {
    DocProfileData ruleData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfileRule(ruleName);
    return ruleData != null;
  }

  /**
   * Reads the configured prefix on first use and appends an underscore if it is missing, so a
   * prefix of "Ipm" becomes "Ipm_" and application 42's profile is named "Ipm_42". A prefix that
   * already ends in "_" is kept as it is.
   */
  private static String getProfilePrefix()
  {
    if (null == profilePrefix)
    {
      profilePrefix = Config.profilePrefix();
      if (!profilePrefix.endsWith("_"))
        profilePrefix += "_";
    }
    return profilePrefix;
  }

  private static String getRulePrefix()
  {
    if (null == rulePrefix)
    {
      rulePrefix = Config.profileRulePrefix();
      if (!rulePrefix.endsWith("_"))
        rulePrefix += "_";
    }
    return rulePrefix;
  }

  private static String getApplicationDocumentProfileName(String appId)
  {
    return getProfilePrefix() + appId;
  }

  private static String getApplicationDocumentProfileDesc(String appId)
  {
    return "Document profile for application " + appId;
  }

  /**
   * Returns at most one name; a null or empty id gives an empty list, so deleteApplicationProfile
   * then deletes no profile.
   */
  static List<String> getApplicationProfileNames(String appId)
  {
    List<String> profileNames = new ArrayList<String>();
    if ((appId != null) && (appId.length() > 0)) {
      profileNames.add(getApplicationDocumentProfileName(appId));
      return profileNames;
    }
    return profileNames;
  }

  /**
   * Returns null whenever the trigger field is unset or is exactly dSecurityGroup, so callers skip
   * option-list and default handling in that case. Otherwise it resolves the value through the
   * private overload, using the stored profile if there is one.
   */
  static String getTriggerValue(String appId)
    throws DataException, ServiceException
  {
    String triggerField = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getTriggerField();
    if ((triggerField == null) || (triggerField.equals("dSecurityGroup")))
    {
      return null;
    }

    String profileName = getApplicationDocumentProfileName(appId);
    DocProfileData profileData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfile(profileName);
    return getTriggerValue(triggerField, profileData, appId);
  }

  /**
   * Prefers the value stored on an existing profile, so a later change to the configured trigger
   * prefix does not alter an existing application's value. With no profile it uses the
   * application's security group when the trigger field is dSecurityGroup (in any case), and
   * otherwise the configured prefix plus the id: prefix "T_" and id "42" give "T_42".
   */
  private static String getTriggerValue(String triggerField, DocProfileData profileData, String appId)
    throws DataException
  {
    if (profileData != null)
    {
      return profileData.getValue("dpTriggerValue");
    }
    if ((triggerField != null) && (triggerField.equalsIgnoreCase("dSecurityGroup")))
    {
      return IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId);
    }
    String prefix = Config.profileTriggerPrefix();
    return prefix + appId;
  }

  /**
   * Rule names share the rule prefix and add a suffix for each rule kind: prefix "R_" and id "42"
   * give "R_42_Fields", "R_42_Fields_Hide" and "R_42_Defaults".
   */
  private static String getApplicationFieldsRuleName(String appId)
  {
    return getRulePrefix() + appId + "_Fields";
  }

  private static String getApplicationFieldsRuleDesc(String appId)
  {
    return "Field grouping rule for application " + appId;
  }

  private static String getApplicationFieldsHideRuleName(String appId)
  {
    return getRulePrefix() + appId + "_Fields_Hide";
  }

  private static String getApplicationFieldsHideRuleDesc(String appId)
  {
    return "Rule to hide fields for application " + appId;
  }

  private static String getApplicationDefaultsRuleName(String appId)
  {
    return getRulePrefix() + appId + "_Defaults";
  }

  private static String getApplicationDefaultsRuleDesc(String appId)
  {
    return "Default field values rule for application " + appId;
  }

 

  /**
   * Returns a new mutable list, which createOrUpdateApplicationProfile extends with the
   * application's own rule names.
   */
  static List<String> getImagingProfileRuleNames()
  {
    List<String> rules = new ArrayList<String>();
    rules.add(Config.imagingSystemFieldsProfileRule());
    return rules;
  }

  /**
   * When creating a profile the hide rule is left out; for deletion it comes first, so all three
   * of the application's rules are removed. A null or empty id yields an empty list.
   */
  static List<String> getApplicationProfileRuleNames(String appId, boolean isCreating)
  {
    List<String> rules = new ArrayList<String>();
    if ((appId != null) && (appId.length() > 0))
    {
      if (!isCreating)
        rules.add(getApplicationFieldsHideRuleName(appId));
      rules.add(getApplicationFieldsRuleName(appId));
      rules.add(getApplicationDefaultsRuleName(appId));
    }
    return rules;
  }

  /**
   * Must run before addGroupRuleData and addRuleActivationData, because it writes "0" defaults for
   * the group, header and activation flags, and those methods then override them.
   */
  static void addGlobalRuleData(DataBinder binder, String name, String description, boolean isGlobal, int globalPriority)
  {
    binder.putLocal("dpRuleName", name);
    binder.putLocal("dpRuleDescription", description);
    binder.putLocal("dpRuleGlobalPriority", globalPriority + "");
    binder.putLocal("dpRuleHasActivationCondition", "0");
    binder.putLocal("dpRuleIsGlobal", isGlobal ? "1" : "0");
    binder.putLocal("dpRuleIsGroup", "0");
    binder.putLocal("dpRuleHasHeader", "0");
  }

  /**
   * A non-blank header is stored as the group header and forces the header flag on. With a blank
   * header the flag follows hasHeader and the stored header is empty. The fields rule passes a
   * resource-style key and true, so it gets both.
   */
  static void addGroupRuleData(DataBinder binder, String header, boolean hasHeader, boolean defaultToHide)
  {
    boolean customHeader = (header != null) && (header.trim().length() > 0);
    binder.putLocal("dpRuleIsGroup", "1");
    binder.putLocal("dpRuleHasHeader", (!customHeader) && (!hasHeader) ? "0" : "1");
    binder.putLocal("dpRuleGroupHeader", customHeader ? header : "");
    binder.putLocal("dpIsGroupDefaultHide", defaultToHide ? "1" : "0");
    binder.putLocal("dpRuleStartInclude", "display_nothing");
    binder.putLocal("dpRuleEndInclude", "display_nothing");
  }

  /**
   * Appends one condition row per call to the ActivationRuleClauses result set, creating the set
   * on first use. The clause text is a standard query with an empty clause list, so only the
   * events and actions columns decide when the rule applies.
   */
  static void addRuleActivationData(DataBinder binder, String activationName, String events, String actions, String summary)
  {
    binder.putLocal("dpRuleHasActivationCondition", "1");
    binder.putLocal("dprActivationConditionSummary", summary);
    binder.putLocal("dprActivationIsCustom", "0");
    binder.putLocal("dprActivationCustomScript", "");
    binder.putLocal("dprSideEffects", "");

    DataResultSet drs = (DataResultSet)binder.getResultSet("ActivationRuleClauses");
    if (null == drs)
    {
      drs = new DataResultSet(new String[] { "dpRuleConditionName", "dpRuleClauses", "dpEvent", "dpAction", "dpFlag" });

      binder.addResultSet("ActivationRuleClauses", drs);
    }
    Vector row = new Vector(5);
    row.add(activationName);
    row.add("Standard Query\tCurrentIndex -1\tClauses ");
    row.add(events);
    row.add(actions);
    row.add("");
    drs.addRow(row);
  }

  static void addRuleEditField(DataBinder binder, String fieldName) throws DataException
  {
    addField(binder, fieldName, "edit");
  }

  static void addRuleHiddenField(DataBinder binder, String fieldName) throws DataException
  {
    addField(binder, fieldName, "hidden");
  }

  static void addRuleInfoOnlyField(DataBinder binder, String fieldName) throws DataException
  {
    addField(binder, fieldName, "infoOnly");
  }

  /**
   * Trims the name first, and the trimmed form prefixes every per-field key and fills the
   * RuleFields row. A name starting with "x" that has no document metadata definition is only
   * logged and gets neither keys nor a row. Accepted fields get blank or "0" values for every
   * display setting; later calls such as addRuleFieldDefaultData and addRuleRequiredField
   * overwrite these, so they must come after this one. Adding the same name twice appends a second
   * RuleFields row.
   */
  private static void addField(DataBinder binder, String fieldName, String fieldType) throws DataException
  {
    fieldName = fieldName.trim();
    if ((fieldName.startsWith("x")) && (!MetaFieldUtils.hasDocMetaDef(fieldName)))
    {
      IpmRepositoryUtils.traceVerbose("  skipping field " + fieldName);
    }
    else
    {
      IpmRepositoryUtils.traceVerbose("  adding field " + fieldName);

      binder.putLocal(fieldName + ".dprFieldCaption", "");
      binder.putLocal(fieldName + ".dprFieldDefaultScriptSummary", "");
      binder.putLocal(fieldName + ".dprFieldDerivedScriptSummary", "");
      binder.putLocal(fieldName + ".dprFieldExcludeFromGroupCount", "0");
      binder.putLocal(fieldName + ".dprFieldHasDefault", "0");
      binder.putLocal(fieldName + ".dprFieldInclude", "");
      binder.putLocal(fieldName + ".dprFieldIsDerived", "0");
      binder.putLocal(fieldName + ".dprFieldRequiredMsg", "");
      binder.putLocal(fieldName + ".dprFieldUseCustomCaption", "0");
      binder.putLocal(fieldName + ".dprFieldUseCustomInclude", "0");

      boolean is10g = IpmRepositoryUtils.isVersion10g();

      // dDocType gets a restricted list only when isVersion10g reports true; dSecurityGroup always
      // gets one; every other field is marked unrestricted.
      if ((is10g) && (fieldName.equals("dDocType")))
        addRestrictedValues(binder, fieldName, getRestrictedDocTypes());
      else if (fieldName.equals("dSecurityGroup"))
        addRestrictedValues(binder, fieldName, getRestrictedSecurityGroups());
      else
      {
        binder.putLocal(fieldName + ".dprFieldIsRestricted", "0");
        binder.putLocal(fieldName + ".dprFieldRestrictedListSummary", "");
      }
      // All fields in one binder share this result set; rows keep call order, and each is placed
      // at the top position.
      DataResultSet drs = (DataResultSet)binder.getResultSet("RuleFields");
      if (null == drs)
      {
        drs = new DataResultSet(new String[] { "dpRuleFieldName", "dpRuleFieldType", "dpRuleFieldPosition" });
        

        binder.addResultSet("RuleFields", drs);
      }
      Vector row = new Vector(3);
      row.add(fieldName);
      row.add(fieldType);
      row.add("top");
      drs.addRow(row);
    }
  }

  /**
   * Registers a single-row filter list under a result set named after the field, and repeats the
   * same pattern as the list summary.
   */
  private static void addRestrictedValues(DataBinder binder, String fieldName, String restrictedList)
  {
    DataResultSet drs = new DataResultSet(new String[] { "dpRuleListValue" });
    binder.addResultSet(fieldName + ".RestrictedList", drs);
    Vector row = new Vector(1);
    row.add(restrictedList);
    drs.addRow(row);

    binder.putLocal(fieldName + ".dprFieldListType", "filter");
    binder.putLocal(fieldName + ".dprFieldIsRestricted", "1");
    binder.putLocal(fieldName + ".dprFieldRestrictedListSummary", restrictedList);
  }

  /**
   * Builds a bracketed pattern from the two configured document types: types "A" and "B" give
   * "[^(A)|(B)]".
   */
  private static String getRestrictedDocTypes()
    throws DataException
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[^(");
    sb.append(Config.docTypeAnnotationDocument());
    sb.append(")|(");
    sb.append(Config.docTypeSupportingContentDocument());
    sb.append(")]");
    return sb.toString();
  }

  /**
   * Same pattern shape as getRestrictedDocTypes, built from the annotation and supporting-content
   * security groups.
   */
  private static String getRestrictedSecurityGroups()
    throws DataException
  {
    StringBuffer sb = new StringBuffer();
    sb.append("[^(");
    sb.append(Config.annotationSecurityGroup());
    sb.append(")|(");
    sb.append(Config.supportingContentSecurityGroup());
    sb.append(")]");
    return sb.toString();
  }

  /**
   * Marks the field as derived with a non-custom script and appends one condition row to the
   * field's DerivedRuleClauses set, creating the set on first use. Repeated calls for the same
   * field add further conditions.
   */
  static void addRuleDerivedField(DataBinder binder, String fieldName, String scriptSummary, String conditionName, String conditionClause, String conditionValue)
  {
    binder.putLocal(fieldName + ".dprFieldIsDerived", "1");

    binder.putLocal(fieldName + ".dprDerivedIsCustom", "0");
    binder.putLocal(fieldName + ".dprDerivedCustomScript", "");
    binder.putLocal(fieldName + ".dprFieldDerivedScriptSummary", scriptSummary);

    String rsName = fieldName + ".DerivedRuleClauses";
    DataResultSet drs = (DataResultSet)binder.getResultSet(rsName);
    if (null == drs)
    {
      drs = new DataResultSet(new String[] { "dpRuleConditionName", "dpRuleClauses", "dpRuleValue" });

      binder.addResultSet(rsName, drs);
    }
    Vector row = new Vector(3);
    row.add(conditionName);
    row.add(conditionClause);
    row.add(conditionValue);
    drs.addRow(row);
  }

  /**
   * Counterpart of addRuleDerivedField for default values. It must follow addField for the same
   * field, because addField resets dprFieldHasDefault and the default summary to empty values.
   */
  private static void addRuleFieldDefaultData(DataBinder binder, String fieldName, String scriptSummary, String conditionName, String conditionClause, String conditionValue)
  {
    binder.putLocal(fieldName + ".dprFieldHasDefault", "1");
    binder.putLocal(fieldName + ".dprDefaultIsCustom", "0");
    binder.putLocal(fieldName + ".dprDefaultCustomScript", "");
    binder.putLocal(fieldName + ".dprFieldDefaultScriptSummary", scriptSummary);

    String rsName = fieldName + ".DefaultRuleClauses";
    DataResultSet drs = (DataResultSet)binder.getResultSet(rsName);
    if (null == drs)
    {
      drs = new DataResultSet(new String[] { "dpRuleConditionName", "dpRuleClauses", "dpRuleValue" });

      binder.addResultSet(rsName, drs);
    }
    Vector row = new Vector(3);
    row.add(conditionName);
    row.add(conditionClause);
    row.add(conditionValue);
    drs.addRow(row);
  }

  /**
   * Writes the required message after addField so that the blank message addField sets does not
   * replace it. The message is written even when addField skipped the field.
   */
  private static void addRuleRequiredField(DataBinder binder, String fieldName)
    throws DataException
  {
    addField(binder, fieldName, "required");
    binder.putLocal(fieldName + ".dprFieldRequiredMsg", "<$lc(\"wwSpecifyField\", fieldCaption)$>");
  }

  /**
   * A new profile gets a name, description, trigger value and link scripts that enable the
   * check-in and search links only for users holding the admin role or the configured imaging
   * admin role. An existing profile keeps everything it has stored, including its trigger value;
   * only its display label is replaced with the current application description.
   */
  private static void addProfileData(DataBinder binder, String name, String description, String triggerDisplay, String triggerValue, DocProfileData data)
  {
    boolean isNew = data == null;
    if (isNew)
    {
      binder.putLocal("dpName", name);
      binder.putLocal("dpDescription", description);
      binder.putLocal("dpDisplayLabel", triggerDisplay);
      binder.putLocal("dpTriggerValue", triggerValue);
      binder.putLocal("dpExludeNonRuleFields", "0");

      String script = "<$if userHasRole(\"admin\") or userHasRole(\"" + Config.imagingAdminRole() + "\")$>\n" + "<$isLinkActive=1$>\n" + "<$endif$>";
      
      binder.putLocal("dpHasLinkScripts", "1");
      binder.putLocal("dpHasCheckinLinkScript", "1");
      binder.putLocal("dpCheckinLinkScriptIsCustom", "1");
      binder.putLocal("dpCheckinLinkScriptSummary", script);
      binder.putLocal("dpCheckinLinkCustomScript", script);

      binder.putLocal("dpHasSearchLinkScript", "1");
      binder.putLocal("dpSearchLinkScriptIsCustom", "1");
      binder.putLocal("dpSearchLinkScriptSummary", script);
      binder.putLocal("dpSearchLinkCustomScript", script);

      // Both link result sets receive the same admin clause row.
      addLinkClausesResultSet(binder, "CheckinLinkClauses");
      addLinkClausesResultSet(binder, "SearchLinkClauses");
    }
    else
    {
      binder.merge(data.getData());
      binder.putLocal("dpDisplayLabel", triggerDisplay);
    }
  }

  /**
   * The clause row lists the same two roles as the link script, with current index 1 pointing at
   * the clause.
   */
  private static void addLinkClausesResultSet(DataBinder binder, String rsName)
  {
    DataResultSet drs = (DataResultSet)binder.getResultSet(rsName);
    if (null == drs)
    {
      drs = new DataResultSet(new String[] { "dpRuleConditionName", "dpRuleClauses" });

      binder.addResultSet(rsName, drs);
    }

    Vector row = new Vector(2);
    row.add("admin");
    row.add("Standard Query\tCurrentIndex 1\tClauses role:is:admin,role:is:" + Config.imagingAdminRole());

    drs.addRow(row);
  }

  /**
   * For a new profile every name is appended in call order. For an existing profile the rule list
   * comes from the stored data that addProfileData merged in, so addProfileData must run first. A
   * name is appended only if no row already carries it, so repeated updates do not duplicate
   * rules. If that list is empty, first() fails and nothing is appended.
   */
  private static void addProfileRuleData(DataBinder binder, String ruleName, boolean isNew)
  {
    DataResultSet drs = (DataResultSet)binder.getResultSet("ProfileRules");
    if (null == drs)
    {
      drs = new DataResultSet(new String[] { "dpRuleName", "dpRulePriority" });
      binder.addResultSet("ProfileRules", drs);
    }

    if (isNew)
    {
      Vector row = createProfileRuleRow(ruleName);
      drs.addRow(row);
    }
    else if (drs != null)
    {
      if (drs != null && drs.first())
      {
        boolean found = false;
        while (drs.isRowPresent())
        {
          Map<String, String> row = drs.getCurrentRowMap();
          if (ruleName.equals(row.get("dpRuleName")))
          {
            found = true;
            break;
          }
          drs.next();
        }
        if (!found)
        {
          Vector row = createProfileRuleRow(ruleName);
          drs.addRow(row);
        }
      }
    }
  }

  private static Vector<String> createProfileRuleRow(String ruleName)
  {
    Vector<String> row = new Vector<String>(2);
    row.add(ruleName);
    row.add("top");
    return row;
  }

 

  /**
   * Builds a non-global group rule with priority 10 and one field per row: a required field when
   * IpmFieldRequired converts to true, an edit field otherwise. The rule is saved only when fields
   * is non-null and non-empty; in both other cases the method returns without touching the stored
   * rule.
   */
  static void createOrUpdateApplicationFieldsRule(String appId, DataResultSet fields, ExecutionContext cxt)
    throws ServiceException, DataException
  {
    String ruleName = getApplicationFieldsRuleName(appId);
    String description = getApplicationFieldsRuleDesc(appId);
    DocProfileData ruleData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfileRule(ruleName);
    boolean isNew = ruleData == null;

    String message = isNew ? " adding" : " updating";
    IpmRepositoryUtils.traceVerbose(message + " application field rule " + ruleName);

    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    addGlobalRuleData(binder, ruleName, description, false, 10);
    addGroupRuleData(binder, "apIpmApplicationFieldsHeader", true, false);
    if (fields != null)
    {
      if (fields.isEmpty())
        return;
      fields.first();
      while (fields.isRowPresent())
      {
        Map<String, String> fieldMap = fields.getCurrentRowMap();
        String fieldName = fieldMap.get("IpmAppMetaFieldName");
        boolean isRequired = StringUtils.convertToBool(fieldMap.get("IpmFieldRequired"), false);
        if (isRequired)
          addRuleRequiredField(binder, fieldName);
        else
          addRuleEditField(binder, fieldName);
        fields.next();
      }
      IpmRepositoryProfileUtils.DocProfileManagerWrapper.createOrUpdateRule(ruleName, binder, isNew, cxt);
    }
  }

  /**
   * Same flow as the fields rule, but the rule is global and every listed field is added as
   * hidden. A null or empty list again saves nothing.
   */
  static void createOrUpdateApplicationFieldsHideRule(String appId, DataResultSet fields, ExecutionContext cxt)
    throws ServiceException, DataException
  {
    String ruleName = getApplicationFieldsHideRuleName(appId);
    String description = getApplicationFieldsHideRuleDesc(appId);
    DocProfileData ruleData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfileRule(ruleName);
    boolean isNew = ruleData == null;

    String message = isNew ? " adding" : " updating";
    IpmRepositoryUtils.traceVerbose(message + " application field rule " + ruleName);

    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    addGlobalRuleData(binder, ruleName, description, true, 10);
    if (fields != null)
    {
      if (fields.isEmpty())
        return;
      fields.first();
      while (fields.isRowPresent())
      {
        Map<String, String> fieldMap = fields.getCurrentRowMap();
        String fieldName = fieldMap.get("IpmAppMetaFieldName");
        addRuleHiddenField(binder, fieldName);
        fields.next();
      }
      IpmRepositoryProfileUtils.DocProfileManagerWrapper.createOrUpdateRule(ruleName, binder, isNew, cxt);
    }
  }

  /**
   * Unlike the other two rule builders, this one always saves, even with no fields. It sets
   * defaults for the security group and the application id field as info-only fields, then for the
   * trigger field when both the field and its value exist, and finally for every listed field with
   * a non-blank default as an editable field.
   */
  static void createOrUpdateApplicationDefaultsRule(String appId, DataResultSet fields, ExecutionContext cxt)
    throws ServiceException, DataException
  {
    String ruleName = getApplicationDefaultsRuleName(appId);
    String description = getApplicationDefaultsRuleDesc(appId);
    DocProfileData ruleData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfileRule(ruleName);
    boolean isNew = ruleData == null;

    String message = isNew ? " adding" : " updating";
    IpmRepositoryUtils.traceVerbose(message + " application derived rule " + ruleName);

    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    addGlobalRuleData(binder, ruleName, description, false, 10);

    // Matches the events and actions passed in the activation row, so the defaults apply on
    // request and on submit of both check-in forms.
    String actionDefaults = "( (dpEvent like \"OnRequest\" or dpEvent like \"OnSubmit\") and\n (dpAction like \"CheckinSel\" or dpAction like \"CheckinNew\"))";

    addRuleActivationData(binder, "ipmAppDefaultsCheckin", "OnRequest,OnSubmit", "CheckinSel,CheckinNew", actionDefaults);

    String securityFieldName = "dSecurityGroup";
    String securityRuleName = "securityGroupDefault";
    String securityValue = IpmRepositorySecurityUtils.getApplicationDocumentSecurityGroup(appId);
    String securityScriptSummary = "<$dprDefaultValue=\"" + securityValue + "$>";
    String clause = "Standard Query\tCurrentIndex -1\tClauses ";
    addRuleInfoOnlyField(binder, securityFieldName);
    addRuleFieldDefaultData(binder, securityFieldName, securityScriptSummary, securityRuleName, clause, securityValue);

    String appIdFieldName = Config.systemFieldAppId();
    String appIdRuleName = "appIdDefault";
    String appIdValue = appId;
    String appIdScriptSummary = "<$dprDefaultValue=\"" + appIdValue + "$>";
    String appIdClause = "Standard Query\tCurrentIndex -1\tClauses ";
    addRuleInfoOnlyField(binder, appIdFieldName);
    addRuleFieldDefaultData(binder, appIdFieldName, appIdScriptSummary, appIdRuleName, appIdClause, appIdValue);

    // When the trigger field is dSecurityGroup, getTriggerValue returns null and this branch is
    // skipped, leaving the security group default added above as the only one for that field.
    String triggerFieldName = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getTriggerField();
    String triggerValue = getTriggerValue(appId);
    if ((triggerFieldName != null) && (triggerValue != null))
    {
      String triggerRuleName = "triggerDefault";
      String triggerScriptSummary = "<$dprDefaultValue=\"" + triggerValue + "$>";
      String triggerClause = "Standard Query\tCurrentIndex -1\tClauses ";
      addRuleInfoOnlyField(binder, triggerFieldName);
      addRuleFieldDefaultData(binder, triggerFieldName, triggerScriptSummary, triggerRuleName, triggerClause, triggerValue);
    }
    else if (triggerFieldName == null)
    {
      IpmRepositoryUtils.traceVerbose(" skipping trigger field, no defined trigger field");
    }
    else {
      IpmRepositoryUtils.traceVerbose(" skipping trigger field, value is null");
    }if ((fields != null) && (!fields.isEmpty()))
    {
      fields.first();
      while (fields.isRowPresent())
      {
        Map<String, String> fieldMap = fields.getCurrentRowMap();
        String defaultValue = fieldMap.get("IpmFieldDefaultValue");
        // Blank defaults are skipped, but the stored value is used untrimmed in both the script
        // summary and the clause value.
        if ((defaultValue != null) && (defaultValue.trim().length() > 0))
        {
          String fieldName = fieldMap.get("IpmAppMetaFieldName");
          addRuleEditField(binder, fieldName);
          String scriptSummary = "<$dprDefaultValue=\"" + defaultValue + "$>";
          String ruleClause = "Standard Query\tCurrentIndex -1\tClauses ";
          addRuleFieldDefaultData(binder, fieldName, scriptSummary, "fieldDefault", ruleClause, defaultValue);
        }
        fields.next();
      }
    }
    IpmRepositoryProfileUtils.DocProfileManagerWrapper.createOrUpdateRule(ruleName, binder, isNew, cxt);
  }

  

  /**
   * The profile lists the imaging system rule followed by the fields and defaults rules; the hide
   * rule is not attached here. For a trigger field other than dSecurityGroup, the trigger value is
   * first added as an option of the trigger field, labelled with the application description. A
   * failure reported as csIpmNoSupportForOptionListTrees is logged and the profile is then not
   * saved at all; any other failure propagates.
   */
  static void createOrUpdateApplicationProfile(String appId, String appDesc, ExecutionContext cxt, Workspace ws)
    throws ServiceException, DataException
  {
    String profileName = getApplicationDocumentProfileName(appId);
    String description = getApplicationDocumentProfileDesc(appId);
    List<String> ruleNames = getImagingProfileRuleNames();
    ruleNames.addAll(getApplicationProfileRuleNames(appId, true));
    DocProfileData profileData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfile(profileName);
    boolean isNew = profileData == null;
    String triggerField = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getTriggerField();
    // Uses the existing profile's stored value when there is one, so the option added below
    // matches the value the profile already uses.
    String triggerValue = getTriggerValue(triggerField, profileData, appId);

    String message = isNew ? " adding" : " updating";
    IpmRepositoryUtils.traceVerbose(message + " application profile " + profileName);
    if ((triggerField != null) && (!triggerField.equals("dSecurityGroup")))
    {
      IpmRepositoryUtils.traceVerbose(" adding trigger value " + triggerValue);
      try
      {
        MetaDataUtils.addOptionValue(triggerField, triggerValue, appDesc, ws);
      }
      catch (ServiceException e)
      {
        String errorMessage = "Unable to add application profile trigger value " + triggerValue + ".";
        handleSchemaExceptions(e, errorMessage);
        return;
      }

    }

    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    addProfileData(binder, profileName, description, appDesc, triggerValue, profileData);

    for (String ruleName : ruleNames)
      addProfileRuleData(binder, ruleName, isNew);
    IpmRepositoryProfileUtils.DocProfileManagerWrapper.createOrUpdateProfile(profileName, binder, isNew, cxt);
  }

  /**
   * Only the csIpmNoSupportForOptionListTrees message key is downgraded to an application error
   * report; every other exception is rethrown unchanged.
   */
  private static void handleSchemaExceptions(ServiceException e, String errorMessage)
    throws ServiceException
  {
    IdcMessage idcMessage = e.getIdcMessage();
    if (idcMessage.m_stringKey.equals("csIpmNoSupportForOptionListTrees"))
    {
      Report.appError(IpmRepositoryConstants.REPORT_APP, IpmRepositoryConstants.REPORT_SECTION, errorMessage, e);
    }
    else
      throw e;
  }

  /**
   * Deletes the profile, then all three rules including the hide rule, then the trigger option.
   * The trigger value is looked up before the profile is deleted, so it comes from the stored
   * profile, or else from the fallback in the private getTriggerValue. An
   * option-list failure is handled as in creation, and the method simply ends afterwards.
   */
  static void deleteApplicationProfile(String appId, ExecutionContext cxt, Workspace ws)
    throws ServiceException, DataException
  {
    init();
    String triggerValue = getTriggerValue(appId);
    List<String> profileNames = getApplicationProfileNames(appId);
    for (String profileName : profileNames)
    {
      IpmRepositoryUtils.traceVerbose(" deleting profile " + profileName);
      IpmRepositoryProfileUtils.DocProfileManagerWrapper.deleteProfile(profileName, cxt);
    }
    List<String> ruleNames = getApplicationProfileRuleNames(appId, false);
    for (String ruleName : ruleNames)
    {
      IpmRepositoryUtils.traceVerbose(" deleting rule " + ruleName);
      IpmRepositoryProfileUtils.DocProfileManagerWrapper.deleteProfileRule(ruleName, cxt);
    }
    if (triggerValue != null)
    {
      String triggerField = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getTriggerField();
      if (!triggerField.equals("dSecurityGroup"))
      {
        IpmRepositoryUtils.traceVerbose(" removing trigger value " + triggerValue);
        try
        {
          MetaDataUtils.deleteOptionValue(triggerField, triggerValue, ws);
        }
        catch (ServiceException e)
        {
          String errorMessage = "Unable to delete application profile trigger value " + triggerValue + ".";
          handleSchemaExceptions(e, errorMessage);
        }
      }
    }
  }

  /**
   * Fills ipmAppProfileName and ipmAppProfileTriggerValue, both empty when no profile exists. It
   * always adds PROFILE_RULES: a copy of the stored ProfileRules set, or an empty set when there
   * is no profile.
   */
  static void getApplicationProfileInfo(String appId, DataBinder binder)
    throws DataException, ServiceException
  {
    String profileName = getApplicationDocumentProfileName(appId);
    DocProfileData profileData = IpmRepositoryProfileUtils.DocProfileManagerWrapper.getProfile(profileName);

    binder.putLocal("ipmAppProfileName", profileData != null ? profileName : "");
    binder.putLocal("ipmAppProfileTriggerValue", profileData != null ? profileData.getValue("dpTriggerValue") : "");

    DataResultSet rules = new DataResultSet();
    if (profileData != null)
    {
      rules.copy(profileData.getData().getResultSet("ProfileRules"));
    }
    binder.addResultSet("PROFILE_RULES", rules);
  }

 

  /**
   * Saves only when the rule is new or the configuration allows rule updates; otherwise existing
   * rules stay untouched. A binder without any field entries is stored as non-global.
   */
  static void createOrUpdateRule(String ruleName, boolean isNew, DataBinder binder, ExecutionContext context)
    throws DataException, ServiceException
  {
    if ((isNew) || (Config.updateProfileRules()))
    {
      if (!ruleHasFields(binder))
        binder.putLocal("dpRuleIsGlobal", "0");

      IpmRepositoryProfileUtils.DocProfileManagerWrapper.createOrUpdateRule(ruleName, binder, isNew, context);
    }
    else
    {
      IpmRepositoryUtils.traceVerbose(" skipping global rule update, updates disabled");
    }
  }

  /**
   * Every field that addField accepts writes a ".dprFieldCaption" key, so this check finds any
   * field added to the binder. The index must be above zero, so the key needs a non-empty field
   * name before the suffix.
   */
  private static boolean ruleHasFields(DataBinder binder)
  {
    Properties props = binder.getLocalData();
    for (Object objKey : props.keySet())
    {
      String key = (String)objKey;
      if (key.indexOf(".dprFieldCaption") > 0)
        return true;
    }
    return false;
  }

  
  // Access to the profile manager; changes are made while holding the profile directory lock.
  private static class DocProfileManagerWrapper
  {
    /**
     * Set once init has loaded the manager; because init is synchronized, concurrent callers load
     * it only once.
     */
    private static boolean docProfileManagerInitialized = false;
    /**
     * Directory reserved around every save and delete; it stays null until init runs.
     */
    private static String lockDir = null;

    /**
     * Does nothing after the first successful run. If loading throws, the flag stays false and a
     * later call retries.
     */
    private static synchronized void init()
      throws DataException, ServiceException
    {
      if (!docProfileManagerInitialized)
      {
        DocProfileManager.init();
        DocProfileManager.load();
        lockDir = DocProfileUtils.getDocumentDir();
        docProfileManagerInitialized = true;
      }
    }

    public static String getTriggerField()
    {
      return DocProfileManager.getTriggerField();
    }

    private static DocProfileData getProfile(String name) throws DataException, ServiceException
    {
      return DocProfileManager.getProfile(name);
    }

    public static DocProfileData getProfileRule(String ruleName)
      throws ServiceException
    {
      return DocProfileManager.getRule(ruleName);
    }

    /**
     * Reserves the profile directory before the manager call and releases it in finally, so the
     * lock is freed even when the save throws. The other write methods below follow the same
     * pattern.
     */
    private static void createOrUpdateProfile(String name, DataBinder binder, boolean isNew, ExecutionContext cxt)
      throws DataException, ServiceException
    {
      try
      {
        FileUtils.reserveDirectory(lockDir);
        DocProfileManager.createOrUpdateProfile(name, binder, isNew, cxt);
      }
      finally
      {
        FileUtils.releaseDirectory(lockDir);
      }
    }

    private static void createOrUpdateRule(String ruleName, DataBinder binder, boolean isNew, ExecutionContext cxt)
      throws DataException, ServiceException
    {
      try
      {
        FileUtils.reserveDirectory(lockDir);
        DocProfileManager.createOrUpdateRule(ruleName, binder, isNew, cxt);
      }
      finally
      {
        FileUtils.releaseDirectory(lockDir);
      }
    }

    private static void deleteProfile(String profileName, ExecutionContext cxt) throws DataException, ServiceException
    {
      try
      {
        FileUtils.reserveDirectory(lockDir);
        DocProfileManager.deleteProfile(profileName, cxt);
      }
      finally
      {
        FileUtils.releaseDirectory(lockDir);
      }
    }

    private static void deleteProfileRule(String ruleName, ExecutionContext cxt) throws DataException, ServiceException
    {
      try
      {
        FileUtils.reserveDirectory(lockDir);
        DocProfileManager.deleteRule(ruleName, cxt);
      }
      finally
      {
        FileUtils.releaseDirectory(lockDir);
      }
    }
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
