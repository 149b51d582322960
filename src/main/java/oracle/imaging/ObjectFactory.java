/*
 * Supplies one creation method per data type, including the nested types of Application, Input and
 * Search. Each method returns a new instance built with that type's no-argument constructor.
 * Nothing is cached or shared, so every call yields a separate object that the caller owns. The
 * factory holds no state, so any instance, or a freshly created one, gives the same results.
 */
package oracle.imaging;

/**
 *  Object factory creating new instances of the imaging data classes.
 */
public class ObjectFactory {

  /**
   * ctor for object factory
   */
  public ObjectFactory() {}

  /**
   * Creates a new application instance
   * @return an instance of the application class
   */
  public Application createApplication() {
    // Returns the Application just as its default constructor leaves it; properties and field
    // definitions come from their own methods below.
    return new Application();
  }

  /**
   * Creates a blank properties object for the application
   * @return an empty properties object
   */
  public Application.Properties createApplicationProperties() {
    // Nested types are built through their enclosing class, so this returns
    // Application.Properties, which is distinct from Input.Properties and Search.Properties below.
    return new Application.Properties();
  }

  /**
   * Creates an empty fielddefinition object
   * @return an instance of fielddefinition
   */
  public Application.FieldDefinition createFieldDefinition() {
    return new Application.FieldDefinition();
  }

  /**
   * Creates an instance of fieldmap
   * @return an instance of a fieldmap object
   */
  public Input.FieldMap createFieldMap() {
    // Input.FieldMap, Input.Mappings, Input.Properties and Input.SourceProperties each come from a
    // separate method, and none of these calls links one object to another.
    return new Input.FieldMap();
  }

  /**
   * Create an Input object instance
   * @return generated input object
   */
  public Input createInput() {
    return new Input();
  }

  /**
   * Builds a mapping object
   * @return a new mapping object
   */
  public Input.Mappings createInputMappings() {
    return new Input.Mappings();
  }

  /**
   * Builds an input properties object
   * @return a new properties object
   */
  public Input.Properties createInputProperties() {
    return new Input.Properties();
  }

  /**
   * creates an input source properties object
   * @return a new source properties object
   */
  public Input.SourceProperties createInputSourceProperties() {
    return new Input.SourceProperties();
  }

  /**
   * Builds a picklist object
   * @return a new picklist object
   */
  public PickList createPickList() {
    // PickList is an ArrayList, and its constructor adds nothing, so the result is an empty list
    // ready for TypedValue entries.
    return new PickList();
  }

  /**
   * Creates a search object
   * @return a new search object
   */
  public Search createSearch() {
    return new Search();
  }

  /**
   * Builds a search parameter definition
   * @return a new parameter definition
   */
  public Search.ParameterDefinition createSearchParameterDefinition() {
    return new Search.ParameterDefinition();
  }

  /**
   * Builds a search properties object
   * @return a new properties object
   */
  public Search.Properties createSearchProperties() {
    return new Search.Properties();
  }

  /**
   * Builds a search result object
   * @return a new search result object
   */
  public Search.Result createSearchResult() {
    return new Search.Result();
  }

  /**
   * Builds a search resultset object
   * @return a new search resultset object
   */
  public Search.ResultSet createSearchResultSet() {
    return new Search.ResultSet();
  }

  /**
   * Creates a basic search condition
   * @return an empty search condition
   */
  public Search.Condition createSearchCondition() {
    // Search.Condition and Search.Conjunction are created separately; combining them into a search
    // is left to the caller.
    return new Search.Condition();
  }

  /**
   * Builds a search conjunction
   * @return a new conjunction
   */
  public Search.Conjunction createSearchConjunction() {
    return new Search.Conjunction();
  }

  /**
   * Creates a searchArgument
   * @return an empty search argument object
   */
  public SearchArgument createSearchArgument() {
    // SearchArgument is published under the XML type name SearchParameter, yet it is a different
    // Java class from the SearchParameter returned by the next method.
    return new SearchArgument();
  }

  /**
   * creates a searchparameter
   * @return an empty search parameter object
   */
  public SearchParameter createSearchParameter() {
    return new SearchParameter();
  }

  /**
   * builds an empty searchvalue
   * @return an empty search value object
   */
  public SearchValue createSearchValue() {
    return new SearchValue();
  }

  /**
   * builds a new batch object
   * @return a new batch object
   */
  public Batch createBatch() {
    return new Batch();
  }
  
  /**
   * Ignores its argument and returns the same release-info string as the other classes in the
   * package.
   */
  static public Object idcVersionInfo(Object pkg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
