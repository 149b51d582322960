/*
 * Folder item factory for the trash folder. Child listings and lookups are limited to items whose
 * fApplication is "framework.trash", and lookups on any parent other than the trash folder return
 * nothing or zero. The filter is applied by placing foldersFilterParams, filesFilterParams and
 * fApplication on the shared m_binder before calling the base factory. Those values are removed
 * afterwards, so later retrievals through the same binder are not filtered. Every override also
 * sets bit 1 in the flags before delegating.
 */
package zendatra.folders.trash;

import zendatra.common.IdcStringBuilder;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.QueryUtils;
import zendatra.folders.BaseFolders;
import zendatra.folders.FolderItem;
import zendatra.folders.FolderItemFactoryImplementor;
import zendatra.folders.FolderItemFactoryUtils;

import java.util.ArrayList;
import java.util.List;

public class TrashFolderItemFactoryImplementor extends FolderItemFactoryImplementor 
{
	@Override
	public DataResultSet retrieveChildrenAsDataResultSet(FolderItem parent, int flags) throws DataException, ServiceException
	{
		DataResultSet rset = new DataResultSet();
		// Only the trash folder has children here; any other parent gets an empty result set.
		try {
		if(TrashFolderUtils.isTrashFolder(parent)) {
			flags|= 1;
			m_binder.putLocal("foldersFilterParams", "fApplication");
			m_binder.putLocal("filesFilterParams", "fApplication");
			m_binder.putLocal("fApplication", "framework.trash");
			rset = super.retrieveChildrenAsDataResultSet(parent, flags);
		}
		} finally {
		// The filter is removed even when it was never set, which leaves the binder without these
		// keys in every case.
		m_binder.removeLocal("foldersFilterParams");
		m_binder.removeLocal("filesFilterParams");
		m_binder.removeLocal("fApplication");
		}
		return rset;
	}

	@Override
	public List<FolderItem> retrieveChildren(FolderItem parent, int flags) throws DataException, ServiceException
	{
		List<FolderItem> childrenList = new ArrayList<FolderItem>();
		// Same trash-only filtering as above, but returning FolderItem objects. A non-trash parent
		// yields an empty list.
		try {
		if(TrashFolderUtils.isTrashFolder(parent)) {
			flags|= 1;
			m_binder.putLocal("foldersFilterParams", "fApplication");
			m_binder.putLocal("filesFilterParams", "fApplication");
			m_binder.putLocal("fApplication", "framework.trash");
			childrenList = super.retrieveChildren(parent, flags);
		}
		} finally {
		m_binder.removeLocal("foldersFilterParams");
		m_binder.removeLocal("filesFilterParams");
		m_binder.removeLocal("fApplication");
		}
		return childrenList;
	}

	@Override
	public FolderItem retrieveChildItem(FolderItem parent, String childName, int flags) throws DataException, ServiceException
	{
		// Unlike the listing methods, this one applies the trash filter whatever the parent is.
		flags|= 1;
		m_binder.putLocal("foldersFilterParams", "fApplication");
		m_binder.putLocal("filesFilterParams", "fApplication");
		m_binder.putLocal("fApplication", "framework.trash");
		FolderItem item;
		try {
			item = super.retrieveChildItem(parent, childName, flags);
		} finally {
			m_binder.removeLocal("foldersFilterParams");
			m_binder.removeLocal("filesFilterParams");
			m_binder.removeLocal("fApplication");
		}
		return item;
	}

	@Override
	public int getChildFilesCount(BaseFolders framework, FolderItem parent, int flags) throws DataException, ServiceException
	{
		// A non-trash parent reports 0 children. A return of -1 means the count query gave no row
		// or an unparsable value.
		if(!TrashFolderUtils.isTrashFolder(parent)) {
			return 0;
		}
		String queryText = "SELECT COUNT(*) as childFilesCount FROM FolderFiles";
		IdcStringBuilder whereClause = new IdcStringBuilder("fApplication = 'framework.trash' AND fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);
		// doSorting is set to "0" for the COUNT query and is left on the framework binder
		// afterwards.
		framework.m_binder.putLocal("doSorting", "0");
		DataResultSet countRset = FolderItemFactoryUtils.retrieveResultsForQuery(framework, queryText, whereClause, framework.m_service, framework.m_binder, flags);

		if (countRset.first()) {
			String childFilesCount = countRset.getStringValue(0);
			return NumberUtils.parseInteger(childFilesCount, -1);
		}
		return -1;
	}

	@Override
	public int getChildFoldersCount(BaseFolders framework, FolderItem parent, int flags) throws DataException, ServiceException
	{
		// Mirrors getChildFilesCount but counts FolderFolders rows: 0 for a non-trash parent, -1
		// when no usable count is returned.
		if(!TrashFolderUtils.isTrashFolder(parent)) {
			return 0;
		}
		String queryText = "SELECT COUNT(*) as childFoldersCount FROM FolderFolders";
		IdcStringBuilder whereClause = new IdcStringBuilder("fApplication = 'framework.trash' AND fParentGUID = ");
		QueryUtils.appendValueWithQuotes(whereClause, parent.m_id);
		framework.m_binder.putLocal("doSorting", "0");
		DataResultSet countRset = FolderItemFactoryUtils.retrieveResultsForQuery(framework, queryText, whereClause, framework.m_service, framework.m_binder, flags);

		if (countRset.first()) {
			String childFoldersCount = countRset.getStringValue(0);
			return NumberUtils.parseInteger(childFoldersCount, -1);
		}
		return -1;
	}
	
	@Override
	public FolderItem retrieveParentItem(FolderItem item, int flags) throws DataException, ServiceException {
		// These delegating overrides differ from the base factory only in setting bit 1 of the
		// flags.
		flags|= 1;
		return super.retrieveParentItem(item, flags);
	}

	@Override
	public FolderItem retrieveTargetItem(FolderItem item, int flags) throws DataException, ServiceException {
		flags|= 1;
		return super.retrieveTargetItem(item, flags);
	}

	@Override
	public DataResultSet retrieveFolderMetadataDefaults(FolderItem folder, int flags) throws DataException, ServiceException {
		flags|= 1;
		return super.retrieveFolderMetadataDefaults(folder, flags);
	}

	/**
	 * Returns a fixed release-info string.
	 */
	public static Object idcVersionInfo(Object parameter)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 98768 $";
	}
}
