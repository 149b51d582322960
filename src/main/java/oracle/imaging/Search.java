/*
 * A stored search: its parameters, the conditions over the applications it searches and the
 * columns its results show.
 */
package oracle.imaging;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "search")
@XmlType(name = "Search")
@XmlAccessorType(XmlAccessType.FIELD)
public class Search extends Definition
{
  private static final long serialVersionUID = 1L;

  public static enum Ability
  {
    VIEW, MODIFY, DELETE, GRANTACCESS
  }

  public static enum SectionFlag
  {
    NAME, PROPERTIES, PARAMETERS, EXPRESSIONS, RESULT_COLUMNS, SECURITY, PERMISSIONS, HISTORY
  }

  public static enum Operator
  {
    AND, OR, NOT, EQUAL, NOT_EQUAL, EQUAL_TEXT, NOT_EQUAL_TEXT, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, BEGINS_WITH, ENDS_WITH, CONTAINS
  }

  public static class SectionSet extends BaseSectionSet<SectionFlag>
  {
    private static final long serialVersionUID = 1L;

    private SectionSet(java.util.EnumSet<SectionFlag> set)
    {
      super(set);
    }

    public static SectionSet of(SectionFlag... flags)
    {
      return new SectionSet(of(SectionFlag.class, flags));
    }

    public static SectionSet allExcept(SectionFlag... flags)
    {
      return new SectionSet(allExcept(SectionFlag.class, flags));
    }
  }

  public static class Properties implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class ParameterDefinition implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class Result implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class ResultSet implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class Node implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class Condition implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class Conjunction implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class ApplicationExpression implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class ResultColumn implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public static class SelectedField implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;
  }

  public Search()
  {
  }

  public Search(String name)
  {
    super(name);
  }

  @Override
  public String getDefinitionTypeName()
  {
    return "Search";
  }

  @Override
  public SystemSecurity.SystemArea getDefinitionSecurityArea()
  {
    return SystemSecurity.SystemArea.SEARCHES;
  }
}
