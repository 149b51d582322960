/*
 * Finds the parts of applications that searches are built from.
 */
package oracle.imaging.search;

import oracle.imaging.Application;
import oracle.imaging.NameId;
import oracle.imaging.SearchValue;

public class SearchBuilder
{
  /** A new, empty search: no name yet, default properties, no parameters, expressions or columns. */
  public static oracle.imaging.Search createSearch()
  {
    oracle.imaging.Search search = new oracle.imaging.Search();
    search.setProperties(new oracle.imaging.Search.Properties());
    return search;
  }

  /** Whether two name ids name the same thing: the same id, or the same name when either id is 0. */
  public static boolean compareIds(NameId a, NameId b)
  {
    if (a == null || b == null)
    {
      return a == b;
    }
    return (a.getId() > 0 && b.getId() > 0) ? a.getId() == b.getId() : a.getName() != null && a.getName().equalsIgnoreCase(b.getName());
  }

  /** Whether a search value holds a value to search for: present and not blank text. */
  public static boolean isValueValid(SearchValue value)
  {
    return value != null && value.getValue() != null && !value.getStringValue().trim().isEmpty();
  }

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
