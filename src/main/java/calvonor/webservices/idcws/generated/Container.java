/* The content of a generic SOAP message's document: its fields, result sets and option lists. */
package calvonor.webservices.idcws.generated;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * When marshalled, all Field elements come first, then ResultSet, then OptionList, whatever order
 * they were added in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Container", propOrder = {"field", "resultSet", "optionList"})
public class Container
{
  @XmlElement(name = "Field")
  protected List<Field> field;
  @XmlElement(name = "ResultSet")
  protected List<ResultSet> resultSet;
  @XmlElement(name = "OptionList")
  protected List<OptionList> optionList;

  // Created on the first call, so callers always get a list and add to it directly; an empty list
  // writes no elements.
  public List<Field> getField()
  {
    if (field == null)
    {
      field = new ArrayList<Field>();
    }
    return field;
  }

  // Created lazily, as getField is.
  public List<ResultSet> getResultSet()
  {
    if (resultSet == null)
    {
      resultSet = new ArrayList<ResultSet>();
    }
    return resultSet;
  }

  // Created lazily, as getField is.
  public List<OptionList> getOptionList()
  {
    if (optionList == null)
    {
      optionList = new ArrayList<OptionList>();
    }
    return optionList;
  }
}
