/*
 * A single search term: a parameter name, a Search.Operator and a SearchValue. It is bound to XML
 * through its getter and setter pairs and published under the XML type name SearchParameter rather
 * than its own class name.
 */
package oracle.imaging;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A search argument: a parameter name, an operator and a search value.
 */
@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlType(namespace = "http://imaging.oracle/", name = "SearchParameter")
public class SearchArgument
{
  private String parameterName;
  private Search.Operator operatorValue;
  private SearchValue parameterValue;

  /**
   * Empty constructor.
   */
  public SearchArgument()
  {
    // Leaves all three fields null.
    super();
  }

  /**
   * Copy constructor.
   * 
   * @param original
   */
  public SearchArgument(SearchArgument original)
  {
    // Copies references, so the copy and the original share one SearchValue and a change to that
    // value shows in both; the original must not be null.
    parameterName = original.getParameterName();
    operatorValue = original.getOperatorValue();
    parameterValue = original.getParameterValue();
  }

  /**
   * Constructor with a parameter name and value.
   * 
   * @param parameterName 
   * @param parameterValue
   */
  public SearchArgument(String parameterName, SearchValue parameterValue)
  {
    super();
    // The operator is not set here and stays null until setOperatorValue is called.
    this.parameterName = parameterName;
    this.parameterValue = parameterValue;
  }

  public void setParameterName(String parameterName)
  {
    this.parameterName = parameterName;
  }

  public String getParameterName()
  {
    return parameterName;
  }

  public void setParameterValue(SearchValue parameterValue)
  {
    this.parameterValue = parameterValue;
  }

  public SearchValue getParameterValue()
  {
    return parameterValue;
  }

  public void setOperatorValue(Search.Operator operatorValue)
  {
    this.operatorValue = operatorValue;
  }

  public Search.Operator getOperatorValue()
  {
    return operatorValue;
  }

  /**
   * Ignores its argument and returns the fixed release-info string.
   */
  static public Object idcVersionInfo(Object pkg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }

}
