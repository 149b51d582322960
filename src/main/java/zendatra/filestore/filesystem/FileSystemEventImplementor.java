/*
 * Reacts to file-store events for filesystem-backed descriptors, chiefly by moving a file when its
 * release state changes. notifyOfEvent gives a registered external storage implementor the whole
 * event. Otherwise it sends release and unrelease events to renameOnEvent and all other events to
 * the base class. renameOnEvent rebuilds the descriptor with the new dReleaseState; if the path
 * differs, it clears whatever occupies the target and then links, renames or copies the old file
 * there. The NativeOsUtils and ExternalStorage objects fetched in init serve the lstat check and
 * the external hand-off, and either may be null.
 */
package zendatra.filestore.filesystem;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.NativeOsUtils;
import zendatra.common.PosixStructStat;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.filestore.BasicIdcFileDescriptor;
import zendatra.filestore.ExternalStorage;
import zendatra.filestore.ExternalStorageImplementor;
import zendatra.filestore.JaldeTro;
import zendatra.filestore.IdcFileDescriptor;
import zendatra.provider.Provider;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class FileSystemEventImplementor
	extends BaseEventImplementor
{
	/**
	 * The provider's "NativeUtils" object; when it is null, renameOnEvent treats lstat as failed
	 * and moves any existing target aside.
	 */
	protected NativeOsUtils m_nativeUtils;
	protected ExternalStorage m_extStorage;

	@Override
	public void init(JaldeTro fs, Provider provider)
	{
		super.init(fs, provider);
		m_nativeUtils = (NativeOsUtils)provider.getProviderObject("NativeUtils");
		m_extStorage = (ExternalStorage)provider.getProviderObject("ExternalStorage");
	}

	@Override
	public void notifyOfEvent(IdcFileDescriptor descriptor, Map data, ExecutionContext cxt)
		throws DataException, ServiceException, IOException
	{
		// An external implementor for the descriptor takes over the event entirely, and the
		// filesystem handling below is skipped.
		if (m_extStorage != null)
		{
			ExternalStorageImplementor extStore
				= m_extStorage.retrieveImplementorForRule(
				descriptor, null, cxt);
			if (extStore != null)
			{
				extStore.notifyOfEvent(descriptor,data,cxt);
				return;
			}
		}

		String type = (String)data.get("EventType");
		if (type == null)
		{
			// A missing EventType becomes "(null)" so the string comparisons below cannot fail,
			// and the event falls through to the base handler.
			type = "(null)";
		}
		// better solution would be to create a column to check webliness in
		// this also currently isn't distinguishing between web files and
		// non-web files, who cares release and unreleasing any file will
		// top it all off.
		boolean isRelease = type.equals("event_released");
		if (isRelease || type.equals("event_unreleased"))
		{
			renameOnEvent(type, descriptor, data, cxt);
		}
		else
		{
			super.notifyOfEvent(descriptor, data, cxt);
			// might want to insure that file that we are going to use
			// is the same as the DocName file that is being set
		}
	}

	// This works for partitioned folders and files that normally reside
	// on the file system. It might be possible to extend it to handle
	// others, but there isn't any method on relating a file descriptor to
	// a db controlled file as yet.
	public void renameOnEvent(String type, IdcFileDescriptor descriptor,
		Map data, ExecutionContext cxt)
			throws DataException, ServiceException, IOException
	{
		// Linked files are left where they are.
		boolean isLinked = descriptor.isLinked();
		if (isLinked)
		{
			return;
		}

		boolean isRelease = type.equals("event_released");
		Map keyMetaData = m_fileStore.getKeyMetaData(descriptor);
		Parameters originalData = (Parameters)descriptor.get("originalData");
		ExecutionContext myContext
			= FileSystemUtils.createTemporaryContext(cxt, m_fileStore, 0);
		MapParameters params = new MapParameters(keyMetaData, originalData);
		Properties localData = new Properties();
		params = new MapParameters(localData, params);
		// Released maps to "Y" and unreleased to "O". Only this value differs from the
		// descriptor's own metadata, so the new descriptor gives the location for the new state.
		String newState = isRelease ? "Y" : "O";
		localData.put("dReleaseState", newState);
		myContext.setCachedObject("EventType", type);
		myContext.setCachedObject("Workspace", descriptor.get("Workspace"));
		Map args = new HashMap();
		args.put("isUpdateCache", "1");
		IdcFileDescriptor newDescriptor
			= m_fileStore.createDescriptor(params, args, myContext);

		// Equal descriptors mean the release state does not change the location, so nothing is
		// moved.
		if (m_fileStore.compareDescriptors(descriptor, newDescriptor, null, myContext))
		{
			return;
		}

		String oldPath = descriptor.getProperty("path");
		String newPath = newDescriptor.getProperty("path");

		if (SystemUtils.m_verbose)
		{
			Report.trace("filestore", "release event type:    " + type, null);
			Report.trace("filestore", "release event oldPath: " + oldPath, null);
			Report.trace("filestore", "release event newPath: " + newPath, null);
		}
		BasicIdcFileDescriptor basicDescriptor = (BasicIdcFileDescriptor)descriptor;
		// The passed descriptor is repointed to the new path before any file operation, so it
		// already holds newPath if a later step throws.
		basicDescriptor.put("path", newPath);

		// This is for partitioned folders report file
		String useLinkString = (String)myContext.getCachedObject("FileSystemFileStoreReleaseUseLink");
		boolean useLink = StringUtils.convertToBool(useLinkString, false);

		List methods = null;
		String partitionField = FileSystemUtils.getPartitionField(m_fileStore);
		// Linking is requested through a context flag but kept only when a partition field is
		// configured and the new partition's duplication methods include "symlink".
		if (useLink && partitionField != null)
		{
			Map newKeyMetaData = m_fileStore.getKeyMetaData(newDescriptor);
			String newPartition = (String)newKeyMetaData.get(partitionField);

			methods = FileSystemUtils.getDuplicationMethods(newPartition, m_fileStore);
			// only at the view tier would we want to create a symlink. This is the case
			// where we get the relative path and but move under the control of the web server
			if (methods.indexOf("symlink") == -1)
			{
				useLink = false;
			}
		}

		if (methods == null)
		{
			methods = FileSystemUtils.getDuplicationMethods(null, m_fileStore);
		}

		// A checkFile result of 0 is taken to mean the file is present.
		boolean oldExists = FileUtils.checkFile(oldPath, true, false) == 0;
		boolean newExists = FileUtils.checkFile(newPath, true, false) == 0;

		// If we're unreleasing an already unreleased file, or there is nothing
		// to unrelease, then just get out.
		if (!isRelease)
		{
			// For an unrelease, an existing target means the file is already in place, so only the
			// old copy is deleted; a missing source leaves nothing to do. The target-exists
			// handling below therefore runs only for releases.
			if (newExists)
			{
				FileUtils.deleteFile(oldPath);
				return;
			}
			else if (!oldExists)
			{
				return;
			}
		}

		if (newExists)
		{
			Report.trace("filestore", "the target file " + newPath + " exists and shouldn't", null);
			PosixStructStat sb = new PosixStructStat();

			int rc = -1;
			if (m_nativeUtils != null)
			{
				// this does the posix system call lstat, which returns information about
				// the file or the linked file (if a linked file exists and newPath is
				// the link).
				rc = m_nativeUtils.lstat(newPath, sb);
			}
			boolean doMove = false;
			// If lstat fails, or the target is a plain file with a single link, it is moved aside
			// to an alternate path. A symlink, or a hard link whose data has another name, is
			// simply deleted.
			if (rc != 0)
			{
				if (m_nativeUtils != null)
				{
					Report.trace("filestore", "lstat(" + newPath + ") failed: " +
						m_nativeUtils.getErrorMessage(rc), null);
				}
				else
				{
					Report.trace("filestore", "lstat(" + newPath + ") failed", null);
				}
				doMove = true;
			}
			// checks if newPath is a symlink
			else if ((sb.st_mode & NativeOsUtils.S_IFLNK) == NativeOsUtils.S_IFLNK)
			{
				// if so, we delete newPath
				Report.trace("filestore", "deleting symlink " + newPath, null);
				FileUtils.deleteFile(newPath);
			}
			// checks if newPath is a hardlink
			else if (sb.st_nlink > 1)
			{
				// if so, we delete newPath
				Report.trace("filestore", "deleting hard link " + newPath, null);
				FileUtils.deleteFile(newPath);
			}
			else
			{
				doMove = true;
			}

			if (doMove)
			{
				m_fileStore.m_fileHelper.moveFileToAlternatePath(newDescriptor, null, myContext, true);
			}
		}

		if (useLink)
		{
			// Do the symlink or hardlink while no file exists at newPath; fall back to copying.
			if (!FileSystemLinkUtils.doLink(oldPath, newPath, methods, m_fileStore))
			{
				FileUtils.copyFile(oldPath, newPath);
			}
		}
		else
		{
			// The rename honors FsIsCopyDeleteOnRename, read with the args map built above.
			boolean isCopyDelete = m_fileStore.getConfigBoolean("FsIsCopyDeleteOnRename", args, false, true);
			int flag = 0;
			if (isCopyDelete)
			{
				// rename by copy and delete
				flag = 8;
			}
			FileUtils.renameFileEx(oldPath, newPath, flag);
		}
		if (isRelease)
		{
			// After a release, the web file timestamp is refreshed for the descriptor, which now
			// points at newPath.
			super.updateWebFileTimestamp(descriptor);
		}
	}

	/**
	* Returns version information.
	*/
	public static Object idcVersionInfo(Object notUsedParam) {
		return "releaseInfo=dev,releaseRevision=$Rev: 92226 $";
	}
}
