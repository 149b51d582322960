/*
 * Defines the contract a section handler fulfils for CmuSection, which forwards each call to it
 * unchanged, along with shared table layouts and type codes. Per the method comments, doPreAction
 * runs once before and doPostAction once after the per-item doImport or doExport calls for a
 * section. The boolean results report whether an item or step should go ahead.
 * retrieveSectionItems always receives the lower-cased section ID from CmuSection.getID.
 */
package cmu;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;

/**
 * Custom Migration Utility Interface for Section-specific logic. This interface needs
 * to be implemented by each feature that wants to use CMU for its deployment.
 */
public interface CmuSectionInterface
{
	/**
	 * Same release string that the classes return from idcVersionInfo.
	 */
	public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 66719 $";

	/**
	 * Column order that every retrieveSectionItems result must follow. SectionID comes first, and
	 * CmuSection.getSectionItemPrimaryKey falls back to that name when no key is configured.
	 */
	public static final String[] SECTION_ITEM_FIELDS = new String[] 
																{ "SectionID",
																	"SectionItemName",
																	"SectionItemDescription",
																	"SectionItemValue" };
	/**
	 * Three-column layout of name, type and value rows.
	 */
	public static final String[] SECTION_EXPORT_TABLE_COLUMNS = new String[] 
			 													{ "name", "type", "value" };

	/**
	 * Distinct codes 0 to 3, naming file, string, result set and binder kinds of value.
	 */
	public static final int FILE_TYPE = 0;
	public static final int STRING_TYPE = 1;
	public static final int RSET_TYPE = 2;
	public static final int BINDER_TYPE = 3;

	/**
	 * retrieves all items that are part of this section. Results must be in SECTION_ITEM_FIELDS format.
	 * @param sectionToLoad The section identifier to retrieve items for.
	 * @param ws Current workspace.
	 * @param ctx Current execution context.
	 * @return returns the full list of found items.
	 */
	public DataResultSet retrieveSectionItems(String sectionToLoad, Workspace ws, ExecutionContext ctx)
		throws ServiceException;

	/**
	 * Calculates all dependencies of given item.
	 */
	public void calculateDependencies(String sectionID, String sectionItem, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
		throws ServiceException;

	/**
	 * Function that is called once before CMU action of any item in this
	 * section is called. Implementing class may update taskData information
	 * as necessary.
	 * @param command export/import action to be performed
	 * @param target target of the import/export
	 */
	public boolean doPreAction(String command, String target, DataResultSet items, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx);

	/**
	 * Function that determines if a feature is supposed to be imported.
	 * Implementing class may be of the form of an if-statement that returns true
	 * if item should be imported.
	 * @param sectionID includes section name
	 * @param sectionItem item name to import.
	 * @param ws DB workspace
	 * @param taskData task data for this deployment.
	 * @return true if item should be imported.
	 */
	public boolean doImport(String sectionID, String sectionItem, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx);

	/**
	 * Function that determines if a feature is supposed to be exported.
	 * Implementing class may be of the form of an if-statement that returns true
	 * if item should be exported.
	 * @param sectionID includes section name
	 * @param sectionItem item name to export.
	 * @param ws DB workspace
	 * @param taskData task data for this deployment.
	 * @return true if item should be exported.
	 */
	public boolean doExport(String sectionID, String sectionItem, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx);

	/**
	 * Function that is called once after CMU action of any item in this
	 * section is called. Implementing class may update taskData information
	 * as necessary.
	 * @param command export/import action to be performed
	 * @param target target of the import/export
	 */
	public boolean doPostAction(String command, String target, DataResultSet items, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx);
}
