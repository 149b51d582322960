/*
 * What a search asks the repository about one field of an application: the application, the
 * field (or none) and the document property (or none).
 */
package oracle.imaging.repository;

import oracle.imaging.Application;
import oracle.imaging.Search;

public class GetSearchApplicationItemData
{
  private final Application application;
  private final Application.FieldDefinition field;
  private final Search.Condition.Property property;

  public GetSearchApplicationItemData(Application application, Application.FieldDefinition field,
                                      Search.Condition.Property property)
  {
    this.application = application;
    this.field = field;
    this.property = property;
  }

  public Application getApplication()
  {
    return application;
  }

  public Application.FieldDefinition getField()
  {
    return field;
  }

  public Search.Condition.Property getProperty()
  {
    return property;
  }
}
