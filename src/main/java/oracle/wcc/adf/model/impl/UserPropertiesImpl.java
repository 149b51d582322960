/* The properties of an authenticated user of a session. */
package oracle.wcc.adf.model.impl;

import oracle.wcc.adf.model.UserProperties;
import oracle.wcc.adf.model.WccSession;

final class UserPropertiesImpl implements UserProperties
{
  private final WccSession m_WccSession;

  UserPropertiesImpl(WccSession wccSession)
  {
    m_WccSession = wccSession;
  }
}
