/*
 * The conversions of a conversions definition document, each an SSConversionRule found by its
 * name.
 */
package jalvivex.definition;

import java.util.LinkedHashMap;
import java.util.Map;

public class SSConversionsDefinition
{
  protected Map<String, SSConversionRule> m_conversions = new LinkedHashMap<String, SSConversionRule>();

  public void addConversion(SSConversionRule rule)
  {
    m_conversions.put(rule.m_name, rule);
  }

  public SSConversionRule getConversion(String name)
  {
    return m_conversions.get(name);
  }
}
