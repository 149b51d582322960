/*
 * The list of connections that the administration navigation shows and refreshes, kept apart from the
 * list other pages read so each is invalidated on its own.
 */
package oracle.imaging.ui.model.cache;

public class ListManagedConnectionsCache extends ListConnectionsCache
{
}
