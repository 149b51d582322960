/*
 * Wraps one section definition: a Properties table plus an optional handler built from the
 * CmuSectionClass property. init must run first, because the getters read the table that init
 * sets. The action methods forward to the handler. When there is no handler, retrieval returns an
 * empty result set, dependency calculation does nothing, and every pre, import, export and post
 * action reports success.
 */
package cmu;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.Workspace;
import zendatra.shared.ComponentClassFactory;

import java.util.Properties;

public class CmuSection
{
	protected Properties m_sectionProps = null;
	protected CmuSectionInterface m_sectionImpl = null;

	public CmuSection()
	{
	}

	public void init(Properties props) throws DataException, ServiceException
	{
		m_sectionProps = props;
		// An absent or empty class name leaves m_sectionImpl null, so the section uses the default
		// pass-through behaviour below.
		String sectionClass = (String)m_sectionProps.get("CmuSectionClass");
		if (sectionClass != null && sectionClass.length() > 0)
		{
			m_sectionImpl = (CmuSectionInterface)ComponentClassFactory.createClassInstance(sectionClass, sectionClass, "!csCmuUnableToCreateSectionClass");
		}
	}

	public String getProperty(String key)
	{
		String result = null;
		if (m_sectionProps != null)
		{
			result = (String)m_sectionProps.get(key);
		}

		return result;
	}

	/**
	 * Returns the value previously stored under key. It returns null when key is null, when init
	 * has not run, or when the key is new.
	 */
	public String setProperty(String key, String value)
	{
		if (key == null)
		{
			return null;
		}

		if (m_sectionProps == null)
		{
			return null;
		}
		return (String)m_sectionProps.put(key, value);
	}

	/**
	 * IDs are lower-cased, so "Users" and "users" name the same section; CmuTask keys its result
	 * sets by the same lower-case form.
	 */
	public String getID()
	{
		String id = (String)m_sectionProps.get("CmuSectionID");
		if (id != null)
		{
			id = id.toLowerCase();
		}
		return id;
	}

	/**
	 * Falls back to SectionID, the first column of CmuSectionInterface.SECTION_ITEM_FIELDS, when
	 * the property is missing or empty.
	 */
	public String getSectionItemPrimaryKey()
	{
		String id = (String)m_sectionProps.get("CmuSectionPrimaryKey");
		if (id == null || id.length() == 0)
		{
			id = "SectionID";
		}
		return id;
	}


	public String getParent()
	{
		String name = (String)m_sectionProps.get("CmuSectionParent");
		if (name != null)
		{
			name = name.toLowerCase();
		}

		return name;
	}

	public DataResultSet retrieveSectionItems(Workspace ws, ExecutionContext ctx)
		throws ServiceException
	{
		if (m_sectionImpl != null)
		{
			// The handler receives the lower-cased ID rather than the raw property value.
			return m_sectionImpl.retrieveSectionItems(getID(), ws, ctx);
		}

		return new DataResultSet();
	}

	public void calculateDependencies(String sectionID, String sectionItem, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
		throws ServiceException
	{
		if (m_sectionImpl != null)
		{
			m_sectionImpl.calculateDependencies(sectionID, sectionItem, ws, taskData, ctx);
		}
	}

	public boolean doPreAction(String command, String sectionID, DataResultSet target, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
	{
		if (m_sectionImpl != null)
		{
			return m_sectionImpl.doPreAction(command, sectionID, target, ws, taskData, ctx);
		}

		// Returning true lets the caller go on when no handler is configured.
		return true;
	}

	public boolean doImport(String sectionID, String sectionItem, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
	{
		if (m_sectionImpl != null)
		{
			return m_sectionImpl.doImport(sectionID, sectionItem, ws, taskData, ctx);
		}

		return true;
	}

	public boolean doExport(String sectionID, String sectionItem, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
	{
		if (m_sectionImpl != null)
		{
			return m_sectionImpl.doExport(sectionID, sectionItem, ws, taskData, ctx);
		}

		return true;
	}

	public boolean doPostAction(String command, String sectionID, DataResultSet target, Workspace ws, CmuTaskActionData taskData, ExecutionContext ctx)
	{
		if (m_sectionImpl != null)
		{
			return m_sectionImpl.doPostAction(command, sectionID, target, ws, taskData, ctx);
		}

		return true;
	}

	public static Object idcVersionInfo(Object object)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 66719 $";
	}
}
