/*
 * The list of applications that the administration navigation shows and refreshes, kept apart from the
 * list other pages read so each is invalidated on its own.
 */
package oracle.imaging.ui.model.cache;

public class ListManagedApplicationsCache extends ListApplicationsCache
{
}
