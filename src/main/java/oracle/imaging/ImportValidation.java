/*
 * A definition of an import that cannot be imported as it is, with the errors found in it.
 */
package oracle.imaging;

import java.util.ArrayList;
import java.util.List;

public class ImportValidation
{
  private final ImportDefinitionType definitionType;
  private final String name;
  private final List<ValidationError> validationErrors = new ArrayList<ValidationError>();

  public ImportValidation(ImportDefinitionType definitionType, String name)
  {
    this.definitionType = definitionType;
    this.name = name;
  }

  public ImportDefinitionType getDefinitionType()
  {
    return definitionType;
  }

  public String getName()
  {
    return name;
  }

  /** The definition validated, by its name. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public NameId getDefinitionNameId()
  {
    return new NameId(name);
  }

  public List<ValidationError> getValidationErrors()
  {
    return validationErrors;
  }
}
