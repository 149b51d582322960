/*
 * The connections to content repositories the user may use.
 */
package oracle.imaging.ui.model.cache;

import oracle.imaging.Connection;

public class ListRepositoryConnectionsCache extends ListConnectionsCache
{
    protected Connection.Ability getAbility()
    {
        return Connection.Ability.REPOSITORY;
    }
}
