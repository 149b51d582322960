/* Stand-in of the host server core: the column layouts of document rule definitions. */
package zendatra.shared;

public class DocProfileScriptUtils
{
  /** RuleFields: the field name and its type come first. */
  public static final String[] DP_FIELD_RULE_COLUMNS = {"dpRuleFieldName", "dpRuleFieldType", "dpRuleFieldPosition"};

  /** ActivationRuleClauses: condition name, clause text, events, actions, flags. */
  public static final String[] DP_RULE_ACTIVATION_COLUMNS = {"dpRuleClauseName", "dpRuleClause", "dpEvent",
    "dpAction", "dpFlag"};
}
