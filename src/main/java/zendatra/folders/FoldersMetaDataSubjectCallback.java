/*
 * Rebuilds the folder metadata defaults and refreshes inherited folder security, metadata and
 * fields when its subject is refreshed. The rebuild is skipped when no database workspace is
 * present.
 */
package zendatra.folders;

import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.server.Service;
import zendatra.server.SubjectCallbackAdapter;

public class FoldersMetaDataSubjectCallback extends SubjectCallbackAdapter
{
  @Override
  public void refresh(String subject) throws DataException, ServiceException
  {
    if (m_workspace == null)
    {
      Report.trace("system", "skipping refreshDynamicFolderMetaQueries() "
                   + "because there is no database available.", null);
      return;
    }
    refreshDynamicFolderMetaQueries();
  }

  public void refreshDynamicFolderMetaQueries() throws DataException,
                                                       ServiceException
  {
    // A dummy service over the callback's workspace is built to get the folders framework object.
    Service service = FoldersServiceUtils.createDummyService(null,
                                                             m_workspace);
    BaseFolders framework = FoldersServiceUtils.getOrCreateBaseFoldersObject(service);
    // The static defaults map is replaced before refreshInheritMetaFields runs, so the refresh
    // sees the new defaults.
    BaseFolders.m_foldersMetaDefaultsFieldInfosMap =
              FoldersMetadataUtils.getFldMetadataDefaultFieldInfo(framework);
    BaseFolders.refreshInheritMetaFields(BaseFolders.F_REFRESH_SECURITY |
                                         BaseFolders.F_REFRESH_METADATA |
                                         BaseFolders.F_REFRESH_FIELDS);
  }

  public static Object idcVersionInfo(Object object)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 107544 $";
  }
}
