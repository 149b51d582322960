/*
 * Stand-in of the upgrade framework: one step of the upgrade plan, a component and its plug-in,
 * read from the plan file (properties):
 *   component, plugin (class), bundle (the plug-in's messages), oracleHome, domainRoot,
 *   datasources (name:user,...), input.TAG (the value of an input the plug-in asks for, e.g. DOMAIN_DIR),
 *   schema.TAG.name, .password, .connect, .type (Oracle, EBR, Microsoft SQL Server, DB2), .dbaName,
 *   .dbaPassword, .edition, .version (the version the schema is upgraded to).
 */
package oracle.ias.update.plan;

import java.util.Properties;

public class PlanStep
{
  protected final Properties m_plan;

  public PlanStep(Properties plan)
  {
    m_plan = plan;
  }

  public String get(String key)
  {
    String value = m_plan.getProperty(key);
    return (value == null || value.trim().isEmpty()) ? null : value.trim();
  }

  public String getSchemaValue(String tag, String key)
  {
    return get("schema." + tag + "." + key);
  }
}
