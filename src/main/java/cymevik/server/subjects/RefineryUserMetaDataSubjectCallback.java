/*
 * Keeps the user metadata definition table in SharedObjects and its file copy, usermeta.hda, in
 * step on each subject refresh. cacheMetaData does all the work while holding a directory
 * reservation. The reservation is released in finally, so a failed read or write never leaves the
 * directory reserved.
 */
package cymevik.server.subjects;

import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.SubjectCallbackAdapter;
import zendatra.shared.SharedObjects;

import java.io.File;

public class RefineryUserMetaDataSubjectCallback  extends SubjectCallbackAdapter {
	  public RefineryUserMetaDataSubjectCallback() {
		  super();
	  }

	  public void refresh(String subject) throws DataException, ServiceException {
		cacheMetaData();
	  }

	  public void cacheMetaData() throws DataException, ServiceException {
		String userMetaDir = DirectoryLocator.getAppDataDirectory() + "users/config/";

		  // The directory must exist and be prepared for locking before reserveDirectory can hold
		  // it.
		  FileUtils.checkOrCreateDirectoryPrepareForLocks(userMetaDir, 3, true);
	    FileUtils.reserveDirectory(userMetaDir);
	    try
	    {
		      DataBinder binder = null;
		      DataResultSet rset = null;
		      File file = new File(userMetaDir + "usermeta.hda");

		      boolean isNew = true;
		      // An unreadable file only produces a warning. isNew stays true, so the branch below
		      // rebuilds the file from the shared table instead of failing.
		      try
		      {
		        if (file.exists())
		        {
		          binder = ResourceUtils.readDataBinder(userMetaDir, "usermeta.hda");
		          isNew = false;
		        }
		      }
		      catch (Exception e)
		      {
		        SystemUtils.warn(e, "!csUserMetaFileWillBeRebuilt");
		      }
		      if (isNew)
		      {
		        binder = new DataBinder();
		        rset = SharedObjects.getTable("UserMetaDefinition");

		        binder.addResultSet("UserMetaDefinition", rset);
		        // For a new file, the shared table is written out as it is.
		        ResourceUtils.serializeDataBinder(userMetaDir, "usermeta.hda", binder, true, false);
		      }
		      else
		      {
		        DataResultSet newRset = SharedObjects.getTable("UserMetaDefinition");
		        rset = (DataResultSet)binder.getResultSet("UserMetaDefinition");
		        // For an existing file, the file's table is the base. The shared table's fields
		        // are merged into it, and the result then replaces the shared table.
		        rset.mergeFields(newRset);

		        SharedObjects.putTable("UserMetaDefinition", rset);
		      }
	    }
	    finally
	    {
	    	FileUtils.releaseDirectory(userMetaDir);
	    }
	  }

	  public static Object idcVersionInfo(Object o)
	  {
		return "releaseInfo=dev,releaseRevision=$Rev: 71010 $";
	  }
	}
