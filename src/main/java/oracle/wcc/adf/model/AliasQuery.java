/* A query of the aliases whose names hold a text. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

/**
 * Holds the aliases found and passes the whole query to AliasManager; it adds no settings of its
 * own, so only what is set on AbstractQuery reaches the manager.
 */
public class AliasQuery extends AbstractQuery
{
  /**
   * Stays null until setAliases is called, so getAliases answers null before any result has been
   * stored.
   */
  private UnmodifiableArrayList<Alias> m_Aliases;

  public UnmodifiableArrayList<Alias> getAliases()
  {
    return m_Aliases;
  }

  public void setAliases(UnmodifiableArrayList<Alias> value)
  {
    m_Aliases = value;
  }

  /**
   * Both sort hooks answer null, so this query names no sort field and no direction.
   */
  @Override
  protected Object getSortField()
  {
    return null;
  }

  @Override
  protected SortDirection getSortDirection()
  {
    return null;
  }

  @Override
  public void executeQuery()
  {
    AliasManager.getInstance().query(this);
  }


}
