/*
 * A parameter of a stored search: its name, prompt, operator and default value.
 */
package oracle.imaging;

import java.io.Serializable;

public class SearchParameter implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String prompt;
  private Search.Operator operator;
  private SearchValue defaultValue;

  public SearchParameter()
  {
  }

  public SearchParameter(Search.ParameterDefinition definition)
  {
    name = definition.getName();
    prompt = definition.getPrompt();
    operator = definition.getOperator();
    defaultValue = definition.getDefaultValue();
  }

  public String getName()
  {
    return name;
  }

  public String getPrompt()
  {
    return prompt;
  }

  public Search.Operator getOperator()
  {
    return operator;
  }

  public SearchValue getDefaultValue()
  {
    return defaultValue;
  }
}
