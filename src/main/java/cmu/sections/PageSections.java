/*
 * Moves server pages between the repository and a task data set by calling PageHandler as a
 * service with different PageFunction values. getPageBinder fetches one page's binder and serves
 * export and dependency calculation. doExport stores that binder under section_item and, for saved
 * reports, adds the header and numbered page files from the savedtables directory. doImport sends
 * the stored binder back as a save request and rewrites those report files. Each page records a
 * dependency on its security group.
 */
package cmu.sections;

import cmu.CmuSectionInterface;
import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.resource.ResourceUtils;
import zendatra.server.PageHandler;
import zendatra.shared.ComponentClassFactory;

import java.io.File;
import java.io.IOException;

public class PageSections implements CmuSectionInterface {

	public void calculateDependencies(String section, String item,
			Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
			throws ServiceException {
		boolean isImport = false;
		try {
			// If the option cannot be read, the error is logged and the method continues as an
			// export, reading the page from the server.
			isImport = taskData.checkActionOption("isImport");
		} catch (DataException d) {
			taskData.error(d, "csCmuErrorExecutingAction");
		}

		DataBinder binder = null;
		if (isImport) {
			// Page import is done in a two step process. First, the pages are
			// imported into the task data set. Then, doImport loads
			// each page into the repository.
			binder = taskData.getResultBinder(section + "_" + item);
		} else {
			try {
				// Get the page's binder template (from doExport)
				binder = getPageBinder(item, ctx);
			} catch (Exception e) {
				throw new ServiceException(e);
			}
		}

		// getAllowMissing tolerates an absent security group, and the dependency on the
		// securitygroups section is recorded for this item either way.
		String secGroup = binder.getAllowMissing("dSecurityGroup");
		taskData
				.addDependency(item, "securitygroups", secGroup);
	}

	/**
	 * This method should return all the items for the specified section. If
	 * there are no items for a section, return null.
	 */
	public DataResultSet retrieveSectionItems(String section, Workspace ws,
			ExecutionContext ctx) throws ServiceException {
		// Will be used to return the list of pages
		DataResultSet drset = new DataResultSet();

		// Call PageHandler to get a list of pages
		PageHandler ph = (PageHandler) ComponentClassFactory
				.createClassInstance("PageHandler",
						"zendatra.server.PageHandler",
						"!csPageHandlerCreationError");

		DataBinder serviceBinder = new DataBinder();
		// GetPageList fills PageList and, when available, PageMap into this binder.
		serviceBinder.putLocal("PageFunction", "GetPageList");

		ph.executeService(serviceBinder, ctx);
		// The empty set created above is replaced by the handler's PageList.
		drset = (DataResultSet) (serviceBinder.getResultSet("PageList"));
		DataResultSet pageMap = (DataResultSet) (serviceBinder
				.getResultSet("PageMap"));
		// Without a PageMap the bare page list is returned.
		if (pageMap == null) {
			return drset;
		}
		try {
			// PageMap's columns are added first, and then its rows are merged in by matching
			// PageName, so each page row gains its map values.
			drset.mergeFields(pageMap);
			drset.merge("PageName", pageMap, true);
		} catch (DataException d) {
			// Merge failures are wrapped so callers only handle ServiceException.
			throw new ServiceException(d);
		}
		return drset;
	}

	/**
	 * This method should do any processing or validation for a section's items.
	 * This includes extracting the necessary data from the task data set and
	 * validating its existence. If there are no items for a section, simply
	 * return true
	 */
	public boolean doPreAction(String type, String section,
			DataResultSet items, Workspace ws, CmuTaskActionData taskData,
			ExecutionContext ctx) {
		return true;
	}

	/**
	 * This should do any post-action required by a section. As example of
	 * post-action processing include clearing the cache. A successSet is
	 * passed here that specifies the items that were successfully added,
	 * deleted, imported, or exported. If the Section module does a one-time
	 * action upon the section, then check for successSet.isEmpty in which
	 * case nothing has been succeeded.
	 */
	public boolean doPostAction(String type, String section,
			DataResultSet successSet, Workspace ws, CmuTaskActionData taskData,
			ExecutionContext ctx) {
		return true;
	}

	/**
	 * Implement this method if the Section supports imports. Returns false if
	 * import fails.
	 */
	public boolean doImport(String section, String item, Workspace ws,
			CmuTaskActionData taskData, ExecutionContext ctx) {
		boolean isSuccess = true;
		boolean isOverwrite = false;
		String infoStr;

		// First, try to get the current page binder. Will get thrown into
		// the generic exception handler if it doesn't exist.
		boolean pageExists;
		try {
			// If the isOverwrite option cannot be read, the import stops before any page is
			// touched.
			isOverwrite = taskData.checkActionOption("isOverwrite");
			pageExists = true;
		} catch (DataException d) {
			taskData.error(d, "csCmuActionOptionNotFound");
			return false;
		}

		try {
			// Existence is tested by fetching the page; any exception counts as the page not
			// existing.
			getPageBinder(item, ctx);
		} catch (Exception e) {
			pageExists = false;
		}

		// doExport stored this binder under section_item; it is reused as the save request sent to
		// PageHandler.
		DataBinder serviceBinder = taskData.getResultBinder(section + "_"
				+ item);

		// A new page is always saved, and an existing page is saved only when overwrite is set;
		// otherwise the item is reported as already present.
		if (!pageExists || isOverwrite) {
			// Try to import the page if it doesn't already exists
			if (!pageExists) {
				serviceBinder.putLocal("IsNewPage", "1");
			}
			// Switches the stored page binder into a SavePage request.
			serviceBinder.putLocal("PageFunction", "SavePage");

			try {
				// Call PageHandler's save page function to import pages
				PageHandler ph = (PageHandler) ComponentClassFactory
						.createClassInstance("PageHandler",
								"zendatra.server.PageHandler",
								"!csPageHandlerCreationError");
				// The info message tells an update apart from an add.
				infoStr = pageExists ? "csCmuSectionUpdatingItem"
						: "csCmuSectionAddingItem";
				taskData.info(LocaleUtils.encodeMessage(infoStr, null, item));
				ph.executeService(serviceBinder, ctx);
				
				// Write the report data out if this is a Saved Report.
				if( serviceBinder.getLocal("PageType").equals("SavedReport") ){
					// A saved report keeps its table data in savedtables/ under the handler's page
					// directory, as item~hdr.hda plus item~1.hda through item~N.hda.
					String reportDataDir = ph.m_pageDir + "savedtables/";
					FileUtils.checkOrCreateDirectory(reportDataDir, 2);
					String headerFileName = item + "~hdr.hda";
					// The header file must resolve inside the savedtables directory, or the item
					// fails.
					if (!isFileInDirectory(reportDataDir, headerFileName)) {
						throw new ServiceException(LocaleUtils.encodeMessage(
								"csCmuErrorImportingItem", null, item));
					}
					
					// First write out the header data to a hda file.
					DataBinder pageBinder = taskData.getResultBinder(section + "_"
							+ item + "_header");
					// The header binder carries NumPages, which sets how many page files follow.
					ResourceUtils.serializeDataBinder(reportDataDir, headerFileName, pageBinder, true, false);
					
					// Then go through and write all the page result sets to 
					// separate files.
					int numPages = NumberUtils.parseInteger(pageBinder.getLocal("NumPages"), -1) ;
					// NumPages becomes -1 when it is missing or not a number, so no page files are
					// written; with NumPages 3, item~1.hda to item~3.hda are written.
					for( int i=1; i <= numPages; i++ ){
						String fileName = item + "~" + i + ".hda";
						// Each page file gets the same containment check as the header.
						if (!isFileInDirectory(reportDataDir, fileName)) {
							throw new ServiceException(LocaleUtils.encodeMessage(
									"csCmuErrorImportingItem", null, item));
						}
						pageBinder = taskData.getResultBinder(section + "_"
								+ item + "_page_" + i);
						ResourceUtils.serializeDataBinder(reportDataDir, fileName, pageBinder, true, false);
					}
				}
			} catch (ServiceException s1) {
				// A save or write failure marks this page failed, and report files written before
				// it remain.
				taskData.error(s1, LocaleUtils.encodeMessage(
						"csCmuErrorImportingItem", null, item));
				isSuccess = false;
			}
		} else {
			// If the page already exist and overwrite is not chosen
			taskData.error(null, LocaleUtils.encodeMessage(
					"csCmuItemAlreadyExists", null, item));
			// The existing page is left unchanged.
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Implement this method if the Section supports exports. Returns false if
	 * export fails.
	 */
	public boolean doExport(String section, String item, Workspace ws,
			CmuTaskActionData taskData, ExecutionContext ctx) {
		DataBinder serviceBinder = null;
		try {
			// Throws if the page does not exist, which is reported as an export error below.
			serviceBinder = getPageBinder(item, ctx);
		
			// Export the data binders for saved reports
			if( serviceBinder.getLocal("PageType").equals("SavedReport") ){
				PageHandler ph = (PageHandler) ComponentClassFactory.createClassInstance("PageHandler",
								"zendatra.server.PageHandler",
								"!csPageHandlerCreationError");

				DataBinder pageBinder = new DataBinder();
				// This is the same savedtables path that doImport writes to.
				String reportDataDir = ph.m_pageDir + "savedtables/";
				String headerFileName = item + "~hdr.hda";
				// The fresh binder is filled from the header file, and NumPages below is read from
				// it.
				ResourceUtils.serializeDataBinder(reportDataDir, headerFileName, pageBinder, false, true);
				taskData.addResultBinder(section + "_" + item + "_header", pageBinder);	
				
				// As in doImport, a missing NumPages gives -1 and no page binders; page i is kept
				// under section_item_page_i.
				int numPages = NumberUtils.parseInteger(pageBinder.getLocal("NumPages"), -1) ;
				for( int i=1; i <= numPages; i++ ){
					pageBinder = new DataBinder();
					String fileName = item + "~" + i + ".hda";
					ResourceUtils.serializeDataBinder(reportDataDir, fileName, pageBinder, false, true);
					taskData.addResultBinder(section + "_" + item + "_page_" + i, pageBinder);
				}
			}
		} catch (Exception e) {
			// If any part fails, nothing is added under section_item for this page.
			taskData.error(e, LocaleUtils.encodeMessage(
					"csCmuErrorExportingItem", null, item));
			return false;
		}
		// The main page binder is added only after every saved report part succeeded.
		taskData.addResultBinder(section + "_" + item, serviceBinder);

		return true;
	}

	/**
	 * Get a binder for the specified page. This is also used as a template for
	 * the dependency calculations.
	 */
	public static DataBinder getPageBinder(String item, ExecutionContext ctx)
			throws ServiceException {
		// Call PageHandler to get the page
		PageHandler ph = (PageHandler) ComponentClassFactory
				.createClassInstance("PageHandler",
						"zendatra.server.PageHandler",
						"!csPageHandlerCreationError");
		// Each call uses a new handler and binder; the GetPage request names the page through
		// PageName.
		DataBinder serviceBinder = new DataBinder();
		serviceBinder.putLocal("PageFunction", "GetPage");
		serviceBinder.putLocal("PageName", item);

		// The handler fills the same binder with the page data, and that binder is returned.
		ph.executeService(serviceBinder, ctx);
		return serviceBinder;
	}

	/**
	 * Both paths are resolved canonically, following ".." and links. The file is accepted only if
	 * it lies strictly below dir, and an IOException counts as outside.
	 */
	private static boolean isFileInDirectory(String dir, String fileName) {
		try {
			File base = new File(dir).getCanonicalFile();
			File target = new File(base, fileName).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns a fixed descriptive string and ignores its argument.
	 */
	public static Object idcVersionInfo(Object obj) {
		return "releaseInfo=dev,releaseRevision=$Rev: 76089 $";
	}
}
