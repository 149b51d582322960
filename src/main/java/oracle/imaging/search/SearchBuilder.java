/*
 * Finds the parts of applications that searches are built from.
 */
package oracle.imaging.search;

import oracle.imaging.Application;
import oracle.imaging.NameId;

public class SearchBuilder
{
  /** The field of the application with the id, or the name when the id is 0; null when there is none. */
  public static Application.FieldDefinition findFieldDefinition(Application application, NameId fieldId)
  {
    if (fieldId == null)
    {
      return null;
    }
    for (Application.FieldDefinition field : application.getFieldDefinitions())
    {
      if (fieldId.getId() > 0 ? field.getId() == fieldId.getId() : field.getName().equalsIgnoreCase(fieldId.getName()))
      {
        return field;
      }
    }
    return null;
  }
}
