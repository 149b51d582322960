/*
 * Routes cache-data updates for a file descriptor to the external storage implementor chosen for
 * it, and falls back to the base metadata handling when there is no external storage or no
 * implementor. init must run first, because it fetches the ExternalStorage provider object that
 * updateCacheData checks.
 */
package zendatra.filestore.filesystem;

import zendatra.common.ExecutionContext;
import zendatra.filestore.ExternalStorage;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;

import java.util.Map;

/**
 * Metadata implementor for the file system File Store that hands cache data updates
 * to an external storage implementor when one is available.
 */
public class FileSystemMetadataImplementor extends BaseMetadataImplementor
{
	/**
	 * Reference to external storage interface used to physically manage directories
	 */
	protected ExternalStorage m_extStorage;

    @Override
    public void init(JaldeTro fileStore, Provider fsProvider)
    {
        // If the provider has no ExternalStorage object, the field stays null and every update
        // goes to the base class.
        super.init(fileStore, fsProvider);
        // Common references
        m_extStorage = (ExternalStorage)fsProvider.getProviderObject("ExternalStorage");
    }

    @Override
    public void updateCacheData(IdcFileDescriptor fileDesc,
	Map cacheData, ExecutionContext cxt)
    {
        if (m_extStorage != null)
        {
            ExternalStorageImplementor impl = null;
            try
            {
                impl = m_extStorage.retrieveImplementorForRule(fileDesc, cacheData, cxt);
            }
            catch (Exception ignore)
            {
                // A failure in the rule-based lookup is swallowed, and the descriptor's default
                // implementor is asked for instead.
                impl = m_extStorage.getImplementor(fileDesc, null);
            }
            if (impl != null)
            {
                impl.updateCacheData(fileDesc, cacheData, cxt);
                // When an implementor handles the update, the base class handling is skipped.
                return;
            }
        }
        super.updateCacheData(fileDesc, cacheData, cxt);
    }

    public static Object idcVersionInfo(Object parameter)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 59640 $";
    }
}
