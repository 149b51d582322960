/*
 * Creates, drops and looks up database full-text indexes for search fields, and marks collection
 * fields as zone fields depending on whether such an index exists. A field name is first mapped to
 * a table by getFTTableName. That table's full-text indexes are then read through getFTIndexList,
 * whose per-table cache in m_indexLists is shared by every lookup and is rebuilt only after
 * invalidateIndexCache. Adding and dropping branch on the workspace's DatabaseType: Oracle gets
 * CREATE and DROP INDEX statements, and any other type gets SQL Server full-text stored
 * procedures, which first need the catalog and table registration done by checkAndInitFT and
 * checkAndInitFTTable. The static flags and caches last for the whole process and are shared by
 * all callers.
 */
package dratato.server;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DatabaseIndexInfo;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.SearchLoader;
import zendatra.server.schema.SchemaManager;
import zendatra.server.schema.ServerSchemaManager;
import zendatra.shared.ActiveIndexState;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Utility class for managing the full-text indexes used by the DBSearch
 * engines on Oracle and SQL Server, and for updating the zone field
 * information of the search collections accordingly.
 */
public class DBSearchIndexUtil
{
	/**
	 * Index label length limit, where -1 means not loaded yet; checkMaxIndexSize fills it from
	 * MaxIndexLabelSize, default 25, on first use by getFTIndexName.
	 */
	public static int m_maxIndexSize = -1;
	/**
	 * Set once checkAndInitFT has made sure the SQL Server catalog exists; while it is true, later
	 * calls skip the catalog query entirely.
	 */
	public static boolean m_isSQLFullTextInited = false;
	/**
	 * When true and UseZoneBkgrdUpdateIndex is on, new Oracle indexes are created with SYNC (ON
	 * COMMIT); the init filter sets it from the database version.
	 */
	public static boolean m_isOracleSupportUpdate = false;
	
	/**
	 * Lower-cased SQL Server table names for which change tracking and background index updates
	 * were already requested, so those procedures run at most once per table per process.
	 */
	public static Hashtable m_trackedTables = new Hashtable();

	/**
	 * All index definitions per upper-cased table name, filled lazily by getFTIndexList and
	 * replaced wholesale by invalidateIndexCache.
	 */
	public static Map m_indexLists = Collections.synchronizedMap( new HashMap() );

	public DBSearchIndexUtil()
	{
	}

	/**
	 * Check which fields in the vector of columns have been indexed using full text indexing.
	 * Column fields which are not indexed are dropped from the returned indexed column list.
	 *
	 * @param engine
	 * @param columns
	 * @param ws
	 *
	 * @return Vector the list of column fields which have a full text index.
	 */
	public static Vector checkFullTextIndexes( String engine, Vector columns,
		Workspace ws )
		throws DataException
	{
		// The input order is kept, and a column whose table cannot be resolved is dropped just
		// like an unindexed one, so the result is always a subset of columns.
		int size = columns.size();
		Vector indexedColumns = new Vector();
		for( int i = 0; i < size; ++i )
		{
			String column = (String)columns.elementAt(i);
			String table = getFTTableName( engine, column, ws );
			if( table != null && table.length() > 0
				&& isFTIndexedColumn( table, column, ws ) )
			{
				indexedColumns.add(column);
			}
		}
		return indexedColumns;
	}

	/**
	 * For a given column in a database table, check if the column has been
	 * indexed using full text indexing.
	 *
	 * @param table
	 * @param column
	 * @param ws
	 *
	 * @return true if a full text index exists for the database column, false
	 * otherwise
	 */
	public static boolean isFTIndexedColumn( String table, String column,
		Workspace ws )
		throws DataException
	{
		// Each call scans the cached index list again; null means that no full-text index on the
		// table lists the column.
		DatabaseIndexInfo ftIndex = getFTIndexInfo( table, column, ws );
		return ftIndex != null;
	}

	/** retrieve full-text index definition from column name. 
	 * @param table
	 * @param column
	 * @param ws
	 * @return DatabaseIndexInfo corresponding to the specified column or <code>null</code>
	 * @throws DataException
	 */
	public static DatabaseIndexInfo getFTIndexInfo( String table, String column, Workspace ws)
		throws DataException
	{
		// Any null argument is treated as not indexed instead of failing.
		if (table == null || column == null || ws == null)
		{
			return null;
		}
		DatabaseIndexInfo[] indexList = getFTIndexList( table, ws );
		DatabaseIndexInfo ftIndex = null;
		// Stops at the first full-text index that lists the column, compared ignoring case, so a
		// column in several indexes resolves to the earliest one returned by the workspace.
		for( int i = 0; i < indexList.length && ftIndex == null; ++i )
		{
			DatabaseIndexInfo index = indexList[i];
			Iterator it = index.m_columns.iterator();
			while( it.hasNext() )
			{
				String indexCol = (String)it.next();
				if( indexCol.equalsIgnoreCase( column ) )
				{
					ftIndex = index;
					break;
				}
			}
		}
		return ftIndex;
	}

	/**
	 * For a given column in a database table, get the full text index name. If
	 * the full text index for the column has already been added, the index name
	 * from the database description is returned. Otherwise, the index name is
	 * constructed from the column and table names.
	 *
	 * @param table
	 * @param column
	 * @param ws
	 *
	 * @return The full text index name for the given database column.
	 * @throws DataException
	 */
	public static String getFTIndexName( String table, String column,
		Workspace ws )
		throws DataException
	{
		String indexName = null;
		// An existing index keeps its stored database name, which the Oracle drop path needs in
		// order to drop the right index.
		if( isFTIndexedColumn( table, column, ws ) )
		{
			DatabaseIndexInfo indexInfo = getFTIndexInfo( table, column,
				ws );
			indexName = indexInfo.m_name;
		}
		else
		{
			// Generated names have the form column_table_ZFT and are kept within m_maxIndexSize
			// characters.
			checkMaxIndexSize();
			String indexPrefix = column + "_" + table;
			// Four characters are reserved for the _ZFT suffix. With the default limit of 25,
			// dDocTitle_Revisions is 19 characters, which is not above 21, so the name is
			// dDocTitle_Revisions_ZFT.
			if( indexPrefix.length() > m_maxIndexSize - 4 )
			{
					// Index label size is larger than the current limit. We take
					// the first part of the indexPrefix and append the hashed value
					// of the remaining characters in hex.
					String hashStr = indexPrefix.substring( (m_maxIndexSize -
						9) );
					// For a 22-character prefix, the first 16 characters are kept and the
					// upper-cased tail is hashed. Masking with 1048575 keeps the low 20 bits, at
					// most five hex digits, so the name stays within 16 + 5 + 4 = 25. The limit
					// must be at least 9 for the substring bounds to hold.
					int hashValue = hashStr.toUpperCase().hashCode();
					hashValue &= 1048575;
					indexPrefix = indexPrefix.substring( 0,
						(m_maxIndexSize - 9) ) + Integer.toString( hashValue,
							16 );
			}
			indexName = indexPrefix + "_ZFT";
		}
		return indexName;
	}

	/**
	 * Get the list of full text indexes for the given table.
	 *
	 * @param table
	 * @param ws
	 *
	 * @return the full text indexes of the table
	 * @throws DataException
	 */
	public static DatabaseIndexInfo[] getFTIndexList( String table, Workspace ws )
		throws DataException
	{
		long time = System.currentTimeMillis( );
		/*Here we use a simple cache for performance optimization*/
		DatabaseIndexInfo[] indexList = (DatabaseIndexInfo[])m_indexLists.get( table.toUpperCase() );
		// The key is the upper-cased table name, so differently cased names share one entry. Once
		// stored, the list is reused until invalidateIndexCache, so indexes added or dropped later
		// are not seen by this process before then.
		if (indexList == null)
		{
			indexList = ws.getIndexList( table );
			m_indexLists.put( table.toUpperCase(), indexList );
		}
		time = System.currentTimeMillis() - time;
		ArrayList ftList = new ArrayList();
		// Only entries of type 3 are copied into a fresh array, so callers can't alter the cached
		// list through the result; an empty array means the table has no full-text index.
		for( int i = 0; i < indexList.length; ++i )
		{
			// Type 3 marks a full text index.
			if( indexList[i].m_type == 3 )
			{
				ftList.add( indexList[i] );
			}
		}
		DatabaseIndexInfo[] infos = new DatabaseIndexInfo[ftList.size()];
		System.arraycopy( ftList.toArray(), 0, infos, 0, infos.length );
		return infos;
	}

	/**
	 * Loads the limit once; a configured negative value would be read again on every call.
	 */
	public static void checkMaxIndexSize()
	{
		if( m_maxIndexSize < 0 )
		{
			m_maxIndexSize = SharedObjects.getEnvironmentInt(
				"MaxIndexLabelSize", 25 );
		}
	}
	

	/**
	 * Returns false without touching the database when the column maps to no table.
	 */
	public static boolean addFTIndexWithEngine( String engineName, String columnName, Workspace ws ) 
	throws DataException
	{
		String tableName = getFTTableName( engineName, columnName, ws );
		if( tableName == null || tableName.length() == 0 )
		{
			return false;
		}
		return addFTIndex( tableName, columnName, ws );
	}

	/**
	 * Add a full text index for the given column in a database table.
	 *
	 * @param tableName
	 * @param columnName
	 * @param ws
	 * @throws DataException
	 */
	public static boolean addFTIndex( String tableName, String columnName, Workspace ws ) throws
		DataException
	{
		// Any DatabaseType other than oracle, compared ignoring case, takes the SQL Server path.
		String db = ws.getProperty( "DatabaseType" );
		boolean result = false;
		if( db.equalsIgnoreCase( "oracle" ) )
		{
			result = addOrDropOracleFTIndex( tableName, columnName, ws, false );
		}
		else
		{
			result = addSQLFTIndex( tableName, columnName, ws );
		}
		return result;
	}

	/**
	 * Utility method to either add or drop a full text index for Oracle.
	 * Performs the add/drop only if needed.
	 * @param tableName
	 * @param column
	 * @param ws
	 * @param isDrop define if we are actually trying to drop this index
	 * @throws DataException
	 */
	public static boolean addOrDropOracleFTIndex( String tableName, final String column, Workspace ws, boolean isDrop)
	throws DataException
	{
		// Adding proceeds only when no index exists, and dropping only when one does, so repeated
		// calls don't fail on an existing or missing index; the result is true on every path that
		// returns.
		boolean isIndexed = isFTIndexedColumn( tableName, column, ws );
		boolean success = true;
		if(isIndexed == isDrop)
		{
			// For a drop this is the stored index name; for an add it is the generated
			// column_table_ZFT name.
			String index = getFTIndexName( tableName, column, ws );
			String query = "CREATE INDEX " + index + " ON " + tableName
					+ "(" + column + ") INDEXTYPE IS CTXSYS.CONTEXT";
			if(isDrop)
			{
				query = "DROP INDEX " + index;
			}
			else if (SharedObjects.getEnvValueAsBoolean("UseZoneBkgrdUpdateIndex", true))
			{
				if( m_isOracleSupportUpdate )
				{
					// Only newly created indexes get this parameter, and only when both the
					// environment flag and m_isOracleSupportUpdate are true.
					query += " PARAMETERS ('SYNC (ON COMMIT)')";
				}
			}
			ws.executeSQL( query );
		}
		return success;
	}

	/**
	 * Utility method to add a full text index for SQL Server.
	 * Performs the add only if needed.
	 * @param table
	 * @param columnName
	 * @param ws
	 * @throws DataException
	 */
	public static boolean addSQLFTIndex( String table, String columnName, Workspace ws )
			throws DataException
	{
			// Nothing is executed when the column is already indexed, and the method returns true
			// on every path that does not throw.
			boolean isIndexed = isFTIndexedColumn( table, columnName, ws );
			if( !isIndexed )
			{
					// The catalog and the table's registration are set up before the column is
					// added.
					checkAndInitFT( ws );
					checkAndInitFTTable( table, ws );

					// Add a full-text index on the given column.
					String query = "sp_fulltext_column '" + table + "', '"
									+ columnName + "', 'add', '0'";
					ws.executeSQL( query );

					try
					{
							// Ensure that the database table is actually activated.
							query = "sp_help_fulltext_tables 'Miredex_Fulltext'," + " '"
											+ table + "'";
							// Reads the table's full-text row again; the code takes column index 4
							// as the activation status, with 0 meaning inactive.
							ResultSet rset = ws.createResultSetSQL( query );
							if( !rset.isEmpty() )
							{
									if( rset.getStringValue( 4 ).equals( "0" ) )
									{
										// Table not activated. So go ahead and activate it now.
											ws.executeSQL( "EXEC sp_fulltext_table '"
												+ table + "', 'Activate'" );
									}
							}
					}
					catch( Exception ignore )
					{
							// A failed activation check or activation is only logged, so the
							// column stays added even if the table remains inactive.
							SystemUtils.dumpException( null, ignore );
					}

					if (SharedObjects.getEnvValueAsBoolean("UseZoneBkgrdUpdateIndex", true))
					{
						// Keys are lower-cased so that a table is tracked once, whatever case
						// callers use.
						if (m_trackedTables.get(table.toLowerCase()) == null)
						{
							try
							{
								ws.executeSQL("EXEC sp_fulltext_table '" + table + "', 'start_change_tracking'");
								ws.executeSQL("EXEC sp_fulltext_table '"	+ table + "', 'start_background_updateindex'");
							}
							catch(Exception e)
							{
								// Tracking may already be enabled for this table; failures are ignored.
							}
							// The table is recorded even when the procedures threw, so they are
							// not retried in this process.
							m_trackedTables.put(table.toLowerCase(), "1");
						}
					}
			}
			return true;

	}
	
	/**
	 * 
	 * @param table
	 * @param columnName
	 * @throws DataException
	 */
	public static boolean dropFTIndex( String table, String columnName, Workspace ws ) throws DataException
	{
		// Mirrors addFTIndex: oracle, matched ignoring case, drops through the Oracle path, and
		// every other type through the SQL Server drop.
		String db = ws.getProperty( "DatabaseType" );
		boolean result = false;
		if( db.equalsIgnoreCase( "oracle" ) )
		{
			result = addOrDropOracleFTIndex( table, columnName, ws, true );
		}
		else
		{
			result = dropSQLFTIndex( table, columnName, ws );
		}
		return result;
	}

	/**
	 * @param engineName searchengine name
	 * @param columnName field name
	 * @throws DataException
	 */
	public static boolean dropFTIndexWithEngine( String engineName, String columnName, Workspace ws ) 
	throws DataException
	{
		// As in addFTIndexWithEngine, an unresolved table yields false and nothing is dropped.
		String tableName = getFTTableName( engineName, columnName, ws );
		if( tableName == null || tableName.length() == 0 )
		{
			return false;
		}
		return DBSearchIndexUtil.dropFTIndex( tableName, columnName, ws );
	}

	/**
	 * 
	 * @param table
	 * @param column
	 * @param ws
	 */
	public static boolean dropSQLFTIndex( String table, String column, Workspace ws ) throws DataException
	{
			// Drops the column only when the cached list shows it indexed; the table's catalog
			// registration is left in place.
			boolean isIndexed = isFTIndexedColumn( table, column, ws );
			if( isIndexed )
			{
				String query = "sp_fulltext_column '" + table + "', '" + column
								+ "', 'drop', '0'";
				ws.executeSQL( query );
			}
			return true;
	}

	/**   
	 * Retrieves the table name part for the specified engine and index name.
	 * 
	 * @param engineName The name of DBSearch engine.
	 * @param columnName Columnname or column alias.
	 * @param ws workspace connection object for database.
	 * @return Database table name for the columnName.
	 */
	public static String getFTTableName( String engineName, String columnName, Workspace ws )
	throws DataException
	{
		// All x* fields are taken to be in the DocMeta table.
		if( columnName.toLowerCase().startsWith("x"))
		{
			return "DocMeta";
		}
		// Otherwise the engine's alias is resolved, and a resolved name written as table.column
		// yields its table directly. The resolved name also replaces columnName for the column
		// checks below.
		String table = "";
		CommonSearchConfig commonSearchConfigObject = (CommonSearchConfig) SharedObjects.getObject("globalObjects", "CommonSearchConfig");
		if (commonSearchConfigObject!=null)
		{
			columnName = commonSearchConfigObject.getFieldNameFromAlias(engineName, columnName);
			int indexOfDot=columnName.indexOf('.');
			if (indexOfDot != -1) 
			{
				table = columnName.substring(0, indexOfDot);
			}
		}
		if( table.length() > 0 )
		{
			return table;
		}
		// Full-text engines look only in the table named by the ActiveIndex property, and only
		// when that table exists and has the column. Other engines try Revisions, then Documents,
		// then RevClasses. An empty string means no table was found, which callers treat as not
		// indexable.
		if (engineName.equalsIgnoreCase("databasefulltext") ||engineName.toLowerCase().startsWith("database.fulltext"))
		{	// indexing from DataBaseFullTextSearch: use the active index table
			String activeIndexTable = ActiveIndexState.getActiveProperty("ActiveIndex");
			boolean existsTable = checkTableExists( ws, activeIndexTable );
			if( existsTable && isColumnOf( ws, activeIndexTable, columnName ) )
			{
				table = activeIndexTable;
			}
		}
		else // not DBFullTextCollection
		{
			if (isColumnOf(ws, "Revisions", columnName))
			{
				table = "Revisions";
			}
			else if (isColumnOf(ws, "Documents", columnName))
			{
				table = "Documents";
			}

			if( table.length() == 0
				&& isColumnOf( ws, "RevClasses", columnName ) )
			{
				table = "RevClasses";
			}
		}
		return table;
	}

	/**
	 * Returns true if the table exists in the database.
	 * @param ws database workspace
	 * @param table table name to look for
	 * @return true if the table exists
	 * @throws DataException
	 */
	public static boolean checkTableExists( Workspace ws, String table )
		throws DataException
	{
		// Table names are compared ignoring case, and the whole list is scanned without stopping
		// early.
		String[] existingTables = ws.getTableList();
		boolean tableExists = false;
		for( int tabNo = 0; tabNo < existingTables.length; ++tabNo )
		{
			if( existingTables[tabNo].equalsIgnoreCase( table ) )
			{
				tableExists = true;
			}
		}
		return tableExists;
	}

	/**
	 * Returns true if column is in the specified table, false if not,
	 * @param ws database workspace
	 * @param tableName table to be searched
	 * @param columnName column name to be searched.
	 * @return true if specified table contains columnName
	 * 
	 * @throws DataException
	 */
	public static boolean isColumnOf( Workspace ws, String tableName, String columnName )
		throws DataException
	{
		boolean hasColumn = false;
		// Case-insensitive match against the workspace's column list for the table.
		FieldInfo[] fields = ws.getColumnList( tableName );
		for( int i = 0; i < fields.length; ++i )
		{
			if (fields[i].m_name.equalsIgnoreCase(columnName))
			{
				hasColumn = true;
				break;
			}
		}
		return hasColumn;
	}

	/**
	 * Check which of the given columns are indexed in FT for the specified engine,
	 * then create FT indexes for the rest of the columns.
	 */
	public static boolean checkAndAddFTIndex( String engine, String columnStr, Workspace ws )
		throws DataException
	{
		Vector columns = StringUtils.parseArray( columnStr, ',',
			'^' );
		return checkAndAddFTIndexEx(engine, columns, ws);
	}
	public static boolean checkAndAddFTIndexEx( String engine, Vector columns, Workspace ws ) throws DataException
	{
		// Only columns not already reported as indexed are added. The first add that returns
		// false, such as a column with no resolvable table, stops the loop, and later columns are
		// skipped.
		Vector indexedColumns = checkFullTextIndexes( engine, columns, ws );
		int size = columns.size();
		boolean success = true;
		for( int i = 0; i < size; ++i )
		{
			String column = (String)columns.elementAt(i);
			if( !indexedColumns.contains(column) )
			{
				success = addFTIndexWithEngine( engine, column, ws );
				if(!success)
				{
					break;
				}
			}
		}
		return success;
	}

	public static boolean checkAndRemoveFTIndex( String engine, String columnStr, Workspace ws ) throws DataException
	{
		Vector columns = StringUtils.parseArray( columnStr, ',',
			'^' );
		return checkAndRemoveFTIndexEx( engine, columns, ws );
	}
	
	public static boolean checkAndRemoveFTIndexEx( String engine, Vector columns, Workspace ws )
		throws DataException
	{
		// Iterates only the indexed subset, so unindexed or unresolvable columns are never
		// dropped; stops at the first drop that returns false.
		Vector indexedColumns = checkFullTextIndexes( engine, columns, ws );
		int size = indexedColumns.size();
		boolean success = true;
		for( int i = 0; i < size; ++i )
		{
			String column = (String)indexedColumns.elementAt(i);
			success = dropFTIndexWithEngine( engine, column, ws );
			if(!success)
			{
				break;
			}
		}
		return success;
	}

	/** 
	 * Updates the zone settings of the engine's search collection fields.
	 * Method checks field type, then sets corresponding zone values for collection.
	 * @param ws Workspace for the database connection.
	 * @throws DataException
	 * @throws ServiceException 
	 */
	public static void updateZoneFieldInfos( String engine, Workspace ws )
		throws DataException, ServiceException
	{
		// The field design properties are changed in place, so the new flags are seen by
		// everything holding this search design.
		IndexerCollectionData data = SearchLoader.retrieveSearchDesign( engine );
		Hashtable fieldDesign = data.m_fieldDesignMap;
		Enumeration enm = fieldDesign.keys();
		while( enm.hasMoreElements() )
		{
			String key = (String)enm.nextElement();
			Properties props = (Properties)fieldDesign.get( key );
			// dType wins, and SearchFieldType is used only when dType is missing or empty; fields
			// with neither are left untouched.
			String type = props.getProperty( "dType" );
			if( type == null || type.length() == 0 )
			{
				type = props.getProperty( "SearchFieldType" );
			}
			if( type == null )
			{
				continue;
			}
			// Only text-like types are changed: any type containing text, plus memo and Varchar
			// ignoring case. Other fields keep whatever zone flags they had.
			if( type.toLowerCase().indexOf( "text" ) > -1 ||
				type.equalsIgnoreCase( "memo" ) ||
				type.equalsIgnoreCase( "Varchar" ) )
			{
				String table = getFTTableName( engine, key, ws );
				// isZone and isZoneSearch are always set together, to 1 only when a full-text
				// index exists on the resolved table.
				if( table != null && table.length() > 0 && isFTIndexedColumn( table, key, ws ) )
				{
					props.put( "isZone", "1" );
					props.put( "isZoneSearch", "1" );
				}
				else
				{
					props.put( "isZone", "0" );
					props.put( "isZoneSearch", "0" );
				}
			}
		}
	}
	/**
	 * use given columns to make the zone columns
	 *
	 */
	public static void updateZoneFieldInfosWithColumns( String engine, String colStr )
		throws DataException, ServiceException
	{
		// Uses the same type filter as updateZoneFieldInfos, but the zone decision comes from the
		// given list instead of the database, so no workspace is needed.
		IndexerCollectionData data = SearchLoader.retrieveSearchDesign( engine );
		Hashtable fieldDesign = data.m_fieldDesignMap;
		Vector cols = StringUtils.parseArray(colStr,',',',');
		Enumeration enm = fieldDesign.keys();
		while( enm.hasMoreElements() )
		{
			String key = (String)enm.nextElement();
			Properties props = (Properties)fieldDesign.get( key );
			String type = props.getProperty( "dType" );
			if( type == null || type.length() == 0 )
			{
				type = props.getProperty( "SearchFieldType" );
			}
			if (type == null)
			{
				continue;
			}
			if( type.toLowerCase().indexOf( "text" ) > -1 ||
				type.equalsIgnoreCase( "memo" ) ||
				type.equalsIgnoreCase( "Varchar" ) ) 
			{
				// Vector.contains compares exactly, so a key matches only a list entry with the
				// same case.
				if (cols.contains(key))
				{
					props.put( "isZone", "1" );
					props.put( "isZoneSearch", "1" );
				}
				else
				{
					props.put( "isZone", "0" );
					props.put( "isZoneSearch", "0" );
				}
			}
		}
	}
	public static void updateSchemaBase( Workspace ws)
		throws ServiceException, DataException
	{
		// Publishes the schema as a base operation stamped with the current time.
		ServerSchemaManager ssm = SchemaManager.getManager(ws);
		DataBinder binder = new DataBinder();
		binder.putLocal( "publishOperation", "base" );
		ssm.publish( System.currentTimeMillis(), true, binder );
	}
	
	public static int retrieveFieldLength( String engine, String columnName, Workspace ws )
	throws DataException
	{
		// Returns 0 when the column maps to no table.
		String table = getFTTableName( engine, columnName, ws );
		if( table == null || table.length() == 0 )
		{
            return 0;
        }
		return retrieveFieldLengthEx( columnName, table, ws );
	}
	
	/**
	 * This is a utility method which returns length of particular column
	 * This method can be used to get the length of any column in table.
	 * @param columnName
	 * @param tableName
	 * @param ws
	 * @return Length of column as specified in database definition.
	 * @throws DataException
	 */
	public static int retrieveFieldLengthEx(String columnName, String tableName, Workspace ws) 
	throws DataException
	{
		// Empty query, used only to read the column description.
		String query = "SELECT " + columnName + " FROM " + tableName + " WHERE 1 = 0";
		// The query matches no rows; only its column description is read, which gives the declared
		// maximum length.
		ResultSet rs = ws.createResultSetSQL( query );
		FieldInfo fi = new FieldInfo();
		rs.getFieldInfo(columnName, fi);
		return fi.m_maxLen;
	}
	
	
	// SQL Server specific methods.
	
	/**
	 * Create a catalog for SQL Server full text
	 *
	 * @param ws
	 * @return
	 * @throws DataException
	 */
	public static boolean checkAndInitFT( Workspace ws )
		throws DataException
	{
		// The flag makes this a one-time check per process, and it is set even when the catalog
		// already existed.
		if (m_isSQLFullTextInited) 
		{
			return m_isSQLFullTextInited;
		}
		String query = "sp_help_fulltext_catalogs 'Miredex_Fulltext'";
		ResultSet rset = ws.createResultSetSQL( query );
		// No catalog row means full text is enabled for the database and the catalog is created.
		if( rset.isEmpty() )
		{
			query = "EXEC sp_fulltext_database 'enable'";
			ws.executeSQL( query );
			query = "EXEC sp_fulltext_catalog 'Miredex_Fulltext', 'create'";
			ws.executeSQL( query );
		}
		m_isSQLFullTextInited = true;
		return true;
	}

	/**
	 *
	 * @param table
	 * @param ws
	 * @return
	 * @throws DataException
	 */
	public static boolean checkAndInitFTTable( String table, Workspace ws )
		throws DataException
	{
		// Check to see if a database table is FT enabled.
		String query = "sp_help_fulltext_tables 'Miredex_Fulltext',"
			+ " '" + table + "'";
		ResultSet rset = ws.createResultSetSQL( query );
		// An unregistered table is registered with the catalog, keyed by the index that
		// getSQLPkName finds.
		if( rset.isEmpty() )
		{
			// It isn't, so register the table for full text.
			String index = getSQLPkName( table, ws );
			query = "sp_fulltext_table '"+table+"', 'create',"
							+ " 'Miredex_Fulltext', '" + index + "'";
			ws.executeSQL( query );
		}
		return true;
	}

	/**
	 *
	 * @param table
	 * @param ws
	 * @return
	 * @throws DataException
	 */
	public static String getSQLPkName( String table, Workspace ws )
		throws DataException
	{
		// Reads the first column of the result for objects whose parent is the table, and uses
		// that name as the key index for registration.
		String query = "SELECT name FROM sysobjects"
						+ " WHERE OBJECT_NAME(parent_obj) = '" + table + "'"
						+ " AND xtype = 'PK'";
		ResultSet rset = ws.createResultSetSQL( query );
		return rset.getStringValue( 0 );
	}

	/**
	 * we cache full-text index datas at table level in
	 * getFTIndexList(table, ws) for maximum speed. each time we index field,
	 * this cache must be rebuilt. The method invalidateIndexCache() allow
	 * to mark it as being invalid, that is, rebuilt on next index attempt
	 * @see #getFTIndexList(String, Workspace)
	 */
	public static void invalidateIndexCache()
	{
		// replace the internal map so the old cache is dropped immediately
		m_indexLists = Collections.synchronizedMap( new HashMap() );
	}
	
	/**
	 * Returns a fixed releaseInfo and releaseRevision string.
	 */
	public static Object idcVersionInfo(Object arg)
	{
		String rev = "dev";
		String info = "$Rev: 95111 $";
		return "releaseInfo=" + rev + ",releaseRevision=" + info;
	}

}
