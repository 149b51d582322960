/*
 * Stand-in of the host server core: works out the field states of the document profile that the
 * request selects. The metadata set's trigger field value picks the profile of a storage of that
 * set (dpTriggerValue); each rule of its ProfileRules set (in the same storage) is evaluated into
 * per-field binders, whose values are merged into the request binder. Scripts are evaluated by
 * the PageMerger.
 */
package zendatra.server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.shared.DocProfileData;
import zendatra.shared.SharedObjects;
import zendatra.util.IdcVector;

public class DocProfileStates
{
  /** The postfixes, after "<field>.", of a rule's default value, default operator and derived value scripts. */
  public static final String[] COMPUTE_VALUE_MAP = {"dprDefaultCustomScript", "dprDefaultOperator", "dprDerivedCustomScript"};

  protected DataBinder m_binder;
  protected ExecutionContext m_cxt;
  protected Map m_fieldDataMap = new HashMap();
  protected Map m_fieldToRuleMap = new HashMap();
  protected boolean m_isRequest = true;
  protected boolean m_isSubmit;
  protected boolean m_isPreview;

  public void init(DataBinder binder, ExecutionContext cxt)
  {
    m_binder = binder;
    m_cxt = cxt;
    m_isSubmit = "1".equals(binder.getLocal("isSubmit"));
    m_isPreview = "1".equals(binder.getLocal("isPreview"));
  }

  public void loadDocumentProfile(String metadataSet, boolean isIncoming, ExecutionContext cxt)
    throws DataException, ServiceException
  {
    String triggerField = DocProfileManager.getTriggerField(metadataSet, cxt);
    String triggerValue = (triggerField == null) ? null : m_binder.getAllowMissing(triggerField);
    if (triggerValue == null || triggerValue.length() == 0)
    {
      return;
    }
    DataResultSet listing = DocProfileManager.getListingSet(metadataSet, cxt);
    int index = listing.getFieldIndex("dpTriggerValue");
    if (index < 0 || listing.findRow(index, triggerValue) == null)
    {
      return;
    }
    String storageName = listing.getStringValueByName("dpStorageName");
    String profileName = listing.getStringValueByName("dpName");
    DocProfileData profile = DocProfileManager.getProfile(storageName, profileName, cxt);
    if (profile == null)
    {
      return;
    }
    cxt.setCachedObject("ProfileData", profile);
    m_binder.putLocal("dpName", profileName);
    PageMerger merger = new PageMerger(m_binder, cxt);
    DataResultSet rules = (DataResultSet)profile.getData().getResultSet("ProfileRules");
    for (boolean more = rules != null && rules.first(); more; more = rules.next())
    {
      DocProfileData rule = DocProfileManager.getRule(storageName, rules.getStringValueByName("dpRuleName"), cxt);
      if (rule != null)
      {
        evaluateRule(rule, profileName, merger);
      }
    }
    for (Object data : m_fieldDataMap.values())
    {
      m_binder.getLocalData().putAll(((DataBinder)data).getLocalData());
    }
    // the components finish the evaluation of the profile cached as ProfileData
    zendatra.shared.PluginFilters.filter("finishProfileEvaluation", (cxt instanceof Service) ? ((Service)cxt).getWorkspace()
      : null, m_binder, cxt);
  }

  /** Records each field of the rule's RuleFields set, with its default and derived values. */
  protected void evaluateRule(DocProfileData ruleData, String profileName, PageMerger pageMerger)
    throws DataException, ServiceException
  {
    DataResultSet fields = (DataResultSet)ruleData.getData().getResultSet("RuleFields");
    for (boolean more = fields != null && fields.first(); more; more = fields.next())
    {
      String fieldName = fields.getStringValue(0);
      DataBinder fieldInfo = new DataBinder();
      m_fieldDataMap.put(fieldName, fieldInfo);
      m_fieldToRuleMap.put(fieldName, ruleData.getName());
      String type = getTypeScriptValue(fields.getStringValue(1));
      if (type != null && type.length() > 0)
      {
        fieldInfo.putLocal(fieldName + ":" + type, "1");
      }
      String value = computeValue(COMPUTE_VALUE_MAP[m_isSubmit ? 2 : 0], fieldName, ruleData, pageMerger);
      if (value != null)
      {
        fieldInfo.putLocal(fieldName, value);
      }
    }
  }

  /** The value of the rule's script "<field>.<key>", or null when the rule has none. */
  protected String computeValue(String key, String fieldName, DocProfileData ruleData, PageMerger pageMerger)
    throws ServiceException
  {
    String script = ruleData.getValue(fieldName + "." + key);
    if (script == null || script.length() == 0)
    {
      return null;
    }
    try
    {
      return pageMerger.evaluateScript(script);
    }
    catch (IOException e)
    {
      throw new ServiceException(e, "!csDpComputeError," + fieldName);
    }
  }

  /** Puts the rule's "<field>.dprFieldCaption" as "<field>:fieldCaption". */
  protected void computeCustomFieldData(String fieldName, DocProfileData ruleData, DataBinder fieldInfo)
  {
    String caption = ruleData.getValue(fieldName + ".dprFieldCaption");
    if (caption != null && caption.length() > 0)
    {
      fieldInfo.putLocal(fieldName + ":fieldCaption", caption);
    }
  }

  /** Marks a field whose rule restricts its option list ("<field>.dprFieldIsRestricted"). */
  protected void computeRestrictedList(String fieldName, DocProfileData ruleData, DataBinder fieldInfo)
  {
    if ("1".equals(ruleData.getValue(fieldName + ".dprFieldIsRestricted")))
    {
      fieldInfo.putLocal(fieldName + ":isRestricted", "1");
    }
  }

  /** Groups the rule's fields: each one names the others as its buddies. */
  protected void computeBuddies(IdcVector fieldNames, DocProfileData ruleData) throws ServiceException
  {
    for (Object name : fieldNames)
    {
      DataBinder fieldInfo = (DataBinder)m_fieldDataMap.get(name);
      Vector buddies = new Vector(fieldNames);
      buddies.remove(name);
      if (fieldInfo != null && !buddies.isEmpty())
      {
        fieldInfo.putLocal(name + ":buddies", String.join(",", buddies));
      }
    }
  }

  protected void handleError(Exception e, String profileName, String ruleName, String fieldName, String type,
    boolean isSubmit) throws ServiceException
  {
    throw new ServiceException(e, "!csDpComputeError_" + type + "," + profileName + "," + ruleName + "," + fieldName);
  }

  /** The field state that a rule field type names: hidden, readOnly, isRequired, excluded; edit is none. */
  protected String getTypeScriptValue(String type)
  {
    if (type == null || type.equals("edit"))
    {
      return "";
    }
    return type.equals("required") ? "isRequired" : type;
  }

  /** Sets the display attribute (column 2) of a field row to the standard field display. */
  protected void mergeInFieldInfo(String fieldName, Vector row, String[] infos)
  {
    if (row.size() > 2 && (row.elementAt(2) == null || "".equals(row.elementAt(2))))
    {
      row.setElementAt("std_meta_field_display", 2);
    }
  }
}
