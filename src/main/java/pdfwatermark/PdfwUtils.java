/*
 * The PDF watermark component's helpers: its temporary directory, the file of the latest revision
 * of a template or image content item, the upgrade of a template binder to the current layout, and
 * the markers of a password or text ($USER$, $DATE$, $TIME$, $$field$$) filled in.
 */
package pdfwatermark;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DirectoryLocator;
import zendatra.shared.SharedObjects;

import java.util.Date;
import java.util.Vector;

public class PdfwUtils
{
	/** PdfwTempDir, else the data directory's pdfwatermark/temp/. */
	public static String getPdfwTempDir()
	{
		String dir = SharedObjects.getEnvironmentValue( "PdfwTempDir" );
		return ( dir != null ) ? dir : DirectoryLocator.getAppDataDirectory() + "pdfwatermark/temp/";
	}

	/**
	 * The path of the latest revision's file of the content item dDocName: its vault file
	 * (isVault), else its web-viewable file; null where there is no such item.
	 */
	public static String getLatestObjectPath( boolean isVault, Workspace ws, ExecutionContext cxt, String dDocName )
		throws DataException, ServiceException
	{
		if ( dDocName == null || dDocName.length() == 0 )
		{
			return null;
		}
		DataBinder binder = new DataBinder();
		binder.putLocal( "dDocName", dDocName );
		ResultSet revs = ws.createResultSet( "QdocName", binder );
		if ( revs == null || !revs.first() )
		{
			return null;
		}
		binder.putLocal( "dID", ResultSetUtils.getValue( revs, "dID" ) );
		binder.setLocalData( ResultSetUtils.getCurrentRowProps( ws.createResultSet( "QdocInfos", binder ) ) );
		if ( isVault )
		{
			return DirectoryLocator.computeVaultPath( DirectoryLocator.computeVaultFileName( binder ), binder );
		}
		return DirectoryLocator.computeWebPath( dDocName.toLowerCase() + "." + binder.getLocal( "dWebExtension" ), binder );
	}

	/**
	 * The template in the current layout: its local values with the missing ones empty (passwords
	 * not encrypted), each watermark table with all its columns; null where the binder is no template.
	 */
	public static DataBinder upgradeTemplate( DataBinder old )
	{
		String[] tables = { "PdfwTextWatermarks", "PdfwImageWatermarks", "PdfwSignatureWatermarks" };
		String[][] columns = { PdfwDefs.DRS_TEXTWM_COLS, PdfwDefs.DRS_IMAGEWM_COLS, PdfwDefs.DRS_SIGNATUREWM_COLS };
		boolean isTemplate = old.getLocal( "pdfwTemplateVersion" ) != null;
		for ( String table : tables )
		{
			isTemplate = isTemplate || old.getResultSet( table ) != null;
		}
		if ( !isTemplate )
		{
			return null;
		}
		DataBinder binder = new DataBinder();
		binder.setLocalData( old.getLocalData() );
		for ( String field : PdfwDefs.TDB_FIELDS )
		{
			if ( binder.getLocal( field ) == null )
			{
				binder.putLocal( field, field.equals( "pdfwPasswordsEncrypted" ) ? "0" : "" );
			}
		}
		binder.putLocal( "pdfwTemplateVersion", PdfwDefs.TEMPLATE_VERSION );
		for ( int t = 0; t < tables.length; t++ )
		{
			DataResultSet drs = new DataResultSet( columns[t] );
			ResultSet rs = old.getResultSet( tables[t] );
			for ( boolean more = ( rs != null ) && rs.first(); more; more = rs.next() )
			{
				Vector<String> row = new Vector<String>();
				for ( String column : columns[t] )
				{
					String value = ResultSetUtils.getValue( rs, column );
					row.addElement( ( value == null ) ? "" : value );
				}
				drs.addRow( row );
			}
			binder.addResultSet( tables[t], drs );
		}
		return binder;
	}

	/** The text with $USER$, $DATE$, $TIME$ and each $$field$$ of the document's row filled in. */
	public static String parseText( ExecutionContext cxt, String user, DataResultSet drsPdfInfo, String text )
	{
		Date d = new Date();
		String mod = replaceToken( text, "$USER$", ( user == null ) ? "" : user );
		mod = replaceToken( mod, "$DATE$", LocaleResources.localizeDateOnly( d, cxt ) );
		mod = replaceToken( mod, "$TIME$", LocaleResources.localizeTimeOnly( d, cxt ) );
		int startIdx = mod.indexOf( "$$" );
		while ( startIdx != -1 )
		{
			int endIdx = mod.indexOf( "$$", startIdx + 2 );
			if ( endIdx == -1 )
			{
				break;
			}
			String field = mod.substring( startIdx + 2, endIdx );
			String val = null;
			if ( drsPdfInfo != null && drsPdfInfo.first() )
			{
				val = drsPdfInfo.getStringValueByName( field );
			}
			val = ( val == null ) ? "" : val;
			mod = mod.substring( 0, startIdx ) + val + mod.substring( endIdx + 2 );
			startIdx = mod.indexOf( "$$", startIdx + val.length() );
		}
		return mod;
	}

	/** The data with each copy of token replaced by newVal. */
	public static String replaceToken( String data, String token, String newVal )
	{
		return data.replace( token, newVal );
	}
}
