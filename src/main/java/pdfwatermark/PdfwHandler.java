/*
 * Implements the service actions behind a PDF watermark configuration applet. Each action reads
 * its request values from m_binder, works against the content server, and writes result sets,
 * option lists and a "pdfwStatus" value (OK, CONTENT_ID_CHECKED_OUT, CONTENT_ID_IN_USE or
 * ACCESS_VIOLATION) back into the same binder. Default metadata for new templates lives in
 * pdfw_config.hda under the app data directory: pdfwGetConfig reads and reconciles it,
 * pdfwSaveConfig writes it, and getNewCheckinBinder reuses it for CHECKIN_NEW. A template is a
 * content item whose primary file is the serialized applet binder; pdfwGetTemplate reads it back,
 * and the two save actions check it in through executeService running as the current user.
 */
package pdfwatermark;

import zendatra.common.FileUtils;
import zendatra.common.LocaleResources;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceManager;
import zendatra.shared.AdditionalRenditions;
import zendatra.shared.SharedObjects;
import zendatra.shared.schema.SchemaViewConfig;
import zendatra.shared.schema.SchemaViewData;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Service subclass, so every public pdfw* method shares the inherited m_binder, m_workspace,
 * m_userData and m_serviceData of the current request.
 */
public class PdfwHandler extends Service
{	
	// Template selection type
	public static final int TEMPLATE_TYPE_DEFAULT = 0;				// Use the specified default template ID
	
	protected long 			m_maxFileSize   		 = 20000000;	// Maximum size of acceptable attachment
	/**
	 * Holds 0, the same value as TEMPLATE_TYPE_DEFAULT.
	 */
	protected int			m_templateType          = 0;			// 0=Use the Default Template
	protected Vector        m_scdWirelessOptions    = null; 		// Wireless format conversion options
	protected String 		m_scdOutExt 			= null; 		// File type extension to use for SCD content item output filename
    long        m_currentTime               = 0;
    int         m_timestampTimeoutInMillis  = 1500;
	
	/**
	 * pdfwDebugDumpDataBinder  - For Debugging Purposes; only traces the dump target
	 *
	 * @throws DataException
	 */
	public void pdfwDebugDumpDataBinder( )
		throws DataException, ServiceException
		{
		 final String fName = "sccDebugDumpDataBinder";
		 // With no "IdcService" local, svc is null and the name gets the text "null" in that
		 // position.
		 String svc = m_binder.getLocal("IdcService");
 		 // Builds a name such as PdfwDebug_<service>_<counter>.hda; getNextFileCounter keeps
 		 // repeated calls within a request from reusing a name.
 		 String bName = "PdfwDebug_" + svc + "_" + m_binder.getNextFileCounter() + ".hda";
 		 String bPath = DirectoryLocator.getAppDataDirectory( ) + "PDFWatermark/";
 		 // Only the intended target path is traced; nothing is written to bPath.
 		 trace( false, fName, "Dumping default binder to " + bPath + bName );
		}
		
	/**
	 * getHelpTable - get the AppletHelpPages table and read it into the local binder
	 * This is used to support static help page initialization in the applet
	 *
	 * @throws DataException
	 */
	public void pdfwGetHelpTable( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwGetHelpTable";
		 trace( false, fName, "Function entry" );
		 // The shared AppletHelpPages table is attached to the response as it is, under the same
		 // name, for the applet to read.
		 DataResultSet drsAppletHelpTable = SharedObjects.getTable( "AppletHelpPages" );
		 m_binder.addResultSet( "AppletHelpPages", drsAppletHelpTable );
		 m_binder.putLocal( "pdfwStatus", "OK" );
		 trace( false, fName, "Done" );
		}
		
	/**
	 * getConfig - load the saved default metadata field values, merged with the currently mapped fields,
	 * together with the option lists, into the local binder
	 *
	 * @throws DataException
	 */
	public void pdfwGetConfig( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwGetConfig";
		 // The same directory and pdfw_config.hda file are used by pdfwSaveConfig and
		 // getNewCheckinBinder, so all three see the same saved defaults.
		 String configPath = DirectoryLocator.getAppDataDirectory( ) + "pdfwatermark/";
		 FileUtils.checkOrCreateDirectory( configPath, 2 );

		 trace( false, fName, "Load default values" );
		 DataBinder tmp = new DataBinder( );
		 DataResultSet drsSavedDefaultFieldVals = null;
		 
		 try
		 	{
		 	 // Passing false as the write flag makes this a read into tmp; a missing or unreadable
		 	 // file surfaces as the ServiceException caught below.
		 	 ResourceUtils.serializeDataBinder( configPath, "pdfw_config.hda", tmp, false, false );
		 	 if ( tmp != null )
		 	 	{
		 	 	 drsSavedDefaultFieldVals = (DataResultSet)tmp.getResultSet( "DefaultMetadata" );
		 	 	}
		 	}
		 catch( ServiceException se )
		 	{
		 	 // Presumably empty advanced configuration data
		 	 // drsSavedDefaultFieldVals is already NULL
		 	 trace( false, fName, "Semi-Unexpected Service Exception " + se );
		 	}
		 
		 // The configured template document type seeds dDocType only when no saved defaults exist;
		 // otherwise the first QdocTypes entry is used via getDefaultDocType.
		 String templateDocType = SharedObjects.getEnvironmentValue( "PdfwTemplateDocType" );
		 if ( templateDocType == null || templateDocType.length( ) == 0 )
		 	{
		 	 templateDocType = getDefaultDocType( );
		 	}
		 
		 // Remembers the first-call case so xPdfwTemplateType can be preset after reconciliation.
		 boolean noSavedValues = false;
		 if ( drsSavedDefaultFieldVals == null )
		 	{
		 	 noSavedValues = true;
		 	 drsSavedDefaultFieldVals = new DataResultSet( PdfwDefs.DRS_CONFIGMD_COLS );
		 	 Vector v = new Vector( );
		 	 v.addElement( "dDocType" );
		 	 v.addElement( templateDocType );
		 	 drsSavedDefaultFieldVals.addRow( v );
		 	 v = new Vector( );
		 	 v.addElement( "dSecurityGroup" );
		 	 v.addElement( "Public" );
		 	 drsSavedDefaultFieldVals.addRow( v );
		 	}
		 
		 // These loads must come before the reconciliation, because it reads the DocFieldMapping
		 // result set that is expected in m_binder after them, and they also supply the option
		 // lists the applet shows.
		 PdfwTemplateConversions.loadMetadataLists( this, m_binder );	// The metadata field lists are now loaded, including options lists
      	 getSystemOptionLists( m_binder );
      	 loadMetaOptionsLists( );
         
        /*
	         Compare currently saved values to restrict any that do not correspond to fields currently mapped.
	         Also, simultaneously build a list of default values to use for user fields mapped to templates,
	         but for which no defaults have been previously saved.
         */
        DataResultSet drsDFM = (DataResultSet)m_binder.getResultSet( "DocFieldMapping" );
        // Reconciliation runs in two passes into a fresh table. Example: saved rows dDocType,
        // xOld; mapped fields xPdfwTemplateType, xBar. Pass one keeps dDocType, drops xOld. Pass
        // two adds xPdfwTemplateType and xBar with "" values.
        DataResultSet drsDefaultFieldVals = new DataResultSet( PdfwDefs.DRS_CONFIGMD_COLS );
        drsSavedDefaultFieldVals.first( );
        while ( drsSavedDefaultFieldVals.isRowPresent( ) )
        	{
        	 Vector vd = drsSavedDefaultFieldVals.getCurrentRowValues( );
        	 String fSavedName = (String)vd.elementAt( 0 );
        	 Vector isPresent = drsDFM.findRow( 0, fSavedName );
        	 // dDocType and dSecurityGroup survive even when not in the mapping, because a checkin
        	 // always needs them.
        	 if ( isPresent != null || fSavedName.equals( "dDocType" ) || fSavedName.equals( "dSecurityGroup" ) )
        	 	{
        	 	 drsDefaultFieldVals.addRow( vd );
        	 	}        	 
        	 drsSavedDefaultFieldVals.next( );
        	}
        
        // Second pass: every mapped field without a kept default gets a blank value, so the applet
        // shows one row per mapped field.
        drsDFM.first( );
        while ( drsDFM.isRowPresent( ) )
        	{
        	 Vector vc = drsDFM.getCurrentRowValues( );
        	 String fCurrentName = (String)vc.elementAt( 0 );
        	 Vector isPresent = drsDefaultFieldVals.findRow( 0, fCurrentName );
        	 if ( isPresent == null )
        	 	{
        	 	 // Not already in the default values table so add it in
        	 	 Vector vn = new Vector( );
        	 	 vn.addElement( fCurrentName );
        	 	 vn.addElement( "" );
        	 	 drsDefaultFieldVals.addRow( vn );
        	 	}
        	 drsDFM.next( );
        	}
        
        /* If there are no saved values at all, then this is the first time calling getConfig()
         * In this case, set the special xPdfwTemplateType field to "PDFW_Template"
         */
        if ( noSavedValues )
        	{	        	 
	        // findRow moves the current row to the match, so setCurrentValue writes column 1 of
	        // that row.
	        drsDefaultFieldVals.findRow( 0, "xPdfwTemplateType" );
	        drsDefaultFieldVals.setCurrentValue( 1, "PDFW_Template" );
	        }
        // The reconciled table, not the saved one, is returned under the name "DefaultMetadata",
        // which is also the name pdfwSaveConfig expects on save.
        m_binder.addResultSet( "DefaultMetadata", drsDefaultFieldVals );
        
        /* Retrieve option list definitions for the mapped fields
         * Add into local DataBinder instance as array of var strings.
         */
        trace( false, fName, "Calling getOptionListKeys( ) ..." );
        // Maps each metadata field name (dName) to its option list key, so fields whose key points
        // at a schema view can get their view values below.
        Hashtable tOLDefs = getOptionListKeys( );
        SchemaViewConfig views = (SchemaViewConfig)((Object) SharedObjects.getTable( "SchemaViewConfig" ));
        drsDefaultFieldVals.first( );
        while ( drsDefaultFieldVals.isRowPresent( ) )
        	{
        	 Vector vd = drsDefaultFieldVals.getCurrentRowValues( );
        	 String fieldName = (String)vd.elementAt( 0 );        	 
        	 String key = (String)tOLDefs.get( fieldName );
        	 if ( key != null && key.length( ) > 0 )
        	 	{
        	 	 // Special case needed for view:// keys
        	 	 int idx = key.indexOf( "view://" );
        	 	 if ( idx >= 0 )
        	 	 	{
        	 	 	 String viewKey = key.substring( idx+7 );
        	 	 	 trace( false, fName, "Found View field " + fieldName + " with key " + viewKey );
        	 	 	 SchemaViewData svd = (SchemaViewData)((Object) views.getData( viewKey ));
        	 	 	 if ( svd != null )
        	 	 	 	{
        	 	 	 	 ResultSet rset = svd.getAllViewValues( );
        	 	 	 	 if ( rset != null ) 
        	 	 	 	 	{
						     Vector vals = new Vector( );
							 for ( rset.first( ); rset.isRowPresent( ); rset.next( ) )
								{
								 String val = rset.getStringValue( 0 );
								 trace( false, fName, "For View " + viewKey + " found value " + val  );
								 vals.addElement( val );
								}
			  	 	 	 	 	// Publishes the values as "<field>.options", the same naming
			  	 	 	 	 	// getPOL uses for dDocType and dSecurityGroup.
			  	 	 	 	 	m_binder.addOptionList( fieldName + ".options", vals );
        	 	 	 	 	}
        	 	 	 	 else
        	 	 	 	 	{
        	 	 	 	 	 trace( false, fName, "Found NULL view values ResultSet for field " + fieldName  );
        	 	 	 	 	}
        	 	 	 	}
        	 	 	 else
        	 	 	 	{
        	 	 	 	 trace( false, fName, "Found NULL SchemaViewData for field " + fieldName );
        	 	 	 	}
        	 	 	}
        	 	}
        	 drsDefaultFieldVals.next( );
        	}

		 // The mapping was only needed for reconciliation, so it is dropped from the response.
		 m_binder.removeResultSet( "DocFieldMapping" );
		 m_binder.putLocal( "pdfwStatus", "OK" );
		 trace( false, fName, "Done" );
		}
		
	/**
	 * saveConfig - save the default metadata field values
	 *
	 * @throws DataException
	 */
	public void pdfwSaveConfig( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwSaveConfig";
		 String configPath = DirectoryLocator.getAppDataDirectory( ) + "pdfwatermark/";
		 FileUtils.checkOrCreateDirectory( configPath, 2 );

		 trace( false, fName, "Save default metadata field values" );
		 DataBinder tmp = new DataBinder( );
		 // The applet sends the edited table under "DefaultMetadata", the name pdfwGetConfig
		 // returns it under.
		 DataResultSet drsDefaultFieldVals = (DataResultSet)m_binder.getResultSet( "DefaultMetadata" );
		 tmp.addResultSet( "DefaultMetadata", drsDefaultFieldVals );
		 // Write flag true: tmp, holding only this table, replaces the stored file, so any earlier
		 // content in it is not kept.
		 ResourceUtils.serializeDataBinder( configPath, "pdfw_config.hda", tmp, true, false );
		 // Removed after saving so the table is not echoed back in the response.
		 m_binder.removeResultSet( "DefaultMetadata" );
		 m_binder.putLocal( "pdfwStatus", "OK" );
		 trace( false, fName, "Done" );
		}
	
	/**
	 * getTemplateSelectionInfo - Get selection rules and ancillary data for the Template Selection applet page
	 *
	 * @throws DataException
	 */
	public void pdfwGetTemplateSelectionInfo( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwGetTemplateSelectionInfo";
		 trace( false, fName, "Function Entry" );
		 // Refreshes the shared template conversion data before loading the rules, so the rules
		 // reflect the current configuration.
		 PdfwTemplateConversions.refresh( );
		 PdfwTemplateConversions.loadRules( this, m_binder, true );
		 trace( false, fName, "Loading the option lists" );
		 loadMetaOptionsLists( );
      	 getSystemOptionLists( m_binder );
             
        /* Retrieve option list definitions for the mapped fields
         * Add into local DataBinder instance as array of var strings.
         */
        trace( false, fName, "Calling getOptionListKeys( ) ..." );
        Hashtable tOLDefs = getOptionListKeys( );
        SchemaViewConfig views = (SchemaViewConfig)((Object) SharedObjects.getTable( "SchemaViewConfig" ));
        // Same view-value expansion as in pdfwGetConfig, but driven by every mapped field instead
        // of the default metadata rows.
        DataResultSet drsFields = (DataResultSet)m_binder.getResultSet( "DocFieldMapping" );
        drsFields.first( );
        while ( drsFields.isRowPresent( ) )
        	{
        	 Vector vd = drsFields.getCurrentRowValues( );
        	 String fieldName = (String)vd.elementAt( 0 );        	 
        	 String key = (String)tOLDefs.get( fieldName );
        	 if ( key != null && key.length( ) > 0 )
        	 	{
        	 	 // Special case needed for view:// keys
        	 	 int idx = key.indexOf( "view://" );
        	 	 if ( idx >= 0 )
        	 	 	{
        	 	 	 String viewKey = key.substring( idx+7 );
        	 	 	 trace( false, fName, "Found View field " + fieldName + " with key " + viewKey );
        	 	 	 SchemaViewData svd = (SchemaViewData)((Object) views.getData( viewKey ));
        	 	 	 if ( svd != null )
        	 	 	 	{
        	 	 	 	 ResultSet rset = svd.getAllViewValues( );
        	 	 	 	 if ( rset != null ) 
        	 	 	 	 	{
						     Vector vals = new Vector( );
							 for ( rset.first( ); rset.isRowPresent( ); rset.next( ) )
								{
								 String val = rset.getStringValue( 0 );
								 trace( false, fName, "For View " + viewKey + " found value " + val  );
								 vals.addElement( val );
								}
			  	 	 	 	 	m_binder.addOptionList( fieldName + ".options", vals );
        	 	 	 	 	}
        	 	 	 	 else
        	 	 	 	 	{
        	 	 	 	 	 trace( false, fName, "Found NULL all view values ResultSet for field " + fieldName  );
        	 	 	 	 	}
        	 	 	 	}
        	 	 	 else
        	 	 	 	{
        	 	 	 	 trace( false, fName, "Found NULL SchemaViewData for field " + fieldName );
        	 	 	 	}
        	 	 	}
        	 	}
        	 drsFields.next( );
        	}

		 trace( false, fName, "Loading the templates list" );
		 // Adds the "PdfwTemplates" list of template titles and names the rule editor chooses
		 // from.
		 getExistingTemplateNames( m_binder );
		 trace( false, fName, "Removing DocFormats ResultSet" );
		 // The "DocFormats" set is removed so it is not part of the response.
		 m_binder.removeResultSet( "DocFormats" );
		 m_binder.putLocal( "pdfwStatus", "OK" );
		 trace( false, fName, "Done" );
		}
	
	/**
	 * saveTemplateSelectionRules - save the template selection rules
	 *
	 * @throws DataException
	 */
	public void pdfwSaveTemplateSelectionRules( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwSaveTemplateSelectionRules";
		 trace( false, fName, "Function Entry" );
    	 // The rules arrive in m_binder from the applet and are saved as they are.
    	 PdfwTemplateConversions.saveRules( m_binder );
		 m_binder.putLocal( "pdfwStatus", "OK" );
		}
	
	/**
	 * getTemplateNames - locate all existing names of stored PDF templates for the applet page drop-down list,
	 * plus the custom font table and, when ESig is enabled, the user defined signature fields
	 *
	 * @throws DataException
	 */
	public void pdfwGetTemplateNames( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwGetTemplateNames";
		 trace( false, fName, "Function Entry" );
		 loadMetaOptionsLists( );
      	 getExistingTemplateNames( m_binder );
      	 trace( false, fName, "Checking for Custom Font table" );
      	 // A missing PdfwCustomFonts table simply leaves "PdfwCustomFonts" out of the response.
      	 DataResultSet drsCF = SharedObjects.getTable( "PdfwCustomFonts" );
      	 if ( drsCF != null )
      	 	{
      	 	 // drsCF has received the contents of PdfwCustomFonts config table
      	 	 trace( false, fName, "Found Custom Font table with rowCount " + drsCF.getNumRows( ) );
      	 	 m_binder.addResultSet( "PdfwCustomFonts", drsCF );
      	 	}
      	 
      	// Check for ESig enabled and if so, load any User Defined Fields
      	trace( false, fName, "Checking for ESig user fields" );
      	// Defaults to false when PDFW_ESIG_ENABLED is not configured.
      	boolean haveESig = SharedObjects.getEnvValueAsBoolean( "PDFW_ESIG_ENABLED", false );
      	if ( haveESig )
      		{
      		 /* If PDFW_ESIG_ENABLED is set in the environment, call the service ESIG_GET_USER_DEFINED_FIELDS
      		  * and load the resulting ResultSet.
      		  */
      		 trace( false, fName, "Found ESig enabled - get the User Defined fields" );
      		 // A fresh binder keeps the sub-service's request and results apart from the applet's
      		 // m_binder; only the one result set is copied over.
      		 DataBinder db = new DataBinder( );
 			 executeService( m_workspace, "ESIG_GET_USER_DEFINED_FIELDS", db );
 			 DataResultSet drsUDSF = (DataResultSet)db.getResultSet( "ESigUserDefinedSignatureFields" );
 			 if ( drsUDSF == null )
 			 	{
 			 	 trace( false, fName, "Got a NULL User Fields ResultSet" );
 			 	}
 			 else
 			 	{
 			 	 trace( false, fName, "Got a User Fields ResultSet with rowCount " + drsUDSF.getNumRows( ) );
 			 	}
 			 if ( drsUDSF != null )
 			 	{
      	 	 	 m_binder.addResultSet( "ESigUserDefinedSignatureFields", drsUDSF );
 			 	}
 			 trace( false, fName, "Found ESig EN-abled" );
      	 	 // The flag is echoed into the response in both branches so the applet can tell
      	 	 // whether signature fields apply.
      	 	 m_binder.putLocal( "PDFW_ESIG_ENABLED", "true" );
      		}
      	 else
      	 	{
      	 	 trace( false, fName, "Found ESig DIS-abled" );
      	 	 m_binder.putLocal( "PDFW_ESIG_ENABLED", "false" );
      	 	}	      	
      	 
      	 trace( false, fName, "Signal OK" );
		 m_binder.putLocal( "pdfwStatus", "OK" );
		}
	
	/**
	 * getTemplate - read all current stored values of the currently-selected template
	 *
	 * @throws DataException
	 */
	public void pdfwGetTemplate( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwGetTemplate";
		 trace( false, fName, "Function Entry" );
		 // pdfwTemplateID is the template's content ID (dDocName).
		 String templateID = m_binder.getLocal( "pdfwTemplateID" );
		 trace( false, fName, "Seeking template for ID = " + templateID );
		 // Returns the latest revision even if the document is currently checked out
		 String templatePath = PdfwUtils.getLatestObjectPath( true, m_workspace, this, templateID );
		 // A null path means no revision of that content ID was found.
		 if ( templatePath == null )
		 	{
		 	 throw new ServiceException ( "PDFW Template ID " + templateID + " not found" );
		 	}
		 // The path is split because readDataBinder takes a directory and a file name.
		 String templDir = FileUtils.getDirectory( templatePath );
		 String templName = FileUtils.getName( templatePath );
		 trace( false, fName, "Got template dir = " + templDir + "; template name = " + templName );
		 
		 DataBinder tmplBinderOld = ResourceUtils.readDataBinder( templDir, templName );
		 if ( tmplBinderOld == null )
		 	{
		 	 throw new ServiceException ( "PDFW Template ID " + templateID + " not found" );
		 	}
		 
		 // Check Template Version - the upgrade method updates the local binder if actually needed.
		 trace( false, fName, "Check template version and upgrade, if needed" );
		 // The upgraded binder is used from here on, so older template files still provide every
		 // field read below.
		 DataBinder tmplBinder = PdfwUtils.upgradeTemplate( tmplBinderOld );
		 
		 String userPwd  = tmplBinder.getLocal( "pdfwUserPassword" );
		 String ownerPwd = tmplBinder.getLocal( "pdfwOwnerPassword" );
		 trace( false, fName, "Got userPwd set = " + ( userPwd != null && userPwd.length( ) > 0 )
		 		+ "; ownerPwd set = " + ( ownerPwd != null && ownerPwd.length( ) > 0 ) );
		 
		 // Every known template field is copied to the response, with "" for absent ones, so the
		 // applet always gets a full field set.
		 for ( int idx=0; idx<PdfwDefs.TDB_FIELDS.length; idx++ )
		 	{
		 	 String v = tmplBinder.getLocal( PdfwDefs.TDB_FIELDS[ idx ] );
		 	 if ( v == null )
		 	 	v = "";
		 	 m_binder.putLocal( PdfwDefs.TDB_FIELDS[ idx ], v );
		 	}
		 
		 // Each watermark table falls back to an empty table with the expected columns, so the
		 // applet always receives all three.
		 DataResultSet drsText = (DataResultSet)tmplBinder.getResultSet( "PdfwTextWatermarks" );
		 if ( drsText == null )
		 	{
		 	 trace( false, fName, "ResultSet PdfwTextWatermarks not found - Defaulting" );
		 	 drsText = new DataResultSet( PdfwDefs.DRS_TEXTWM_COLS );
		 	}
		 m_binder.addResultSet( "PdfwTextWatermarks", drsText );
		 
		 DataResultSet drsImage = (DataResultSet)tmplBinder.getResultSet( "PdfwImageWatermarks" );
		 if ( drsImage == null )
		 	{
		 	 trace( false, fName, "ResultSet PdfwImageWatermarks not found - Defaulting" );
		 	 drsImage = new DataResultSet( PdfwDefs.DRS_IMAGEWM_COLS );
		 	}
		 m_binder.addResultSet( "PdfwImageWatermarks", drsImage );
		 
		 DataResultSet drsSignature = (DataResultSet)tmplBinder.getResultSet( "PdfwSignatureWatermarks" );
		 if ( drsSignature == null )
		 	{
		 	 trace( false, fName, "ResultSet PdfwSignatureWatermarks not found - Defaulting" );
		 	 drsSignature = new DataResultSet( PdfwDefs.DRS_SIGNATUREWM_COLS );
		 	}
		 m_binder.addResultSet( "PdfwSignatureWatermarks", drsSignature );
		 
		 String encPwd = tmplBinder.getLocal( "pdfwPasswordsEncrypted" );
		 trace( false, fName, "Got password encrypted flag " + encPwd);
		 // A missing flag or "0" means the passwords were stored in plain form and were already
		 // copied by the field loop above.
		 if ( encPwd != null && ! encPwd.equals( "0" ) )
		 	{
		 	 /* If the pdfwUserPasswordEncoding and pdfwOwnerPasswordEncoding fields are missing,
		 	  * insert 'AES' values before doing the actual password decryption.
		 	  */
		 	 trace( false, fName, "Restoring password encoding fields" );
			 // Missing encoding fields are filled with "AES" before determinePassword reads them.
			 String userPwdEnc = tmplBinder.getLocal( "pdfwUserPasswordEncoding" );
			 if ( userPwdEnc == null || userPwdEnc.length( ) == 0 )
			 	{
			 	 trace( false, "init", "Reset user password encoding" );
			 	 tmplBinder.putLocal( "pdfwUserPasswordEncoding", "AES" );
			 	}
			 String ownerPwdEnc = tmplBinder.getLocal( "pdfwOwnerPasswordEncoding" );
			 if ( ownerPwdEnc == null || ownerPwdEnc.length( ) == 0 )
			 	{
			 	 trace( false, "init", "Reset owner password encoding" );
			 	 tmplBinder.putLocal( "pdfwOwnerPasswordEncoding", "AES" );
			 	}
		 	 
		 	 try
		 	 	{
		 	 	 trace( false, fName, "Decrypting passwords" );
		 	 	 // The third argument is false for both calls; the decrypted values replace the
		 	 	 // encrypted ones in the response.
		 	 	 String decUser = CryptoPasswordUtils.determinePassword( "pdfwUserPassword", tmplBinder, false );
		 	 	 trace( false, fName, "Got decrypted User password" );
		 	 	 String decOwner = CryptoPasswordUtils.determinePassword( "pdfwOwnerPassword", tmplBinder, false );
		 	 	 trace( false, fName, "Got decrypted Owner password" );
		 	 	 m_binder.putLocal( "pdfwUserPassword", decUser );
		 	 	 m_binder.putLocal( "pdfwOwnerPassword", decOwner );		 	 	
		 	 	 // The response is marked unencrypted because it now carries plain passwords;
		 	 	 // pdfwSaveTemplate relies on this "0" to re-flag them for encryption.
		 	 	 m_binder.putLocal( "pdfwPasswordsEncrypted", "0" );
		 	 	}
		 	 catch( DataException de )
		 	 	{
		 	 	 // A decryption failure does not fail the request: both passwords are blanked and
		 	 	 // a localized warning is returned instead.
		 	 	 trace( false, fName, "Set passwords unencrypted and clear them off if they cannot be decrypted" );
		 	 	 m_binder.putLocal( "pdfwPasswordsEncrypted", "0" );
		 	 	 m_binder.putLocal( "pdfwUserPassword", "" );
		 	 	 m_binder.putLocal( "pdfwOwnerPassword", "" );
		 	 	 String msg = LocaleResources.localizeMessage( "!csPdfwPasswordDecryptionFailed", null );
			     m_binder.putLocal( "WarningMessage", msg );
		 	 	}
		 	}
		 m_binder.putLocal( "pdfwStatus", "OK" );
		}
	
	/**
	 * saveTemplate - Save a new version of the current PDF template
	 *
	 * @throws DataException
	 */
	public void pdfwSaveTemplate( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwSaveTemplate";
		 trace( false, fName, "Function Entry" );
		 
		 // Steps run in a fixed order: find the latest dID, fetch its metadata with DOC_INFO,
		 // reject if checked out by someone else, CHECKOUT if needed, write the binder to a temp
		 // file, then CHECKIN_SEL with the label bumped by one.
		 String dDocName = m_binder.getLocal( "pdfwTemplateID" );
		 String dUser = getCurrentUserName( );		 
		 // Uses the highest dID for this content ID as the revision to update.
		 String dID = getLatestRevision( dDocName );
		 // A null result means DOC_INFO failed; prepCheckinBinder has already set pdfwStatus to
		 // ACCESS_VIOLATION.
		 DataBinder dbCheckIn = prepCheckinBinder( dDocName, dID, dUser );	
		 if ( dbCheckIn == null )
		 	{
		 	 // Unexpected ServiceException from DOC_INFO
		 	 return;
		 	}
		 // Blank or missing means not checked out; equal to the current user means it can be
		 // checked in as is.
		 String checkoutUser = dbCheckIn.get( "dCheckoutUser" );
		 trace( false, fName, "Found dCheckoutUser = " + checkoutUser );
		 /*
		  	Test 1:	   If the content item's checkoutUser is not null/empty, check if it is current user in which case
		  		       the document is already checked out and can be processed (that is, no rejection). If checkoutUser
		  		       is non-null/empty and not equal to us, then reject.
		  	Test 2:    If document is checked out then use the existing dID and revLabel to do the checkin. If not
		  			   checked out then use dRevLabel+1 and do the normal checkout plus checkin.			 	
		  */
		 if ( checkoutUser != null && checkoutUser.trim( ).length( ) > 0 && !checkoutUser.equals( dUser ) )
		 	{
		 	 // Checked out by another user, so cannot proceed
		 	 m_binder.putLocal( "pdfwStatus", "CONTENT_ID_CHECKED_OUT" );
		 	 return;
		 	}
		 
		 String dRevLabelOld = null;
		 DataBinder dbCheckOut = new DataBinder( );
		 
		 /* Case 1: Not 'checked out' - so do not find a rejection condition above.
		  * 		 Expectation is document is saved at this point, so can issue ...
		  *			CHECKOUT <dDocName> - to make it available for update
		  */
		 if ( checkoutUser == null || checkoutUser.trim( ).length( ) == 0 )
		 	{
		 	 // content fits above Case 1 description
		 	 dbCheckOut.putLocal( "dDocName", dDocName );
		 	 // CHECKOUT acts as the current user, with the latest dID from getLatestRevision.
		 	 dbCheckOut.putLocal( "dUser", dUser );
		 	 dbCheckOut.putLocal( "dID", dID );
		 	 try
		 	 	{
		 	 	 trace( false, fName, "Call CHECKOUT for dDocName = " + dDocName + "; dID = " + dID );
		 	 	 // Any CHECKOUT failure is reported as ACCESS_VIOLATION and stops the save before
		 	 	 // anything is written.
		 	 	 executeService( m_workspace, "CHECKOUT", dbCheckOut );
		 	 	}
		 	 catch( ServiceException co_se )
		 	 	{
		 	 	 trace( false, fName, "Unexpected CHECKOUT ServiceException " + co_se );
		 	 	 m_binder.putLocal( "pdfwStatus", "ACCESS_VIOLATION" );
		 	 	 return;
		 	 	}
		 	 // The revision label comes from the CHECKOUT results here, and from the DOC_INFO
		 	 // metadata when the item was already checked out.
		 	 dRevLabelOld = dbCheckOut.getLocal( "dRevLabel" );
		 	}
		 else
		 	{
		 	 /* If here, then document is already checked out (and checked out by current user, due to
		 	  * rejection step earlier). The revision label is taken from the existing metadata.
		 	  */
		 	 dRevLabelOld = dbCheckIn.getLocal( "dRevLabel" );
		 	}
		 
		 // Set up tempFile for the PDF Watermark template file hda and attach to dbCheckIn binder
		 int rev = Integer.parseInt( dRevLabelOld );		 
		 // The template is written to a request temp file whose name comes from the binder's file
		 // counter, such as "<counter>.hda".
		 String tempDir = m_binder.getTemporaryDirectory( );
		 String templateFile = m_binder.getNextFileCounter( ) + ".hda";
		 String templateFilePath = tempDir + templateFile;
		 
		// Update certain metadata fields prior to checkin in dbCheckIn binder. Most are already there by default.
		dbCheckIn.putLocal( "dDocTitle", m_binder.getLocal( "pdfwTemplateTitle" ) );
		// Pre-increment makes the label one higher than the current one: "3" becomes "4". A
		// non-numeric label makes parseInt above throw NumberFormatException.
		dbCheckIn.putLocal( "dRevLabel", "" + ++rev );

		// Encoding for passwords - Save them as ClearText and flag them for encryption
		String plainUser = m_binder.getLocal( "pdfwUserPassword" );
		String plainOwner = m_binder.getLocal( "pdfwOwnerPassword" );
		boolean pwdsEncoded = false;
		trace( false, fName, "Got plainUser set = " + ( plainUser != null && plainUser.length( ) > 0 )
				+ "; plainOwner set = " + ( plainOwner != null && plainOwner.length( ) > 0 ) );
		// Passwords are flagged only when at least one is non-empty and the applet reports them as
		// plain ("0"); the flagged binder is what gets serialized, so pdfwGetTemplate takes its
		// decryption path on the next read.
		if ( ( plainUser != null && plainUser.length( ) != 0 ) || ( plainOwner != null && plainOwner.length( ) != 0 ) )
			{
			 // At least one non-null password was given - enforce password encryption
			 String encPwd = m_binder.getLocal( "pdfwPasswordsEncrypted" );
			 trace( false, fName, "Got encPwd = " + encPwd );
			 if ( encPwd != null && encPwd.equals( "0" ) )
			 		{
			 		 trace( false, fName, "Set Password Encoding fields" );
			 		 m_binder.putLocal( "pdfwUserPasswordEncoding", "ClearText" );
			 		 m_binder.putLocal( "pdfwOwnerPasswordEncoding", "ClearText" );
			 		 m_binder.putLocal( "IsStripPasswords", "1" );
			 		 m_binder.putLocal( "pdfwPasswordsEncrypted", "1" );
			 		 trace( false, fName, "Force DataBinder re-write" );
			 		 pwdsEncoded = true;
			 		}
			}
		 
		/* Use ResourceUtils.serializeDataBinder( ) method. The m_binder source object (applet DataBinder) contains
		  * the complete set of data to save to the PDF template as a CHECKIN request.
		  */
		trace( false, fName, "Saving Template to " + tempDir + templateFile );
		// The whole applet binder, including the flags just set, becomes the template file
		// content.
		ResourceUtils.serializeDataBinder( tempDir, templateFile, m_binder, true, false );
		 
		 // The checkin reads the content from primaryFile:path; primaryFile supplies the file
		 // name, including the .hda extension.
		 dbCheckIn.putLocal( "primaryFile", "C:/PDFWatermarkTemplate.hda");
		 dbCheckIn.putLocal( "primaryFile:path", templateFilePath );
		 // Registers the temp file with the request binder so it stays tied to this request.
		 m_binder.addTempFile( templateFilePath );
		 
		 trace( false, fName, "Clear all date fields prior to CHECKIN_SEL ..." );
		 // These dates came over from DOC_INFO, so they are removed rather than resubmitted with
		 // the new revision.
		 dbCheckIn.removeLocal( "dInDate" );
		 dbCheckIn.removeLocal( "dCreateDate" );
		 dbCheckIn.removeLocal( "dReleaseDate" );

		 try
		 	{
   		 	 // A failed checkin is reported through pdfwStatus instead of being thrown; the
   		 	 // checkout taken above remains in place.
   		 	 executeService( m_workspace, "CHECKIN_SEL", dbCheckIn );
			 m_binder.putLocal( "pdfwStatus", "OK" );
		 	}
		 catch ( ServiceException cs_se )
		 	{
		 	 trace( false, fName, "Unexpected CHECKIN_SEL ServiceException " + cs_se );
		 	 m_binder.putLocal( "pdfwStatus", "ACCESS_VIOLATION" );
		 	}
		}
	
	/**
	 * saveNewTemplate - Check in the current PDF template as a new content item using the CHECKIN_NEW service.
	 * A given template ID that is already in use is rejected.
	 *
	 * @throws DataException
	 */
	public void pdfwSaveNewTemplate( )
		throws DataException, ServiceException
		{
		 final String fName = "pdfwSaveNewTemplate";
		 trace( false, fName, "Function Entry" );
		 
		 String templateID = m_binder.getLocal( "pdfwTemplateID" );
		 trace( false, fName, "Got new templateID = " + templateID );
		 // Only a non-blank ID is checked; an ID that already has a revision is rejected with
		 // CONTENT_ID_IN_USE before anything is written.
		 if ( templateID != null && templateID.trim( ).length( ) > 0 )
		 	{
		 	 trace( false, fName, "See if dDocName " + templateID + " is in use" );
		 	 String objectPath = PdfwUtils.getLatestObjectPath( true, m_workspace, this, templateID );
		 	 if ( objectPath != null )
		 	 	{
		 	 	 m_binder.putLocal( "pdfwStatus", "CONTENT_ID_IN_USE" );
		 	 	 return;
		 	 	}
		 	}
		 else
		 	{
		 	 // Reset it to null in case it is a non-null zero-length field
		 	 templateID = null;
		 	}
		 
		 
		 /*
		  * Set up tempFile for the PDF Watermark template file hda and attach to the checkin binder
		  */
		 trace( false, fName, "Get a Checkin binder ..." );
		 // Starts from the saved default metadata, so new templates get the configured doc type,
		 // security group and xPdfwTemplateType.
		 DataBinder db = getNewCheckinBinder( );
		 if ( m_binder.getLocal( "blFieldTypes" ) != null )
		 	{
		 	 db.putLocal( "blFieldTypes", m_binder.getLocal( "blFieldTypes" ) );
		 	}
		 if ( m_binder.getLocal( "blDateFormat" ) != null )
		 	{
		 	 db.putLocal( "blDateFormat", m_binder.getLocal( "blDateFormat" ) );
		 	}
		 // Both the checkin user and the author are the current user, from m_userData when
		 // present, else the request's dUser.
		 db.putLocal( "dUser", getCurrentUserName( ) );
		 db.putLocal( "dDocAuthor", getCurrentUserName( ) );
		 
		 String tempDir = m_binder.getTemporaryDirectory( );
		 String templateFile = m_binder.getNextFileCounter( ) + ".hda";
		 String templateFilePath = tempDir + templateFile;
		 
		 // With no ID, dDocName is left unset and the name CHECKIN_NEW ends up using is read back
		 // from db afterwards.
		 if ( templateID != null )
		 	{
		 	 trace( false, fName, "Loading actual dDocName = " + templateID );
		 	 db.putLocal( "dDocName", templateID );
		 	}
		 db.putLocal( "dDocTitle", m_binder.getLocal( "pdfwTemplateTitle" ) );

		// Encoding for passwords - Save them as ClearText and flag them for encryption
		String plainUser = m_binder.getLocal( "pdfwUserPassword" );
		String plainOwner = m_binder.getLocal( "pdfwOwnerPassword" );
		boolean pwdsEncoded = false;
		trace( false, fName, "Got plainUser set = " + ( plainUser != null && plainUser.length( ) > 0 )
				+ "; plainOwner set = " + ( plainOwner != null && plainOwner.length( ) > 0 ) );
		// Same password flagging rule as in pdfwSaveTemplate: at least one non-empty password, and
		// the applet reports them as plain ("0").
		if ( ( plainUser != null && plainUser.length( ) != 0 ) || ( plainOwner != null && plainOwner.length( ) != 0 ) )
			{
			 // At least one non-null password was given - enforce password encryption
			 String encPwd = m_binder.getLocal( "pdfwPasswordsEncrypted" );
			 trace( false, fName, "Got encPwd = " + encPwd );
			 if ( encPwd != null && encPwd.equals( "0" ) )
			 		{
			 		 trace( false, fName, "Begin Encoding passwords" );
			 		 m_binder.putLocal( "pdfwUserPasswordEncoding", "ClearText" );
			 		 m_binder.putLocal( "pdfwOwnerPasswordEncoding", "ClearText" );
			 		 m_binder.putLocal( "IsStripPasswords", "1" );
			 		 m_binder.putLocal( "pdfwPasswordsEncrypted", "1" );
			 		 trace( false, fName, "Done Encoding passwords" );
			 		 pwdsEncoded = true;
			 		}
			}
	
				   trace( false, fName, "Saving Template to " + tempDir + templateFile );
				   // Serialized after the password flags are set, so the stored template carries
				   // them.
				   ResourceUtils.serializeDataBinder( tempDir, templateFile, m_binder, true, false );
				   
				   db.putLocal( "primaryFile", "C:/PDFWatermarkTemplate.hda");
				   db.putLocal( "primaryFile:path", templateFilePath );
				   m_binder.addTempFile( templateFilePath );
				   trace( false, fName, "Temp templateFilePath = " + templateFilePath );
		 
		 		   try
		   				{
    			 		 trace( false, fName, "Call executeService( ) for CHECKIN_NEW ..." );
							 executeService( m_workspace, "CHECKIN_NEW", db );
							 // The actual content ID is returned in pdfwTemplateID, so the applet
							 // can later load or save this template by it.
							 String dDocName = db.getLocal( "dDocName" );
							 trace( false, fName, "For dDocName Post checkin got " + dDocName );
						     m_binder.putLocal( "pdfwTemplateID", dDocName );
							 m_binder.putLocal( "pdfwStatus", "OK" );
		    				}
		 		   catch ( ServiceException se )
		 					{
		    				throw se;   // problem not handled in this function - re-throw to caller
		      				}
		}
		
    /*
     * getNewCheckinBinder - build a checkin DataBinder from the saved default metadata field values,
     * falling back to dDocType, dSecurityGroup and xPdfwTemplateType defaults when none are saved
     */
    private DataBinder getNewCheckinBinder( )
        throws ServiceException
        {
         // Builds the metadata for CHECKIN_NEW: saved defaults if pdfw_config.hda has them,
         // otherwise dDocType, dSecurityGroup=Public and xPdfwTemplateType=PDFW_Template.
         DataBinder dbCheckin = new DataBinder( );
         DataBinder tmp       = new DataBinder( );
		 DataResultSet drsSavedDefaultFieldVals = null;
         
         // The checkin binder uses the request's environment.
         dbCheckin.setEnvironment( m_binder.getEnvironment( ) );
		 String configPath = DirectoryLocator.getAppDataDirectory( ) + "pdfwatermark/";		 
		 FileUtils.checkOrCreateDirectory( configPath, 2 );
		 
		 try
		 	{
		 	 // Same read-only load of pdfw_config.hda as in pdfwGetConfig; a failure leaves the
		 	 // saved table null and triggers the built-in defaults.
		 	 ResourceUtils.serializeDataBinder( configPath, "pdfw_config.hda", tmp, false, false );
		 	 if ( tmp != null )
		 	 	{
		 	 	 drsSavedDefaultFieldVals = (DataResultSet)tmp.getResultSet( "DefaultMetadata" );
		 	 	}
		 	}
		 catch( ServiceException se )
		 	{
		 	 // Presumably empty advanced configuration data
		 	 // drsSavedDefaultFieldVals is already NULL
		 	 trace( false, "pdfwGetConfig", "Semi-Unexpected Service Exception " + se );
		 	}
        
		String templateDocType = SharedObjects.getEnvironmentValue( "PdfwTemplateDocType" );
		if ( templateDocType == null || templateDocType == "" )
			{
			 templateDocType = getDefaultDocType( );
		 	}		 
           
		 // Unlike pdfwGetConfig, the built-in defaults here include xPdfwTemplateType, so
		 // templates saved before any configuration still carry the marker
		 // getExistingTemplateNames queries for.
		 if ( drsSavedDefaultFieldVals == null )
		 	{
		 	 drsSavedDefaultFieldVals = new DataResultSet( PdfwDefs.DRS_CONFIGMD_COLS );
		 	 Vector v = new Vector( );
		 	 v.addElement( "dDocType" );
		 	 v.addElement( templateDocType );
		 	 drsSavedDefaultFieldVals.addRow( v );
		 	 v = new Vector( );
		 	 v.addElement( "dSecurityGroup" );
		 	 v.addElement( "Public" );
		 	 drsSavedDefaultFieldVals.addRow( v );
		 	 v = new Vector( );
		 	 v.addElement( "xPdfwTemplateType" );
		 	 v.addElement( "PDFW_Template" );
		 	 drsSavedDefaultFieldVals.addRow( v );
		 	}

		// For each saved metadata field value, retrieve the name and
		// value and pass them on to a new DataBinder instance.
		drsSavedDefaultFieldVals.first( );
		while ( drsSavedDefaultFieldVals.isRowPresent( ) )
			{
			 Vector v = drsSavedDefaultFieldVals.getCurrentRowValues( );
        	 String name = (String)v.elementAt( 0 );
        	 String val = (String)v.elementAt( 1 );
        	 // Blank values are skipped, so fields that pdfwGetConfig added with "" are not sent
        	 // to the checkin.
        	 if ( val.trim( ).length( ) > 0 )
        	 	{
        	 	 dbCheckin.putLocal( name, val );
        	 	}
        	 drsSavedDefaultFieldVals.next( );
			}
         return dbCheckin;
        }
        
    /**
     * Adds "dDocType.options" and "dSecurityGroup.options" from the named queries, run on the
     * "system" and "user" workspaces respectively.
     */
    private void getSystemOptionLists( DataBinder binder )
    	throws DataException
    	{
    	 getPOL( "system", "dDocType", "QdocTypes", binder );
    	 getPOL( "user", "dSecurityGroup", "QsecurityGroups", binder );
    	}
        
    private void getPOL( String wsname, String fieldName, String queryName, DataBinder binder )
    	throws DataException
    	{
     	 DataBinder localBinder = new DataBinder( );
     	 // Query runs against the named workspace
     	 ResultSet rset = WorkspaceUtils.getWorkspace( wsname ).createResultSet( queryName, localBinder );
     	 // An empty or null result adds no option list at all, rather than an empty one.
     	 if ( rset != null && rset.isRowPresent( ) )
     	 	{
		     Vector vals = new Vector( );
			 for ( rset.first( ); rset.isRowPresent( ); rset.next( ) )
			 	{
			 	 String val = rset.getStringValue( 0 );
			 	 vals.addElement( val );
			 	}
			 // Column 0 of each row becomes one option, in query order.
			 binder.addOptionList( fieldName + ".options", vals );
     	 	}
     	 m_workspace.releaseConnection( );
    	}
        
    private String getDefaultDocType( )
    	{
     	 DataBinder localBinder = new DataBinder( );
     	 // The fallback is returned when QdocTypes yields no rows or throws a DataException.
     	 String val = "ADACCT";	 
     	 try
     	 	{
     	 	 // Takes column 0 of the first row QdocTypes returns.
     	 	 ResultSet rset = m_workspace.createResultSet( "QdocTypes", localBinder );
     	 	 if ( rset != null && rset.isRowPresent( ) )
     	 	 	{
     	 	 	 rset.first( );
     	 	 	 if ( rset.isRowPresent( ) )
     	 	 	 	{
     	 	 	 	 val = rset.getStringValue( 0 );
     	 	 	 	}
     	 	 	}
     	 	}
     	 catch( DataException de )
     	 	{
     	 	 // ignore and fall thru
     	 	}
     	 m_workspace.releaseConnection( );		 	
    	 return val;
    	}
    
    /**
     * Builds a name-to-key map of option list keys from Qmetadefs; a field without a key maps to
     * whatever value the column holds.
     */
    private Hashtable getOptionListKeys( )
    	throws DataException
    	{
    	 final String fName = "getOptionListKeys";
     	 DataBinder localBinder = new DataBinder( );
    	 Hashtable olKeys = new Hashtable( );
     	 trace( false, fName, "Going for Qmetadefs" );
     	 ResultSet rset = m_workspace.createResultSet( "Qmetadefs", localBinder );
     	 if ( rset != null )
     	 	{
     	 	 FieldInfo fiName = new FieldInfo( );
     	 	 FieldInfo fiKey  = new FieldInfo( );
     	 	 // Columns are located by name through FieldInfo, so the map does not depend on the
     	 	 // query's column order.
     	 	 rset.getFieldInfo( "dName", fiName ); 
     	 	 rset.getFieldInfo( "dOptionListKey", fiKey );
		 	 for ( rset.first( ); rset.isRowPresent( ); rset.next( ) )
		 	 	{
		 	 	 String name = rset.getStringValue( fiName.m_index );
		 	 	 String key  = rset.getStringValue( fiKey.m_index );
		 	 	 trace( false, fName, "For dName = " + name + " got key = " + key );
		 	 	 // A repeated dName keeps the key from its last row.
		 	 	 olKeys.put( name, key );
		 	 	}
     	 	}
     	 m_workspace.releaseConnection( );
    	 return olKeys;
    	}
    
    /**
     * Returns the current metadata of the given revision as a checkin binder, or null after
     * setting ACCESS_VIOLATION when DOC_INFO fails.
     */
    private DataBinder prepCheckinBinder( String dDocName, String dID, String dUser )
    	{
    	 DataBinder di = new DataBinder( );    	 	
    	 di.putLocal( "dDocName", dDocName );
    	 di.putLocal( "dUser", dUser );
    	 di.putLocal( "dID", dID );

		 try
		 	{
		 	 trace( false, "prepCheckinBinder", "Call DOC_INFO for dDocName = " + dDocName + "; dID = " + dID );
		 	 executeService( m_workspace, "DOC_INFO", di );
		 	}
		 catch( ServiceException di_se )
		 	{
		 	 trace( false, "prepCheckinBinder", "Unexpected DOC_INFO ServiceException " + di_se );
		 	 m_binder.putLocal( "pdfwStatus", "ACCESS_VIOLATION" );
		 	 return null;
		 	}
    	 // Only the first DOC_INFO row is used; its column values become the checkin binder's
    	 // local data.
    	 DataResultSet drsMD = (DataResultSet)di.getResultSet( "DOC_INFO" );
    	 drsMD.first( );
    	 Properties pMD = drsMD.getCurrentRowProps( );
	     DataBinder cib = new DataBinder( );	// cib = checkin binder, as it is used
    	 cib.setLocalData( pMD );
    	 // Overrides the stored dUser so the checkin runs under the current user.
    	 cib.putLocal( "dUser", getCurrentUserName( ) );
    	 // Remove all existing alternate formats to avoid undesired conversions
    	 AdditionalRenditions renSet = (AdditionalRenditions)((Object) SharedObjects.getTable( "AdditionalRenditions" ));
    	 int counter = 1;
    	 // Removes dRendition1 through dRenditionN, where N is AdditionalRenditions.m_maxNum, so
    	 // the new revision does not request the same renditions again.
    	 for ( int j=0; j < AdditionalRenditions.m_maxNum; j++ )
    	 	{
    	 	 String fn = "dRendition" + counter;
    	 	 if ( cib.getLocal( fn ) != null )
    	 	 	{
    	 	 	 cib.removeLocal( fn );
    	 	 	}
    	 	 counter++;
    	 	}
    	 return( cib );
    	}
    
    /**
     * Prefers the authenticated user's name and falls back to the request's dUser, which may be
     * null.
     */
    private String getCurrentUserName( )
    	{
    	 if ( m_userData != null && m_userData.m_name != null )
    	 	{
    	 	 return m_userData.m_name;
    	 	}
    	 return m_binder.getLocal( "dUser" );
    	}
    
    /**
     * Returns defVal when the environment has no value for key.
     */
    private String getEnv( String key, String defVal )
    	{
    	 String val = SharedObjects.getEnvironmentValue( key );
    	 if ( val == null || val == "" )
    	 	{
    	 	 val = defVal;
    	 	}
    	 return val;
    	}
    
    private void getExistingTemplateNames( DataBinder binder )
    	throws ServiceException, DataException
    	{
    	 final String fName = "getExistingTemplateNames";
    	 trace( false, fName, "Function Entry" );
    	 
		 String docType = SharedObjects.getEnvironmentValue( "PdfwTemplateDocType" );
		 if ( docType == null || docType == "" )
		 	{
		 	 docType = "ADACCT";
		 	}
		 trace( false, fName, "Using template dDocType " + docType );
		 
    	 // With no user data the query has no security restriction; otherwise the access clause is
    	 // wrapped in parentheses and joined with AND.
    	 String securityClause = "";
		 if ( m_userData != null )
		 {
			// build security SQL clause for document access
			securityClause = determineDocumentWhereClause( m_userData, m_serviceData.m_accessLevel, false );
			trace( false, fName, "Found securityClause = " + securityClause );
		 }
		 if ( securityClause.length( ) > 0 )
		 	{
		 	 securityClause = "(" + securityClause + ") AND ";
		 	}
		 // Lists title and name of each item marked as a template, not DELETED or EXPIRED; the
		 // MAX(dID) per dRevClassID subquery limits it to the latest revision of each item, sorted
		 // by dDocName.
		 String QpdfwTemplates = " SELECT Revisions.dDocTitle, Revisions.dDocName FROM Revisions, DocMeta  WHERE " + securityClause + "(DocMeta." + "xPdfwTemplateType" + " = '" + "PDFW_Template" + "' AND Revisions.dStatus <> 'DELETED' AND Revisions.dStatus <> 'EXPIRED' )  AND Revisions.dID = DocMeta.dID  AND Revisions.dID IN ( SELECT MAX( dID ) FROM Revisions GROUP BY dRevClassID )  ORDER BY Revisions.dDocName ";
		 trace( false, fName, "Query template names using " + QpdfwTemplates );
		 
		 // The rows are copied into a DataResultSet before the connection is released, so the
		 // result stays readable afterwards.
		 ResultSet rset = m_workspace.createResultSetSQL( QpdfwTemplates );
		 DataResultSet drSet = new DataResultSet( );
		 drSet.copy( rset );
		 trace( false, fName, "Back from query - copied " + drSet.getNumRows( ) + " rows" );
	     m_workspace.releaseConnection( );
	     
		 // Published as "PdfwTemplates" for the applet's template drop-down.
		 binder.addResultSet( "PdfwTemplates", drSet );
    	}
		
	/**
	 * Returns the highest dID recorded for the content ID, as a string.
	 */
	private String getLatestRevision( String dDocName )
		throws ServiceException, DataException
		{
		 final String fName = "getLatestRevision";
		 trace( false, fName, "Function Entry for dDocName " + dDocName );
		 String dID = null;
		 // Escape single quotes so the name cannot break out of the SQL literal
		 String safeDocName = String.valueOf( dDocName ).replace( "'", "''" );
		 String QgetLatestRevision = " SELECT MAX(dID) FROM Revisions  WHERE (dDocName = '" + safeDocName + "')";
		 ResultSet rset = m_workspace.createResultSetSQL( QgetLatestRevision );
		 DataResultSet drSet = new DataResultSet( );
		 drSet.copy( rset );
		 m_workspace.releaseConnection( );
		 // Column 0 of the copied result holds the MAX(dID) value.
		 if (drSet.getNumRows( ) > 0 )
		 	{
     	 	 dID = drSet.getStringValue( 0 );
     	 	 trace( false, "getExistingTemplates", "Found dID " + dID );
     	 	}		 
		 return dID;
		}
		
	/**
	 * Runs a named service in-process with the given binder, which carries both the request and,
	 * afterwards, its results.
	 */
	private void executeService( Workspace ws, String action, DataBinder binder )
		throws ServiceException
		{
		 try
		 	{
			 Service svc = ServiceManager.getInitializedService( action, binder, ws );
			 // The sub-service runs under the caller's user data, so its permission checks apply
			 // to the current user.
			 svc.setUserData( m_userData );
			 svc.doRequestInternal( );
		 	}
		 catch( ServiceException se )
		 	{
		  	 // ServiceExceptions pass through unchanged after tracing; any other exception is
		  	 // wrapped in a ServiceException, so callers handle a single exception type.
		  	 trace( false, "executeService", "Unexpected ServiceException " + se );
	  		 throw se;
	  		}
		 catch ( Exception e )
		 	{
		  	 trace( false, "executeService", "Unexpected Exception " + e );
	  		 throw new ServiceException( e );
	  		}
		}
		
     /**
      * Returns a fixed release-info string and ignores its argument.
      */
     public static Object idcVersionInfo(Object obj)
     {
          return "releaseInfo=dev,releaseRevision=$Rev: 104406 $";
     }
	 
	/**
	 * dumpResultSet - dump contents of the given ResultSet in object DataResultSet
	 *
	 */
	protected void dumpResultSet( String name, DataResultSet drs )
		{
		 // Traces go under the caller name "DRS:<name>", so each dumped set has its own prefix.
		 final String fName = "DRS:" + name;
		 trace( false, fName, "Function entry for name = " + name );
		 if ( drs == null )
		 	{
		 	 trace( false, fName, "ResultSet " + name + " is NULL" );
		 	 return;
		 	}
		 int colCount = drs.getNumFields( );
		 trace( false, fName, "DataResultSet " + name + " has " + colCount + " columns" );
		 // Column names are traced first, by index, before any row values.
		 for ( int idx=0; idx<colCount; ++idx )
		 	{
		 	 FieldInfo fi = new FieldInfo( );
		 	 drs.getFieldInfoByIndex( idx, fi );
		 	 trace( false, fName, "Field " + idx + " - name " + fi.m_name );
		 	}
		 int rowCount = drs.getNumRows( );
		 trace( false, fName, "DataResultSet " + name + " has " + rowCount + " rows" );
		 // The walk leaves the cursor past the last row, so a caller must call first() again
		 // before reading the set.
		 drs.first( );
		 if ( drs.isRowPresent( ) )
		 	{
		 	 while ( drs.isRowPresent( ) )
		 	 	{
		 	 	 Vector vals = drs.getCurrentRowValues( );
		 	 	 String buf = "";
		 	 	 // Row values are joined with "; ": a row of "a" and "b" is traced as "a; b".
		 	 	 for ( int idx=0; idx<vals.size( ); idx++ )
		 	 	 	{
		 	 	 	 String s = (String)vals.elementAt( idx );
		 	 	 	 if ( buf.length( ) == 0 )
		 	 	 	 	{
		 	 	 	 	 buf = buf + s;
		 	 	 	 	}
		 	 	 	 else
		 	 	 	 	{
		 	 	 	 	 buf = buf + "; " + s;
		 	 	 	 	}
		 	 	 	}
		 	 	 trace( false, fName, buf );
		 	 	 drs.next( );
			 	}
		 	}
		}
	
	/**
	 * Append the called method name and given text message to the "pdfwatermark" trace section.
	 *
	 * @param  forceOut flag to also write the message to standard output
	 * @param  caller   the class.method name
	 * @param  msg      the text to write to the trace output
	 */
	protected void trace( boolean forceOut, String caller, String msg )
		{
		 // The prefix uses the runtime class name, giving lines such as
		 // "pdfwatermark.PdfwHandler.pdfwGetConfig( ) - Done".
		 String origin = this.getClass( ).getName( ) + "." + caller + "( )";
		 String fullMsg = origin + " - " + msg;
		 // All messages go to the "pdfwatermark" trace section; forceOut also copies them to
		 // standard output.
		 Report.trace( "pdfwatermark", fullMsg, null );
		 if ( forceOut )
		 	{
		 	 System.out.println( fullMsg );
		 	}
		 
		}
    
    /**
     * Append the called method name and given text message to the "pdfwatermark" trace section.
     * No force
     *
     * @param  caller   the class.method name
     * @param  msg      the text to write to the trace output
     */
    protected void trace( String caller, String msg )
    	{
    	 // Same as the three-argument form with forceOut false.
    	 trace( false, caller, msg );
    	}
		
	}
