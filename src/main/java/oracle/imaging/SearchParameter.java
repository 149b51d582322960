/*
 * A parameter of a stored search: its name, prompt, operator and default value.
 */
package oracle.imaging;

import java.io.Serializable;

/**
 * Holds one parameter definition of a Search as plain values read through getters only. The no-arg
 * constructor leaves every reference field null and both flags false.
 */
public class SearchParameter implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String name;
  private String prompt;
  private Search.Operator operator;
  private SearchValue defaultValue;
  private boolean readOnly;
  private boolean required;
  /**
   * Assigned exactly as the definition returns it. The constructor makes no copy of its own.
   */
  private java.util.List<Search.Operator> possibleOperators;
  private String operatorText;
  private PickList picklist;

  public SearchParameter()
  {
  }

  /**
   * Reads all nine properties from the definition, so definition must not be null.
   */
  public SearchParameter(Search.ParameterDefinition definition)
  {
    name = definition.getName();
    prompt = definition.getPrompt();
    operator = definition.getOperator();
    defaultValue = definition.getDefaultValue();
    readOnly = definition.isReadOnly();
    required = definition.isRequired();
    possibleOperators = definition.getPossibleOperators();
    operatorText = definition.getOperatorText();
    picklist = definition.getPicklist();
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

  /** The parameter's name, as a search argument names it. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public String getParameterName()
  {
    return name;
  }

  /**
   * Returns the same field as getOperator. JsonIgnore keeps JSON output to that single operator
   * property.
   */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public Search.Operator getDefaultOperator()
  {
    return operator;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public boolean isRequired()
  {
    return required;
  }

  public java.util.List<Search.Operator> getPossibleOperators()
  {
    return possibleOperators;
  }

  public String getOperatorText()
  {
    return operatorText;
  }

  public PickList getPicklist()
  {
    return picklist;
  }
}
