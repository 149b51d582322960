/*
 * The connections to workflow servers the user may use.
 */
package oracle.imaging.ui.model.cache;

import oracle.imaging.Connection;

public class ListBpelConnectionsCache extends ListConnectionsCache
{
    protected Connection.Ability getAbility()
    {
        return Connection.Ability.WORKFLOW;
    }
}
