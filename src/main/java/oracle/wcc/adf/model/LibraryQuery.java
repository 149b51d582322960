/*
 * Holds the filter, sort and result state for a library listing, with FolderManager.query running
 * the search and storing results through setLibraries. getLibraries runs the query lazily the
 * first time results are asked for. copyToJson and copyFromJson move only the settings to and from
 * the nested JsonLibraryQuery, and copyFromJson clears any results so the next getLibraries runs
 * again. A new query applies no filters and sorts by fFolderName ascending.
 */
package oracle.wcc.adf.model;

import java.io.Serializable;
import java.util.ArrayList;

/** 
 * Provides a query interface for Library.
 * <p>
 * No filters are applied by default.
 */

public class LibraryQuery
extends AbstractQuery
{
	/**
	 * The library type filter takes one of these values, or null for no type filter.
	 */
	public enum TypeFilter {ENTERPRISE,SYSTEM};

	/**
	 * Null means no results yet; both getLibraries and copyFromJson depend on that meaning.
	 */
	private ArrayList<Library> m_Libraries = null;
	/**
	 * Null leaves the name and type filters unapplied.
	 */
	private String             m_NameSubstringFilter = null;
	private TypeFilter         m_LibraryTypeFilter   = null;
	private boolean            m_IsCreatedByMeFilter;
	private boolean            m_IsFavoritedFilter;
	private boolean            m_IsFollowedFilter;
	/**
	 * Set to a non-null default in the constructor, and the protected setters reject null.
	 */
	private String             m_SortFieldName;
	private SortDirection      m_SortDirection;

	public LibraryQuery() { 
		super(); 
		m_IsCreatedByMeFilter = false;
		m_IsFavoritedFilter   = false;
		m_IsFollowedFilter    = false;
		m_SortFieldName       = "fFolderName";
		m_SortDirection       = SortDirection.ASCENDING;
	}


	public String getNameSubstringFilter()
	{
		return m_NameSubstringFilter;
	}

	public void setNameSubstringFilter(String nameSubstringFilter)
	{
		m_NameSubstringFilter = nameSubstringFilter;
	}

	public TypeFilter getLibraryTypeFilter()
	{
		return m_LibraryTypeFilter;
	}

	public void setLibraryTypeFilter(TypeFilter libraryTypeFilter)
	{
		m_LibraryTypeFilter = libraryTypeFilter;
	}

	
	/**
	 * @return if <tt>true</tt> then query results should only include Library
	 * items created by the user that requests the query, otherwise query
	 * results include all libraries
	 */
	public boolean isCreatedByMeFilter() 
	{
		return m_IsCreatedByMeFilter;
	}

	/**
	 * Sets the "created by me" filter flag.
	 * 
	 * @param enabled
	 *   If <tt>true</tt> then query results should only include Library
	 *   items created by the user that requests the query, otherwise
	 *   all Libraries will be included
	 */
	public void setCreatedByMeFilter(boolean enabled)
	{
		m_IsCreatedByMeFilter = enabled;
	}
	
	
	/**
	 * @return if <tt>true</tt> then query results should only include Library
	 * items that the requesting user has flagged as favorite, otherwise query
	 * results include all library items
	 */
	public boolean isFavoritedFilter() 
	{
		return m_IsFavoritedFilter;
	}

	/**
	 * Sets the "favorite" filter flag.
	 * 
	 * @param enabled
	 *   If <tt>true</tt> then query results should only include Library
	 *   items that the requesting user has flagged as favorite, otherwise
	 *   all Libraries will be included
	 */
	public void setFavoritedFilter(boolean enabled)
	{
		m_IsFavoritedFilter = enabled;
	}

	
	/**
	 * @return if <tt>true</tt> then query results should only include Library
	 * items that the requesting user has indicated to follow, otherwise query
	 * results include all library items
	 */
	public boolean isFollowedFilter() 
	{
		return m_IsFollowedFilter;
	}

	/**
	 * Sets the "followed" filter flag.
	 * 
	 * @param enabled
	 *   If <tt>true</tt> then query results should only include Library
	 *   items that the requesting user has indicated to follow, otherwise
	 *   all Libraries will be included
	 */
	public void setFollowedFilter(boolean enabled)
	{
		m_IsFollowedFilter = enabled;
	}

	
	
	/**
	 * Never null here as long as JSON input passed validateJsonQuery, which rejects unsafe names
	 * including null.
	 */
	@Override
	protected String getSortField()
	{
		assert m_SortFieldName != null;

		return m_SortFieldName;
	}

	/**
	 * Sets the sort field for this query.
	 * <p>
	 * This method can be overridden to provide more selective access.
	 * 
	 * @param fieldName the field to sort by
	 */
	protected void setSortField(String fieldName)
	{
		// Null is rejected before the field changes, so a failed call leaves the old sort field.
		if (null == fieldName)
			throw new NullPointerException("fieldName");

		m_SortFieldName = fieldName;
	}

	@Override
	protected SortDirection getSortDirection()
	{
		// Non-null because the constructor, the setter and validateJsonQuery all exclude null.
		assert m_SortDirection != null;

		return m_SortDirection;
	}

	/**
	 * Sets the sort direction for this query.
	 * <p>
	 * This method can be overridden to provide more selective access.
	 * 
	 * @param direction the direction of the sort
	 */
	protected void setSortDirection(SortDirection direction)
	{
		if (null == direction)
			throw new NullPointerException("direction");

		m_SortDirection = direction;
	}

	@Override
	public void executeQuery()
	{ 
		// FolderManager.query is expected to call setLibraries on this query; the assert checks
		// that only when assertions are enabled.
		FolderManager.getInstance().query(this); 
		assert m_Libraries != null;
	}


	/**
	 * Returns the list of Library items based on the latest query.
	 * If the query has never been executed, then a new query is
	 * implicitly executed.
	 */
	public ArrayList<Library> getLibraries()
	{
		// Only null triggers a run, so an empty list from an earlier run is returned as it is.
		if (null == m_Libraries)
			executeQuery();

		assert m_Libraries != null;
		return m_Libraries;
	}

	/**
	 * Sets the internal list collection of Library items.
	 * 
	 * @param libraries
	 *          the new list of Library items
	 */
	public void setLibraries(ArrayList<Library> libraries)
	{
		// Setting null forces the next getLibraries call to run the query again.
		m_Libraries = libraries;
	}




	/**
	 * Copies essential query state into a simple data structure for purposes
	 * of JSON command responses.
	 * 
	 * @return an instance with a copy of all query settings but not the
	 *   query results
	 */
	public JsonLibraryQuery copyToJson()
	{
		// The nested class's private fields can be written directly because it is declared inside
		// this class.
		JsonLibraryQuery jsonQuery = new JsonLibraryQuery();
		
		jsonQuery.nameSubstringFilter = m_NameSubstringFilter;
		jsonQuery.libraryTypeFilter   = m_LibraryTypeFilter;
		jsonQuery.createdByMeFilter   = m_IsCreatedByMeFilter;
		jsonQuery.favoritedFilter     = m_IsFavoritedFilter;
		jsonQuery.followedFilter      = m_IsFollowedFilter;
		jsonQuery.sortFieldName       = m_SortFieldName;
		jsonQuery.sortDirection       = m_SortDirection;

		return jsonQuery;
	}

	/**
	 * Copies query state from a simple data structure initialized from a
	 * JSON command request and clears the query results.
	 * 
	 * @param  jsonQuery a query instance with deserialized request settings
	 * @throws IllegalArgumentException if a problem occurs with the query
	 */
	public void copyFromJson(JsonLibraryQuery jsonQuery)
	{
		assert jsonQuery != null;
	              
		// Validation runs before any field changes, so a rejected request leaves this query's
		// settings and results untouched.
		if (!validateJsonQuery(jsonQuery))
			throw new IllegalArgumentException("jsonQuery");

		m_NameSubstringFilter = jsonQuery.nameSubstringFilter;
		m_LibraryTypeFilter   = jsonQuery.libraryTypeFilter;
		m_IsCreatedByMeFilter = jsonQuery.createdByMeFilter;
		m_IsFavoritedFilter   = jsonQuery.favoritedFilter;
		m_IsFollowedFilter    = jsonQuery.followedFilter;
		m_SortFieldName       = jsonQuery.sortFieldName;
		m_SortDirection       = jsonQuery.sortDirection;

		// Results are cleared because they no longer match the new settings.
		m_Libraries           = null;
	}

	/**
	 * Returns <tt>true</tt> if a JsonLibraryQuery is still valid after a
	 * JSON serialization cycle.
	 */
	public boolean validateJsonQuery(JsonLibraryQuery jsonQuery) 
	{ 
		// Only the sort settings are checked: the sort field must pass
		// DocumentQuery.isSafeJsonFieldName and the direction must be non-null, while the name and
		// type filters may be null.
		return (jsonQuery != null &&
				DocumentQuery.isSafeJsonFieldName(jsonQuery.sortFieldName) && 
				jsonQuery.sortDirection != null);
	}

	/**
	 * Stores essential query state independent of the implementation
	 * that can be used within JSON command responses.
	 */
	public static class JsonLibraryQuery
	implements Serializable 
	{
		/**
		 * Private fields reachable from the outer class; the defaults match the constructor's, so
		 * an empty deserialized object means no filters and fFolderName ascending.
		 */
		private String         nameSubstringFilter;
		private TypeFilter     libraryTypeFilter;
		private boolean        createdByMeFilter = false;
		private boolean        favoritedFilter   = false;
		private boolean        followedFilter    = false;
		private String         sortFieldName = "fFolderName";
		private SortDirection  sortDirection = SortDirection.ASCENDING;
	}

}
