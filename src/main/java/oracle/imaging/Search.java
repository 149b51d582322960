/*
 * A search: its parameters, the condition trees over each application it searches, and the
 * columns its results show.
 */
package oracle.imaging;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means XML binds the fields below, not the getters. A new Search has null properties
 * and empty lists of parameters, application expressions and result columns.
 */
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

  /**
   * The parts of a search that a SectionSet names.
   */
  public static enum SectionFlag
  {
    NAME, DESCRIPTION, PROPERTIES, PARAMETERS, EXPRESSIONS, RESULT_COLUMNS, SECURITY, PERMISSIONS, HISTORY
  }

  /**
   * AND and OR join two nodes in a Conjunction; the remaining operators are taken by conditions
   * and by parameters.
   */
  public static enum Operator
  {
    AND, OR, NOT, EQUAL, NOT_EQUAL, EQUAL_TEXT, NOT_EQUAL_TEXT, GREATER_THAN, GREATER_THAN_OR_EQUAL, LESS_THAN, LESS_THAN_OR_EQUAL, BEGINS_WITH, ENDS_WITH, CONTAINS
  }

  /**
   * Holds the flags in an EnumSet kept by BaseSectionSet. Unlike the set in Input, it has no
   * no-argument constructor and no sections accessor, so it is only built through the factories
   * below.
   */
  public static class SectionSet extends BaseSectionSet<SectionFlag>
  {
    private static final long serialVersionUID = 1L;

    private SectionSet(java.util.EnumSet<SectionFlag> set)
    {
      super(set);
    }

    public static SectionSet of(SectionFlag... flags)
    {
      // For example, of(PARAMETERS, EXPRESSIONS) builds a set that holds those two flags.
      return new SectionSet(of(SectionFlag.class, flags));
    }

    public static SectionSet allExcept(SectionFlag... flags)
    {
      // Passes the excluded flags on to the inherited allExcept, which makes the set.
      return new SectionSet(allExcept(SectionFlag.class, flags));
    }

    public static SectionSet all()
    {
      // Calls allExcept with an empty list of exclusions.
      return allExcept();
    }
  }

  /** How the search presents itself. */
  public static class Properties implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * instructions starts null and maxRows starts 0 until they are set.
     */
    private String instructions;
    private int maxRows;

    /** The most results the search returns; 0 leaves it to the repository. */
    public int getMaxRows()
    {
      return maxRows;
    }

    public void setMaxRows(int maxRows)
    {
      this.maxRows = maxRows;
    }

    public String getInstructions()
    {
      return instructions;
    }

    public void setInstructions(String instructions)
    {
      this.instructions = instructions;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public String getSearchInstructions()
    {
      // A second name for instructions that reads and writes the same field. JsonIgnore on this
      // pair leaves the JSON with a single instructions property.
      return instructions;
    }

    @com.fasterxml.jackson.annotation.JsonIgnore
    public void setSearchInstructions(String instructions)
    {
      this.instructions = instructions;
    }
  }

  /** A parameter the caller of the search fills in. */
  public static class ParameterDefinition implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * A parameter starts with no operator, no default value, no pick list and an empty list of
     * possible operators, and is neither read-only nor required.
     */
    private String name;
    private String prompt;
    /**
     * The same field backs getOperator and getDefaultOperator.
     */
    private Operator operator;
    private SearchValue defaultValue;
    private boolean readOnly;
    private boolean required;
    private List<Operator> possibleOperators = new ArrayList<Operator>();
    private String operatorText;
    private PickList picklist;
    private NameId picklistApplication;
    private NameId picklistField;

    public String getName()
    {
      return name;
    }

    public void setName(String name)
    {
      this.name = name;
    }

    public String getPrompt()
    {
      return prompt;
    }

    public void setPrompt(String prompt)
    {
      this.prompt = prompt;
    }

    public Operator getOperator()
    {
      return operator;
    }

    public void setOperator(Operator operator)
    {
      this.operator = operator;
    }

    /** The operator the parameter's condition takes unless the caller gives another. */
    public Operator getDefaultOperator()
    {
      // Reads the same field as getOperator, so setting either setOperator or setDefaultOperator
      // changes what both return.
      return operator;
    }

    public void setDefaultOperator(Operator operator)
    {
      this.operator = operator;
    }

    /** The text shown for the operator instead of its name. */
    public String getOperatorText()
    {
      return operatorText;
    }

    public void setOperatorText(String operatorText)
    {
      this.operatorText = operatorText;
    }

    /** The values the caller chooses from, when the parameter has a pick list. */
    public PickList getPicklist()
    {
      return picklist;
    }

    public void setPicklist(PickList picklist)
    {
      this.picklist = picklist;
    }

    /** The application and field whose pick list the parameter offers. */
    public NameId getPicklistApplication()
    {
      return picklistApplication;
    }

    public void setPicklistApplication(NameId picklistApplication)
    {
      this.picklistApplication = picklistApplication;
    }

    public NameId getPicklistField()
    {
      return picklistField;
    }

    public void setPicklistField(NameId picklistField)
    {
      this.picklistField = picklistField;
    }

    /** Whether the caller may not change the parameter's value. */
    public boolean isReadOnly()
    {
      return readOnly;
    }

    public void setReadOnly(boolean readOnly)
    {
      this.readOnly = readOnly;
    }

    /** Whether the search needs a value for the parameter. */
    public boolean isRequired()
    {
      return required;
    }

    public void setRequired(boolean required)
    {
      this.required = required;
    }

    /** The other operators the caller may choose. */
    public List<Operator> getPossibleOperators()
    {
      return possibleOperators;
    }

    public void setPossibleOperators(List<Operator> possibleOperators)
    {
      this.possibleOperators = possibleOperators;
    }

    public SearchValue getDefaultValue()
    {
      return defaultValue;
    }

    public void setDefaultValue(SearchValue defaultValue)
    {
      this.defaultValue = defaultValue;
    }
  }

  /** One document found, with the values of the result columns. */
  public static class Result implements java.io.Serializable
  {
    /**
     * A result built with the no-argument constructor carries only what its setters give it.
     */
    private static final long serialVersionUID = 1L;

    private String documentId;
    private List<TypedValue> columnValues = new ArrayList<TypedValue>();
    private Document document;

    public Result()
    {
    }

    /**
     * The id comes from the document, so the document must not be null; a null document throws
     * NullPointerException here.
     */
    public Result(Document document, List<TypedValue> columnValues)
    {
      this.document = document;
      this.documentId = document.getId();
      this.columnValues = columnValues;
    }

    /** The document found: the one the result was made with, else one of the document id. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public Document getDocument()
    {
      // A result that has only an id, such as one filled by setDocumentId, gets a Document holding
      // that id alone. It is stored in the field, so later calls return the same object, and a
      // later setDocumentId does not change it. With neither a document nor an id, this returns
      // null.
      if (document == null && documentId != null)
      {
        document = new Document();
        document.setId(documentId);
      }
      return document;
    }

    public String getDocumentId()
    {
      return documentId;
    }

    public void setDocumentId(String documentId)
    {
      this.documentId = documentId;
    }

    public List<TypedValue> getColumnValues()
    {
      return columnValues;
    }

    public void setColumnValues(List<TypedValue> columnValues)
    {
      this.columnValues = columnValues;
    }
  }

  /** The documents a search found. */
  public static class ResultSet implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Both lists start empty and resultsTruncated starts false.
     */
    private List<String> columnTitles = new ArrayList<String>();
    private List<Result> results = new ArrayList<Result>();
    private boolean resultsTruncated;

    /** The column titles. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public List<String> getColumns()
    {
      // The same list as getColumnTitles under a second name; JsonIgnore keeps it out of JSON.
      return columnTitles;
    }

    /** The number of documents found. */
    @com.fasterxml.jackson.annotation.JsonIgnore
    public int getTotalResults()
    {
      // Counts the results held in this set, so a truncated search reports only the rows it
      // returned.
      return results.size();
    }

    /** Whether the search stopped at its most rows. */
    public boolean areResultsTruncated()
    {
      return resultsTruncated;
    }

    public void setResultsTruncated(boolean resultsTruncated)
    {
      this.resultsTruncated = resultsTruncated;
    }

    public List<String> getColumnTitles()
    {
      return columnTitles;
    }

    public void setColumnTitles(List<String> columnTitles)
    {
      this.columnTitles = columnTitles;
    }

    public List<Result> getResults()
    {
      return results;
    }

    public void setResults(List<Result> results)
    {
      this.results = results;
    }
  }

  /**
   * A node of a condition tree: a condition (a leaf) or a conjunction of two nodes; in JSON (the
   * REST services) the node's kind follows from its fields.
   */
  @javax.xml.bind.annotation.XmlSeeAlso({Conjunction.class, Condition.class})
  @com.fasterxml.jackson.annotation.JsonTypeInfo(use = com.fasterxml.jackson.annotation.JsonTypeInfo.Id.DEDUCTION)
  @com.fasterxml.jackson.annotation.JsonSubTypes({@com.fasterxml.jackson.annotation.JsonSubTypes.Type(Conjunction.class),
    @com.fasterxml.jackson.annotation.JsonSubTypes.Type(Condition.class)})
  @com.fasterxml.jackson.annotation.JsonIgnoreProperties(value = "leaf", allowGetters = true)
  public static abstract class Node implements java.io.Serializable
  {
    // Jackson's DEDUCTION picks the subtype from which properties the JSON holds: operator with
    // leftOperand and rightOperand gives a Conjunction, and fields such as fieldDefinition or
    // searchValue give a Condition. The leaf property is written but ignored on input, because
    // isLeaf is fixed by the subtype.
    private static final long serialVersionUID = 1L;

    public abstract boolean isLeaf();

    // False unless set, so a node is shown in parentheses only when the tree's grouping calls for
    // them.
    private boolean alwaysDisplayParentheses;

    /** Whether the search builder shows the node in parentheses (the user put it in them). */
    public boolean getAlwaysDisplayParentheses()
    {
      return alwaysDisplayParentheses;
    }

    public void setAlwaysDisplayParentheses(boolean alwaysDisplayParentheses)
    {
      this.alwaysDisplayParentheses = alwaysDisplayParentheses;
    }

    /** The operator of the node: a conjunction's AND or OR, a condition's comparison. */
    public Operator getSearchOperator()
    {
      // A node returns null unless its subclass overrides this; Conjunction returns its operator,
      // and Condition returns its own searchOperator field.
      return null;
    }

    public Node getLeftOperand()
    {
      // Null for a Condition, which does not override this and so has no operands; only a
      // Conjunction returns a child.
      return null;
    }

    public Node getRightOperand()
    {
      return null;
    }
  }

  /** Two nodes joined by AND or OR. */
  public static class Conjunction extends Node
  {
    private static final long serialVersionUID = 1L;

    /**
     * The fields have no setters, so they are filled by the constructor or by binding. The
     * constructor does not check that the operator is AND or OR. For example, (A AND B) OR C
     * becomes Conjunction(OR, Conjunction(AND, A, B), C).
     */
    private Operator operator;
    private Node leftOperand;
    private Node rightOperand;

    public Conjunction()
    {
    }

    public Conjunction(Operator operator, Node leftOperand, Node rightOperand)
    {
      this.operator = operator;
      this.leftOperand = leftOperand;
      this.rightOperand = rightOperand;
    }

    @Override
    public boolean isLeaf()
    {
      return false;
    }

    public Operator getOperator()
    {
      return operator;
    }

    @Override
    @com.fasterxml.jackson.annotation.JsonIgnore
    public Operator getSearchOperator()
    {
      // Returns the same field as getOperator; JsonIgnore leaves the JSON with only the operator
      // property.
      return operator;
    }

    @Override
    public Node getLeftOperand()
    {
      return leftOperand;
    }

    @Override
    public Node getRightOperand()
    {
      return rightOperand;
    }
  }

  /** A condition on a field or a document property, with an operator and a value or parameter. */
  public static class Condition extends Node
  {
    private static final long serialVersionUID = 1L;

    public static enum Property
    {
      CREATE_DATE, CREATED_BY_NAME, UCMDOCUMENTID, BATCHID, DOCUMENT_CONTENT
    }

    /**
     * The condition compares either a field (fieldDefinition) or a document property (property)
     * with either a fixed searchValue or the value of the parameter named parameterName.
     */
    private NameId fieldDefinition;
    private Property property;
    private Operator searchOperator;
    private SearchValue searchValue;
    private String parameterName;

    public NameId getFieldDefinition()
    {
      return fieldDefinition;
    }

    public void setFieldDefinition(NameId fieldDefinition)
    {
      this.fieldDefinition = fieldDefinition;
    }

    public Property getProperty()
    {
      return property;
    }

    public void setProperty(Property property)
    {
      this.property = property;
    }

    public Operator getSearchOperator()
    {
      return searchOperator;
    }

    public void setSearchOperator(Operator searchOperator)
    {
      this.searchOperator = searchOperator;
    }

    public SearchValue getSearchValue()
    {
      return searchValue;
    }

    public void setSearchValue(SearchValue searchValue)
    {
      this.searchValue = searchValue;
    }

    public String getParameterName()
    {
      return parameterName;
    }

    public void setParameterName(String parameterName)
    {
      this.parameterName = parameterName;
    }

    @Override
    public boolean isLeaf()
    {
      return true;
    }

    /** Whether the condition is on a document property rather than a field. */
    public boolean isProperty()
    {
      // Depends only on property: with CREATE_DATE set this is true, even when fieldDefinition is
      // also set.
      return property != null;
    }
  }

  /** The condition tree over one application. */
  public static class ApplicationExpression implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * One expression pairs one application with the root of its condition tree; the search keeps
     * one per application it searches.
     */
    private NameId applicationId;
    private Node searchTree;

    public NameId getApplicationId()
    {
      return applicationId;
    }

    public void setApplicationId(NameId applicationId)
    {
      this.applicationId = applicationId;
    }

    public Node getSearchTree()
    {
      return searchTree;
    }

    public void setSearchTree(Node searchTree)
    {
      this.searchTree = searchTree;
    }

    public ApplicationExpression()
    {
    }

    public ApplicationExpression(NameId applicationId, Node searchTree)
    {
      this.applicationId = applicationId;
      this.searchTree = searchTree;
    }
  }

  /** A column of the results and the fields that fill it. */
  public static class ResultColumn implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    private String columnTitle;
    /**
     * Starts empty, so a new column is filled by no fields until some are added.
     */
    private List<SelectedField> selectedFields = new ArrayList<SelectedField>();

    public String getColumnTitle()
    {
      return columnTitle;
    }

    public void setColumnTitle(String columnTitle)
    {
      this.columnTitle = columnTitle;
    }

    public List<SelectedField> getSelectedFields()
    {
      return selectedFields;
    }

    public void setSelectedFields(List<SelectedField> selectedFields)
    {
      this.selectedFields = selectedFields;
    }
  }

  /** A field or document property of an application's documents that fills a result column. */
  public static class SelectedField implements java.io.Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * All three start null; a selection names its application and either a field or a document
     * property.
     */
    private NameId applicationId;
    private NameId fieldId;
    private DocumentProperty property;

    public NameId getApplicationId()
    {
      return applicationId;
    }

    public void setApplicationId(NameId applicationId)
    {
      this.applicationId = applicationId;
    }

    public NameId getFieldId()
    {
      return fieldId;
    }

    public void setFieldId(NameId fieldId)
    {
      this.fieldId = fieldId;
    }

    public DocumentProperty getProperty()
    {
      return property;
    }

    public void setProperty(DocumentProperty property)
    {
      this.property = property;
    }

    public static enum DocumentProperty
    {
      DOCUMENT_ID, CREATE_DATE, CREATED_BY_NAME, UCMDOCUMENTID, BATCHID, SIZE
    }
  }

  /**
   * properties starts null; the three lists start empty and are replaced, not copied, by their
   * setters.
   */
  private Properties properties;
  private List<ParameterDefinition> parameters = new ArrayList<ParameterDefinition>();
  private List<ApplicationExpression> searchExpressions = new ArrayList<ApplicationExpression>();
  private List<ResultColumn> resultColumns = new ArrayList<ResultColumn>();

  public Properties getProperties()
  {
    return properties;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }

  public List<ParameterDefinition> getParameterDefinitions()
  {
    // getParameterDefinitions and getParameters return the same list, and setParameters and
    // setParameterDefinitions both replace it, so each pair is one property under two names.
    return parameters;
  }

  public List<ParameterDefinition> getParameters()
  {
    return parameters;
  }

  public void setParameterDefinitions(List<ParameterDefinition> parameters)
  {
    this.parameters = parameters;
  }

  /** The search's instructions to its caller. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public String getSearchInstructions()
  {
    // Null when the search has no properties; otherwise it returns the instructions, which may
    // themselves be null.
    return (properties == null) ? null : properties.getInstructions();
  }

  public void addApplicationExpression(ApplicationExpression applicationExpression)
  {
    // Appends to the list currently held; after setSearchExpressions has put in a list that cannot
    // grow, such as one from List.of, this throws UnsupportedOperationException.
    searchExpressions.add(applicationExpression);
  }

  public void setParameters(List<ParameterDefinition> parameters)
  {
    this.parameters = parameters;
  }

  public List<ApplicationExpression> getSearchExpressions()
  {
    return searchExpressions;
  }

  public void setSearchExpressions(List<ApplicationExpression> searchExpressions)
  {
    this.searchExpressions = searchExpressions;
  }

  public List<ResultColumn> getResultColumns()
  {
    return resultColumns;
  }

  public void setResultColumns(List<ResultColumn> resultColumns)
  {
    this.resultColumns = resultColumns;
  }

  public Search()
  {
  }

  public Search(String name)
  {
    super(name);
  }

  @Override
  public SystemSecurity.SystemArea getDefinitionSecurityArea()
  {
    // Searches answer to the SEARCHES area of system security.
    return SystemSecurity.SystemArea.SEARCHES;
  }
}
