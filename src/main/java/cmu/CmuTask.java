/*
 * Holds one task as a DataBinder: local values such as TaskName and cmuTaskVersion, a TaskSections
 * list of lower-case section IDs, and one item result set per section. A separate binder holds
 * dependency rows keyed by source section. load and copy rebuild the task from another binder,
 * keeping only sections that CmuManager still knows. addDependency feeds sortSectionList, which
 * reorders TaskSections so that each section follows the sections it depends on. Timestamps start
 * at -2 and change only through the setters or copySectionInfo.
 */
package cmu;

import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The class that represents a single CMU task. The general structure is
 * described at loadSections.
 */

public class CmuTask
{
	/** The fields used to build the task list.  Default values must be strings */
	public static final String[][] DEFAULT_TASK_FIELDS = new String[][] 
																{{ "TaskName", "" }, 
																	{ "TaskDescription", "" },
																	{ "TaskLastAction", "date" } }; 

	/** The fields that comprise a dependency list. */
	public static final String[] TASK_DEPENDENCY_FIELDS = new String[]
																{ "sourceSectionID", "sourceSectionItem",
																	"targetSectionID", "targetSectionItem",
																	"isFailedDependency" };

	/**
	 * Fresh tasks are stamped with version 2; load marks incoming binders that carry no version as
	 * 1.
	 */
	public static final String CMU_D_TASK_VERSION = "2";
	public static final String CMU_K_TASK_VERSION = "cmuTaskVersion";

	/** holds task data once successfully loaded */
	public DataBinder m_data = null;

	/** stores calculated dependency graph */
	protected DataBinder m_sectionDependencies = null;

	/**	last modification timestamp */
	protected long m_lastModifiedTs = -2;

	/** last access timestamp */
	protected long m_lastAccessTs = -2;


	/**
	 * builds an empty task
	 */
	public CmuTask()
	{
		reset();
	}

	/**
	 * load the task from the given Databinder
	 * @param data binder holding the task data; it is merged into the current binder.
	 */
	public void load(DataBinder data) throws DataException
	{
		// The version is read before merging because, after the merge, the value stamped by reset
		// would hide a missing one.
		String cmuTaskVersion = data.getAllowMissing(CMU_K_TASK_VERSION);
		m_data.merge(data);
		if (cmuTaskVersion == null)
		{
			m_data.putLocal(CMU_K_TASK_VERSION, "1");
		}
		loadSections();
	}

	public void copy(CmuTask task) throws DataException
	{
		reset();
		load(task.getTaskData());
		loadSections();
	}

	public void copySectionInfo(CmuTask task) throws DataException
	{
		// Replaces only the result sets, so local values such as TaskName stay as they are.
		// Sections, items and both timestamps come from the other task.
		m_data.clearResultSets();
		
		DataBinder taskData = task.getTaskData();
		Enumeration e = taskData.getResultSetList();
		while (e.hasMoreElements())
		{
			String key = (String)e.nextElement();
			m_data.addResultSet(key, taskData.getResultSet(key));
		}
		loadSections();
		m_lastModifiedTs = task.getLastModified();
		m_lastAccessTs = task.getLastAccess();
	}

	public DataBinder getTaskData()
	{
		return m_data;
	}

	public DataResultSet getSectionList()
	{
		return (DataResultSet)m_data.getResultSet("TaskSections");
	}

	public DataResultSet getSectionItems(String sectionID)
	{
		if (sectionID == null)
		{
			return null;
		}
		// Item sets are keyed by the lower-case ID, so any casing of sectionID finds them.
		return (DataResultSet)m_data.getResultSet(sectionID.toLowerCase());
	}

	public DataResultSet getSectionDisplayItems(String sectionID)
	{
		if (sectionID == null)
		{
			return null;
		}

		DataResultSet drset = null;
		// The display- prefix keeps display rows apart from the item set of the same section. A
		// missing set yields an empty one, never null.
		drset = (DataResultSet)m_data.getResultSet("display-" + sectionID.toLowerCase());
		if (drset == null)
		{
			drset = new DataResultSet();
		}
		return drset;
	}

	public void setSectionDisplayItems(String sectionID, DataResultSet drset)
	{
		if (sectionID != null && drset != null)
		{
			m_data.addResultSet("display-" + sectionID.toLowerCase(), drset);
		}
	}

	public void addSection(String sectionID, ResultSet sectionList)
	{
		if (sectionID == null || sectionList == null)
		{
			return;
		}

		String lwrID = sectionID.toLowerCase();
		m_data.addResultSet(lwrID, sectionList);

		DataResultSet sectionSet = getSectionList();
		// Column 0 holds the ID, so a section added twice still appears once in TaskSections,
		// though its item set is replaced.
		if (sectionSet.findRow(0, lwrID) == null)
		{
			Vector v = sectionSet.createEmptyRow();
			v.setElementAt(lwrID, 0);
			sectionSet.addRow(v);
		}
	}

	public void addDependency(String section, String currentItem, String targetSection, String targetSectionItem) 
			throws ServiceException
	{
		// Dependencies are keyed by section exactly as passed, without lower-casing, and each new
		// row starts with isFailedDependency "0".
		DataResultSet sectionDeps = (DataResultSet)m_sectionDependencies.getResultSet(section);
		if (sectionDeps == null)
		{
			sectionDeps = new DataResultSet(TASK_DEPENDENCY_FIELDS);
			m_sectionDependencies.addResultSet(section, sectionDeps);
		}
		CmuManager.trace("cmu", section + ":" + currentItem + " adding dependency " + targetSection + ":" + targetSectionItem);
		
		Vector row = new Vector();
		row.addElement(section);
		row.addElement(currentItem);
		row.addElement(targetSection);
		row.addElement(targetSectionItem);
		row.addElement("0");

		sectionDeps.addRow(row);
	}

	/**
	 * Rebuilds TaskSections in dependency order by a depth-first walk from each unvisited section.
	 * Example: if a depends on b and c has none, the list a, c becomes b, a, c. A target section
	 * that the task does not list still gets a row.
	 */
	public void sortSectionList() throws ServiceException
	{
		DataResultSet results = new DataResultSet();
		DataResultSet secList = getSectionList();
		results.copyFieldInfo(secList);
		Hashtable visitedNodes = new Hashtable();

		secList.first();
		while(secList.isRowPresent())
		{
			String key = ResultSetUtils.getValue(secList, "SectionID");
			if (visitedNodes.get(key) == null)
			{
				// Each start gets a fresh path that records the chain of dependency rows being
				// followed.
				addSectionToList(key, results, visitedNodes, new DataResultSet(TASK_DEPENDENCY_FIELDS));
			}
			secList.next();
		}

		m_data.addResultSet("TaskSections", results);
	}

	public DataResultSet getDependenciesForSection(String sectionName)
	{
		return (DataResultSet)m_sectionDependencies.getResultSet(sectionName);
	}

	public String getVersion()
	{
		return m_data.getLocal(CMU_K_TASK_VERSION);
	}

	public String getName()
	{
		return m_data.getLocal("TaskName");
	}

	public String setName(String name)
	{
		return m_data.putLocal("TaskName", name);
	}

	public String setLocal(String key, String val)
	{
		return m_data.putLocal(key, val);
	}

	public String getLocal(String key)
	{
		if (key == null)
		{
			return null;
		}
		return m_data.getLocal(key);
	}

	public long getLastModified()
	{
		return m_lastModifiedTs;
	}

	public void setLastModified(long ts)
	{
		m_lastModifiedTs = ts;
	}

	public long getLastAccess()
	{
		return m_lastAccessTs;
	}

	public void setLastAccess(long ts)
	{
		m_lastAccessTs = ts;
	}

	public DataResultSet getSectionSet()
	{
		return (DataResultSet)m_data.getResultSet("TaskSections");
	}

	/**
	 * Loads the sections listed in the task. Sections that are no longer defined
	 * are dropped; the others are registered again. Every CMU task has the following structure:
	 * Local Data:
	 * 		TaskName - name of the task
	 * 		TaskDescription - description of the task
	 *
	 * Task Sections:
	 * 		Contains the ids of the added sections with one id per row
	 * 
	 * Sections:
	 * 		One ResultSet per added section, keyed by the lower-case section id,
	 * 		holding the section items.
	 */
	protected void loadSections() throws DataException
	{
		// Walks from the set's first row. Sections that CmuManager no longer defines are removed
		// together with their items.
		DataResultSet sections = getSectionSet();
		if (sections != null)
		{
			sections.first();
		}
		while (sections != null && sections.isRowPresent())
		{
			Vector v = sections.getCurrentRowValues();
			String secID = (String)v.elementAt(0);
			
			if (CmuManager.getCmuSection(secID) == null)
			{
				sections.deleteCurrentRow();
				m_data.removeResultSet(secID);
				continue;
			}
			else
			{
				ResultSet sectionItems = m_data.getResultSet(secID);
				if (sectionItems == null)
				{
					// A known section listed without an item set leaves the task data
					// inconsistent, so loading stops.
					throw new DataException("csCmuTaskNotDefined");
				}

				// Re-adding an existing ID leaves TaskSections unchanged, because addSection skips
				// IDs already listed.
				addSection(secID, sectionItems);
			}
			sections.next();
		}
	}

	protected void reset()
	{
		m_data = new DataBinder();
		resetSections();
		m_lastModifiedTs = -2;
		m_lastAccessTs = -2;
		m_data.putLocal(CMU_K_TASK_VERSION, CMU_D_TASK_VERSION);
	}

	protected void resetSections()
	{
		// Dependency rows are dropped along with the sections they refer to.
		m_data.clearResultSets();
		m_data.addResultSet("TaskSections", new DataResultSet(new String[] {"SectionID"}));
		m_sectionDependencies = new DataBinder();
	}

	protected void addSectionToList(String section, DataResultSet results, Hashtable visitedNodes, DataResultSet currentPath) throws ServiceException
	{
		boolean itemInList = false;

		// An already visited section is never added again. The path scan only traces whether it
		// was reached through a cycle, such as a to b to a.
		if (visitedNodes.get(section) != null)
		{
			itemInList = true;
			CmuManager.trace("cmu", "Checking for circular deps");
			currentPath.first();
			while (currentPath.isRowPresent())
			{
				String item = ResultSetUtils.getValue(currentPath, "sourceSectionID");
				if (item.equalsIgnoreCase(section))
				{
					CmuManager.trace("cmu", "Found a circular dependecy. Returning.");
					return;
				}
				currentPath.next();
			}
			return;
		}

		visitedNodes.put(section, section);
		DataResultSet secDepSet = getDependenciesForSection(section);
		if (secDepSet != null)
		{
			secDepSet.first();
			while(secDepSet.isRowPresent())
			{
				Vector row = secDepSet.getCurrentRowValues();
				// The row stays on the path during the recursive call and is removed afterwards,
				// so the path holds only the chain from the start section to here.
				currentPath.addRow(row);

				String targetSection = ResultSetUtils.getValue(secDepSet, "targetSectionID");
				CmuManager.trace("cmu", section + ":" + row.elementAt(1) + " adding dependency " + targetSection + ":" + row.elementAt(3) + " to list");
				addSectionToList(targetSection, results, visitedNodes, currentPath);
				currentPath.deleteRow(currentPath.getNumRows() - 1);
				secDepSet.next();
			}
		}

		// A section is appended after all of its dependencies, which gives the order
		// sortSectionList relies on.
		if (!itemInList)
		{
			Vector v = new Vector();
			v.addElement(section);
			results.addRow(v);
		}
	}
	
	public static Object idcVersionInfo(Object empty)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 66719 $";
	}	
}
