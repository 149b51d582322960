/*
 * What an import did with one definition: its kind, whether it was created or modified, and the
 * definition it became.
 */
package oracle.imaging;

public class ImportSummary
{
  public static enum DefinitionStatus
  {
    CREATED, MODIFIED
  }

  private final ImportDefinitionType definitionType;
  private final DefinitionStatus status;
  private final NameId definition;

  public ImportSummary(ImportDefinitionType definitionType, DefinitionStatus status, NameId definition)
  {
    this.definitionType = definitionType;
    this.status = status;
    this.definition = definition;
  }

  public ImportDefinitionType getDefinitionType()
  {
    return definitionType;
  }

  public DefinitionStatus getStatus()
  {
    return status;
  }

  public NameId getDefinition()
  {
    return definition;
  }

  /** The definition and its status, under the names the import page reads. */
  @com.fasterxml.jackson.annotation.JsonIgnore
  public NameId getDefinitionNameId()
  {
    return definition;
  }

  @com.fasterxml.jackson.annotation.JsonIgnore
  public DefinitionStatus getDefinitionStatus()
  {
    return status;
  }
}
