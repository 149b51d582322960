package calvonor.common.filter;

import calvonor.common.ExecutionContext;
import calvonor.common.ServiceException;

import java.io.File;
import java.util.Map;

public interface PurgerInterface
{
	public static final String IDC_VERSION_INFO =
		"releaseInfo=dev,releaseRevision=$Rev: 76753 $";

	public void init(ExecutionContext cxt);

	/**
	 * Called before a file is purged.
	 *
	 * @return true if the file should be deleted
	 */
	public boolean doPreDelete(File file, Object data, Map env)
		throws ServiceException;
}
