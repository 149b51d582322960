/* Stand-in of the application framework (ADF): the saved queries of a search form. */
package oracle.adf.view.rich.model;

import java.util.List;
import java.util.Map;

public abstract class QueryModel
{
  public abstract QueryDescriptor create(String name, QueryDescriptor base);

  public abstract void delete(QueryDescriptor descriptor);

  public abstract List<AttributeDescriptor> getAttributes();

  public abstract List<QueryDescriptor> getSystemQueries();

  public abstract List<QueryDescriptor> getUserQueries();

  public abstract void reset(QueryDescriptor descriptor);

  public abstract void setCurrentDescriptor(QueryDescriptor descriptor);

  public abstract void update(QueryDescriptor descriptor, Map<String, Object> uiHints);
}
