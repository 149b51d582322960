/*
 * Points the searches and inputs of an import at the applications the import made or changed: the
 * ids of the exporting system's applications and fields become those of this system's.
 */
package oracle.imaging.importexport;

import java.util.Map;

import oracle.imaging.ImportData;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.Search;

public class IdResolver
{
  /** An exported application's id here and its fields' ids here, by their exported ids. */
  public static class IdMapping
  {
    private final long applicationId;
    private final Map<Long, Long> fieldIds;

    public IdMapping(long applicationId, Map<Long, Long> fieldIds)
    {
      this.applicationId = applicationId;
      this.fieldIds = fieldIds;
    }
  }

  private final ImportData importData;
  private final Map<Long, IdMapping> dataMapping;

  public IdResolver(ImportData importData, Map<Long, IdMapping> dataMapping)
  {
    this.importData = importData;
    this.dataMapping = dataMapping;
  }

  public void resolve()
  {
    for (Search search : importData.getSearches())
    {
      for (Search.ApplicationExpression expression : search.getSearchExpressions())
      {
        IdMapping mapping = resolve(expression.getApplicationId());
        if (mapping != null)
        {
          resolve(expression.getSearchTree(), mapping);
        }
      }
      for (Search.ResultColumn column : search.getResultColumns())
      {
        for (Search.SelectedField field : column.getSelectedFields())
        {
          IdMapping mapping = resolve(field.getApplicationId());
          if (mapping != null)
          {
            resolveField(field.getFieldId(), mapping);
          }
        }
      }
    }
    for (Input input : importData.getInputs())
    {
      if (input.getMappings() != null)
      {
        resolve(input.getMappings().getApplication());
      }
    }
  }

  /** The mapping of the application, whose id it takes; null for an application the import does not hold. */
  private IdMapping resolve(NameId application)
  {
    IdMapping mapping = (application == null) ? null : dataMapping.get(application.getId());
    if (mapping != null)
    {
      application.setId(mapping.applicationId);
    }
    return mapping;
  }

  private void resolve(Search.Node node, IdMapping mapping)
  {
    if (node instanceof Search.Condition)
    {
      resolveField(((Search.Condition) node).getFieldDefinition(), mapping);
    }
    else if (node != null)
    {
      resolve(node.getLeftOperand(), mapping);
      resolve(node.getRightOperand(), mapping);
    }
  }

  private static void resolveField(NameId field, IdMapping mapping)
  {
    Long id = (field == null) ? null : mapping.fieldIds.get(field.getId());
    if (id != null)
    {
      field.setId(id);
    }
  }
}
