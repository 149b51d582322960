/* A query of the content profiles. */
package oracle.wcc.adf.model;

import oracle.wcc.adf.model.util.UnmodifiableArrayList;

public class ProfileQuery extends AbstractQuery
{
  /**
   * Stays null until setProfiles is called.
   */
  private UnmodifiableArrayList<Profile> m_Profiles;

  public UnmodifiableArrayList<Profile> getProfiles()
  {
    return m_Profiles;
  }

  public void setProfiles(UnmodifiableArrayList<Profile> value)
  {
    m_Profiles = value;
  }

  @Override
  protected Object getSortField()
  {
    // Null here means the query names no sort field.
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
    // The query hands itself to ProfileManager's shared instance, which carries out the whole
    // request.
    ProfileManager.getInstance().query(this);
  }


}
