/*
 * The content categorizer's configuration binder, kept in DATA/renreno/sccbinder.hda (the
 * component ships its first copy in data/renreno/): the scc* settings and the result sets
 * FieldProperties, OptionList, FiletypeMap, RulesetNamesList, SccRs_<ruleset>, RuleList,
 * CategorizerEngine and CategoryRules. Each caller reads the binder from its file; each read and
 * save sets the runtime switches from its settings. The field list is the content server's
 * metadata fields (the standard ones and DocMeta's) with their types and lengths.
 */
package renreno;

import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;

import java.io.File;
import java.util.Vector;

public class SccDataBinder
{
	/** Columns of FieldProperties: a field, whether a value found overrides one given, whether the default applies, the default. */
	public static final String[] DS_FIELDPROPERTIES = { "fieldName", "overrideExisting", "useDefault", "defaultValue" };

	/** The standard fields of a revision the categorizer may fill. */
	protected static final String[] STANDARD_FIELDS = { "dDocTitle", "dDocType", "dDocAuthor", "dSecurityGroup", "dDocAccount" };

	/** The keys that name a revision. */
	protected static final String[] REVISION_KEYS = { "dID", "dDocName", "dRevLabel" };

	public static boolean m_requireNonBlank = false;
	public static boolean m_retainIntermediateXML = false;
	public static boolean m_truncateValue = false;


	public static String getBinderPath()
	{
		return DirectoryLocator.getAppDataDirectory() + "renreno/sccbinder.hda";
	}

	/** The SCC binder as its file holds it, read for each caller; null when it can't be read. */
	public static synchronized DataBinder getSccBinder()
	{
		try
		{
			DataBinder sccBinder = ResourceUtils.readDataBinderFromPath( getBinderPath() );
			setRuntimeSwitches( sccBinder );
			return sccBinder;
		}
		catch( ServiceException e )
		{
			trace( "getSccBinder", "Cannot read " + getBinderPath() + ": " + e.getMessage() );
			return null;
		}
	}

	/** Rewrites the binder's file. */
	public static synchronized void saveSccBinder( DataBinder sccBinder ) throws ServiceException
	{
		ResourceUtils.serializeDataBinder( new File( getBinderPath() ), sccBinder, true, false );
		setRuntimeSwitches( sccBinder );
	}

	protected static void setRuntimeSwitches( DataBinder sccBinder )
	{
		m_requireNonBlank = StringUtils.convertToBool( sccBinder.getLocal( "sccRequireNonBlankValue" ), false );
		m_retainIntermediateXML = StringUtils.convertToBool( sccBinder.getLocal( "sccRetainIntermediateXML" ), false );
		m_truncateValue = StringUtils.convertToBool( sccBinder.getLocal( "sccTruncateToFieldLength" ), false );
	}

	/**
	 * The metadata fields the categorizer fills (fieldName, fieldType, fieldLength): the standard
	 * fields of Revisions and the columns of DocMeta; withRevisionKeys puts a revision's keys
	 * (dID, dDocName, dRevLabel) first, for a record that names its revision.
	 */
	public static DataResultSet getFieldList( boolean withRevisionKeys ) throws DataException, ServiceException
	{
		Provider p = Providers.getProvider( "SystemDatabase" );
		if( p == null || p.getProvider() == null )
		{
			throw new ServiceException( LocaleUtils.encodeMessage( "csSccErrCannotFindFieldList", null ) );
		}
		Workspace ws = (Workspace)p.getProvider();
		DataResultSet list = new DataResultSet( new String[] { "fieldName", "fieldType", "fieldLength" } );
		FieldInfo[] revisions = ws.getColumnList( "Revisions" );
		String[][] groups = { withRevisionKeys ? REVISION_KEYS : new String[0], STANDARD_FIELDS };
		for( String[] group : groups )
		{
			for( String name : group )
			{
				for( FieldInfo fi : revisions )
				{
					if( name.equalsIgnoreCase( fi.m_name ) )
					{
						addField( list, name, fi );
					}
				}
			}
		}
		for( FieldInfo fi : ws.getColumnList( "DocMeta" ) )
		{
			if( !fi.m_name.equalsIgnoreCase( "dID" ) )
			{
				addField( list, fi.m_name, fi );
			}
		}
		return list;
	}

	protected static void addField( DataResultSet list, String name, FieldInfo fi )
	{
		Vector<String> row = new Vector<String>();
		row.addElement( name );
		row.addElement( fi.m_type == FieldInfo.INT ? "int" : fi.m_type == FieldInfo.DATE ? "date"
			: fi.m_type == FieldInfo.MEMO ? "memo" : "text" );
		row.addElement( String.valueOf( fi.m_type == FieldInfo.STRING ? fi.m_maxLen : 0 ) );
		list.addRow( row );
	}

	/** The length of a text field, 0 for a field of another type, -1 for no such field. */
	public static int getScsFieldSize( String fieldName ) throws DataException, ServiceException
	{
		DataResultSet list = getFieldList( false );
		Vector row = list.findRow( 0, fieldName );
		return ( row == null ) ? -1 : Integer.parseInt( (String)row.elementAt( 2 ) );
	}

	/**
	 * Keeps the SCC binder's option lists to the server's: a category of a list ($DocType: the
	 * document types, else an option list key of OptionsList, rows dKey, dOption) that is no longer
	 * among the list's values loses its keywords; the binder is rewritten when any went.
	 */
	public static void resynchOptionLists( DataResultSet docTypes, DataResultSet optionLists ) throws ServiceException
	{
		DataBinder sccBinder = getSccBinder();
		DataResultSet ol = ( sccBinder == null ) ? null : (DataResultSet)sccBinder.getResultSet( "OptionList" );
		if( ol == null )
		{
			return;
		}
		int removed = 0;
		ol.first();
		while( ol.isRowPresent() )
		{
			String list = ol.getStringValue( 0 ).trim();
			String cat = ol.getStringValue( 1 ).trim();
			boolean valid = false;
			if( list.equals( "$DocType" ) )
			{
				valid = docTypes.findRow( 0, cat ) != null;
			}
			else
			{
				for( boolean more = optionLists.first(); more && !valid; more = optionLists.next() )
				{
					valid = optionLists.getStringValue( 0 ).equals( list ) && optionLists.getStringValue( 1 ).equals( cat );
				}
			}
			if( valid )
			{
				ol.next();
			}
			else
			{
				trace( "resynchOptionLists", "Removing category " + cat + " of option list " + list );
				ol.deleteCurrentRow();
				removed++;
			}
		}
		if( removed > 0 )
		{
			saveSccBinder( sccBinder );
		}
	}

	protected static void trace( String caller, String msg )
	{
		Report.trace( "renreno", "SccDataBinder." + caller + "( ) - " + msg, null );
	}
}
