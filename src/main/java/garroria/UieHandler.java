/*
 * Validation and list-building steps for forms and metadata. validateWithMetadef and
 * validateMetaDataEx wrap a metadefinition table in UieMetaFieldData, fill in and check the
 * binder's values, then optionally check security group and author against their option lists.
 * validateWithFormTemplateEx runs a cached query of form trigger rows and demands that every field
 * triggered by the current form values is filled. The load methods derive option-list result sets
 * from metadefinition tables and publish them both to the binder and to SharedObjects, where later
 * actions read them by fixed names.
 */
package garroria;

import commonutils.cache.CacheHandler;
import commonutils.util.CUCommonUtils;

import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Validation;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetFilter;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserUtils;
import zendatra.util.IdcMessage;

import java.util.Properties;
import java.util.Vector;

public class UieHandler extends ServiceHandler
{
  /**
   * Validates the binder against the metadefinition table named by the first action parameter.
   * The table is merged with the DocMetaDefinition fields when it is not already a MetaFieldData.
   * An optional second parameter "isSecure" enables the security group and author checks.
   */
  public void validateWithMetadef()
      throws ServiceException, DataException
  {
    // Action parameter 0 is the table name; parameter 1, when given, may be "isSecure".
    Vector params = m_currentAction.getParams();
    int size = params.size();
    if ( size < 1 )
    {
      String msg = "UieHandler.validateWithMetadef(): requires a metadefinition file.";
      throw new ServiceException( msg );
    }

    boolean isSecure = false;
    if ( size > 1 )
    {
      String strSecureString = m_currentAction.getParamAt( 1 );
      if ( "isSecure".equalsIgnoreCase( strSecureString ) )
      {
        isSecure = true;
      }
    }

    String tablename = m_currentAction.getParamAt( 0 );
    ResultSet rset = SharedObjects.getTable( tablename );
    DataResultSet drset = new DataResultSet();
    DataResultSet docMetaDef = SharedObjects.getTable( "DocMetaDefinition" );
    drset.copyFieldInfo( docMetaDef );
    // A plain table is rebuilt with the DocMetaDefinition columns so it can back a MetaFieldData.
    if ( ! (rset instanceof MetaFieldData ) )
    {
      MetaFieldData tempRset = new MetaFieldData();
      drset.mergeFields( rset );
      drset.merge( "dName", rset, false );
      tempRset.init( drset );
      rset = tempRset;
      // The rebuilt set is stored in the binder under a generated name, which validateMetaDataEx
      // then finds in the binder because SharedObjects has no table by that name.
      tablename = StringUtils.createGUIDEx( 30, 0, null );
      m_binder.addResultSet( tablename, rset );
    }
    validateMetaDataEx( tablename, isSecure, m_service, m_binder );
  }

  public static void validateMetaDataEx( String metadefinition, boolean useContentServerSecurity,
			Service service, DataBinder binder )
  		throws DataException, ServiceException
  {
    // SharedObjects is tried before the binder, so a shared table shadows a binder result set with
    // the same name.
    DataResultSet drset = SharedObjects.getTable(metadefinition);
    if (drset == null)
    {
      drset =(DataResultSet) binder.getResultSet( metadefinition );
    }

    //doing this ensures we handle the built results correctly
    MetaFieldData originalMetaData = null;
    if( (Object) drset instanceof MetaFieldData )
    {
      originalMetaData = (MetaFieldData) (Object) drset;
    }
    else
    {
      DataResultSet docMetaDef = SharedObjects.getTable( "DocMetaDefinition" );
      DataResultSet drsetMeta = new DataResultSet();
      drsetMeta.copyFieldInfo( docMetaDef );
      drsetMeta.mergeFields( drset );
      drsetMeta.merge( "dName", drset, false );
      originalMetaData = new MetaFieldData();
      originalMetaData.init( drsetMeta );
    }
    if ( originalMetaData == null )
    {
      originalMetaData = (MetaFieldData) binder.getResultSet( metadefinition );
    }

    // UieMetaFieldData adds the default-value fallbacks and dRequires dependency tracking to the
    // plain metadata validation.
    UieMetaFieldData metaData = new UieMetaFieldData();
    metaData.init( originalMetaData );
    if ( metaData == null )
    {
      service.createServiceException( null, "!csCheckinCustomDefsNotLoaded" );
    }
		// in its own try-catch block as the ServiceException isn't specific enough for our needs
		try
		{
    	metaData.validate(binder, service.getWorkspace(), service);
		}
		catch ( ServiceException e )
		{
			// When the throw comes from UieMetaFieldData's own row loop, its current row is still
			// the failing field, so dName names that field in the message.
			String metaFieldName = metaData.getStringValueByName("dName");
			if (metaFieldName == null)
				metaFieldName = "";
			String msg = "";
			String messageString = "csForMetadataField";
    		// An empty exception message picks the message key for a missing value with no
    		// default; any other message picks the generic per-field key.
    		if ((e.getMessage() == null) || (e.getMessage().length() == 0))
    			messageString = "csNoValueFoundAndDefaultNotSetforMetadataField";
			IdcMessage idcMessage = new IdcMessage( messageString, new Object[] { metaFieldName } );
			msg = LocaleResources.localizeMessage( null, idcMessage, service ).toString();
			service.createServiceException( e, msg );
		}

      String[][] requiredOptFields = new String[0][];
      if ( useContentServerSecurity )
      {
        // Each entry is {binder key, option list name, "1" to check as a URL file segment, suffix
        // of the csCheckinFieldError_ message key}.
        requiredOptFields = new String[][] {
          { "dSecurityGroup", "securityGroups", "1", "group" },
          { "dDocAuthor", "docAuthors", "0", "user" }
          };
        // with external users the author is not checked against an option list
        if( UserUtils.hasExternalUsers() )
        {
          requiredOptFields[1][1] = null;
        }
      }

		String value = null;
		String errMsg = null;
		String errSegment = null;
		boolean isFileSeg = false;
      for( int i = 0;  i < requiredOptFields.length;  ++i )
      {
        String key = requiredOptFields[i][0];
        value = binder.get( key );
        isFileSeg = StringUtils.convertToBool( requiredOptFields[i][2], false );
        errSegment = "csCheckinFieldError_" + requiredOptFields[i][3];

        // The length limit comes from the environment key "<field>:maxLength", for example
        // "dSecurityGroup:maxLength", and is 30 when that key is unset.
        int maxLength = SharedObjects.getEnvironmentInt( requiredOptFields[i][0] + ":maxLength", 30 );
        if( isFileSeg )
        {
          errMsg = Validation.checkUrlFileSegmentForDB( value, errSegment, maxLength );
        }
        else
        {
          errMsg = Validation.checkFormFieldForDB( value, errSegment, maxLength );
        }
        // The option-list lookup runs only after the format and length checks have passed and only
        // while that entry still names a list.
        if( errMsg == null && requiredOptFields[i][1] != null )
        {
          String[] casedValue = new String[1];
					if( !metaData.isValueInOptionListEx(requiredOptFields[i][1], value, casedValue) )
          {
            errMsg  = LocaleUtils.encodeMessage("csCheckinFieldErrorMsg", null, errSegment, value);
          }
          else
          {
            // On a match the binder value is replaced by the value the option-list lookup
            // returned.
            binder.putLocal(key, casedValue[0]);
          }
        }
        if( errMsg != null )
        {
          service.createServiceException( null, errMsg );
        }
      }
	}

  public void validateWithFormTemplate()
      throws ServiceException, DataException
  {
    // Action parameter 0 is the form name whose trigger rows are checked.
    if ( m_currentAction.getNumParams() < 1 )
    {
      String msg = "validateWithFormTemplate(): requires a form name with which to validate";
      throw new ServiceException( msg );
    }

  	String dFormName = m_currentAction.getParamAt(0);
  	validateWithFormTemplateEx(dFormName, m_binder, m_workspace);

	}
  public static void validateWithFormTemplateEx(String dFormName, DataBinder binder, Workspace workspace)
  		throws DataException, ServiceException
  {
  	// The local data is cloned so that dFormName, put in only as the query parameter, is removed
  	// again by restoring the clone after the query.
  	Properties oldLocalData = (Properties)binder.getLocalData().clone();
  	binder.putLocal("dFormName", dFormName);

    String value = null;
  	String oldDformField = null;
    StringBuffer requiredFields = new StringBuffer();

		DataResultSet drset = CacheHandler.
				getCachedQueryResultSetEx("QuieFormsValues", binder, workspace);
  	binder.setLocalData(oldLocalData);
		// When the query yields no result set, no form requirements are checked.
		if ( drset == null )
		{
			return;
		}

    //required fields...
		int requiresIndex = 0;
		int valueIndex = 0;
		int fieldIndex = 0;
    try
    {
      // All three columns are required; a missing one becomes a ServiceException carrying the
      // lookup's message.
      requiresIndex = CUCommonUtils.
          getCaseInsensitiveIndexMustExists( drset, "dValueRequires" );
      fieldIndex = CUCommonUtils.
          getCaseInsensitiveIndexMustExists( drset, "dFormField" );
      valueIndex = CUCommonUtils.
          getCaseInsensitiveIndexMustExists( drset, "dFieldValue" );
      Report.trace( "garroria", "requiredIndex=" + requiresIndex, null );
      Report.trace( "garroria", "fieldIndex=" + fieldIndex, null );
      Report.trace( "garroria", "valueIndex=" + valueIndex, null );
    }
    catch ( Exception e )
    {
      String msg = "validateWithFormTemplateEx(): bad field form/value data.  "
          + e.getMessage();
      throw new ServiceException( msg );
    }

		drset.first();
  	while ( drset.isRowPresent() )
  	{
      String dFormField = drset.getStringValue(fieldIndex).trim();
      Report.trace( "garroria", "dFormField=" + dFormField, null );

  		// The binder value is looked up again only when dFormField changes from the previous row,
  		// so rows for one field must be adjacent for the cached value to belong to that field.
  		if ( !dFormField.equals( oldDformField ) )
  		{
  			value = binder.getSearchAllAllowMissing( dFormField.toString() );
        if ( value != null )
        {
    			value = value.trim();
        }
  		}

  		String dFieldValue = drset.getStringValue(valueIndex).trim();
      Report.trace( "garroria", "dFieldValue=" + dFieldValue, null );
      Report.trace( "garroria", "value=" + value, null );

  		// dFieldValue - field value defined for the form that triggers requirements
  		// value - value on form at time of checkin
  		if ( dFieldValue.equals( value ) )
  		{
  			String dValueRequires = drset.getStringValue(requiresIndex).trim();
  			if ( requiredFields.length() > 0 )
  			{
  				requiredFields.append( ',' );
  			}
  			requiredFields.append( dValueRequires );  // dName of required metadata field
  			Report.trace( "garroria", "dValueRequires=" + dValueRequires, null );
  		}

      oldDformField = dFormField;
  		drset.next();
  	}

    //check if required fields are present in binder
    Vector requiredFieldsVector =
        StringUtils.parseArrayEx( requiredFields.toString(), ',', '^', true);
    int size = requiredFieldsVector.size();
    for( int i = 0 ; i< size; ++i )
    {
      String requiredField = (String)requiredFieldsVector.elementAt(i);
      if ( requiredField != null && requiredField.length() > 0 )
      {
        value = binder.getSearchAllAllowMissing( requiredField );
        if ( value  != null )
        {
          value = value.trim();
        }
        // A value made only of whitespace counts as missing, and the first missing field ends the
        // check with apValueRequired.
        if ( value == null || value.length() == 0 )
        {
          String msg = LocaleUtils.encodeMessage(
              "apValueRequired", null, requiredField);
          throw new ServiceException( msg );
        }
      }
    }
  }

  public void loadUieAllFormFieldList()
      throws ServiceException, DataException
  {
    // The form's metadefinition table is turned into a dValue/dOption/dKey option list.
    String formName = m_binder.get("dFormName");
    String tableName = getFormMetadefinitionTableName( formName );
    ResultSet uieAllFormFieldList = getMetadefinitionResultSetAsOptionList( tableName  );
    DataResultSet drset = new DataResultSet();
    drset.copy( uieAllFormFieldList );
    // The binder gets the built set and SharedObjects gets a separate copy, so moving the binder
    // set's cursor does not touch the shared table.
    m_binder.addResultSet("UieAllFormFieldList", uieAllFormFieldList );
    SharedObjects.putTable( "UieAllFormFieldList", drset );
  }

  public void loadUieSelectedFormFieldList()
      throws ServiceException, DataException
  {
    int nParams = m_currentAction.getNumParams();
    // Parameter 0 names the full field list in the binder and parameter 1 the form field info set;
    // an optional parameter 2 names a filtered metadefinition set to add.
    if ( nParams < 2 )
    {
      String msg = "UieHandler.loadUieSelectedFormFieldList() :requires both UieAllFormFieldList and a FORM_FIELD_INFO "
          + "resultset to generate the selected resultset";
      throw new ServiceException( msg );
    }
    String strUieAllFormFieldList = m_currentAction.getParamAt(0);
    String strFormFieldInfo = m_currentAction.getParamAt(1);
    // Empty parameter names, a missing result set, or a field info set with no current row make
    // the action end quietly with nothing added.
    if ( strUieAllFormFieldList == null || strUieAllFormFieldList.length() <= 0 ||
        strFormFieldInfo == null || strFormFieldInfo.length() <= 0 )
    {
      return;
    }
    ResultSet rsetUieAllFormFieldList = m_binder.getResultSet( strUieAllFormFieldList );
    ResultSet rsetFormFieldInfo       = m_binder.getResultSet( strFormFieldInfo );
    if ( rsetUieAllFormFieldList == null || rsetFormFieldInfo == null || rsetFormFieldInfo.isRowPresent() == false )
    {
      return;
    }
    // dAffectsFields is read from the field info set's current row as a comma list of field names.
    String selectedFormFieldList = ResultSetUtils.getValue( rsetFormFieldInfo, "dAffectsFields" );
    final Properties tblSelectedFieldList= new Properties();

    Vector vSelectedFieldList = StringUtils.parseArrayEx( selectedFormFieldList, ',', '^', true);
    int size = vSelectedFieldList.size();
    String currentString = null;
    for( int i = 0 ; i< size; ++i )
    {
        currentString = (String)vSelectedFieldList.elementAt(i);
        if ( currentString != null )
        {
          // The Properties object is used as a set of names; each name maps to itself.
          tblSelectedFieldList.put( currentString, currentString );
        }
    }

    // The filter receives the value of the column named in copyFiltered and keeps a row (1) only
    // when that value is one of the selected names, otherwise skips it (0).
    ResultSetFilter filter =new ResultSetFilter()
    {
      public int checkRow( String dt, int curNumRows, Vector row )
      {
          int result = 0;
          if( tblSelectedFieldList.containsKey( dt ) )
          {
            result = 1;
          }
        return( result );
      }
    };
    DataResultSet rset = new DataResultSet();
    // Example: with dAffectsFields "xCity,xZip", only the rows whose dValue is xCity or xZip are
    // copied.
    rset.copyFiltered(rsetUieAllFormFieldList, "dValue", filter );
    m_binder.addResultSet( "UieSelectedFormFieldList", rset );
    SharedObjects.putTable( "UieSelectedFormFieldList", rset );

    if ( nParams > 2 )
    {
      String formName = m_binder.get("dFormName");
      String tableName = getFormMetadefinitionTableName(formName);
  		ResultSet allMetaRset = SharedObjects.getTable( tableName );
      DataResultSet metaRset = new DataResultSet();
      // The same filter is applied to the form's metadefinition rows by dName, so both sets select
      // the same fields.
      metaRset.copyFiltered( allMetaRset, "dName", filter );
      m_binder.addResultSet(  m_currentAction.getParamAt(2), metaRset );
    }
  }

	/**
	 * Looks up the metadefinition table name of a form in the UieFormDefinitions table.
	 * Returns "" for an empty form name and null when the form is not found.
	 */
	static public String getFormMetadefinitionTableName( String formName )
	{
    String tableName = null;
    if( formName != null && formName.length() > 0 )
    {
      // The scan moves the cursor of the shared UieFormDefinitions table, and the first row with
      // an exactly equal dFormName wins.
      ResultSet rset = SharedObjects.getTable( "UieFormDefinitions" );
      synchronized ( rset )
      {
        rset.first();
        while( rset.isRowPresent() )
        {
          String dFormName = ResultSetUtils.getValue( rset, "dFormName" );
          if ( formName.equals(dFormName) )
          {
            return ResultSetUtils.getValue(rset, "dMetaDefName");
          }
          rset.next();
        }
      }
    }
    else
    {
      return "";
    }
    return tableName;
	}

/**
* convert metadefinitionResultSet into a DataResultSet with fieldnames "dOption", "dValue" and "dKey"
*/
   static public ResultSet getMetadefinitionResultSetAsOptionList( String tableName  )
   {
     final String[] optionListFieldNames =
         { "dValue", "dOption", "dKey" };
         // Ex.                "value", "option", "key",  each row = derived

     ResultSet rsetSource = SharedObjects.getTable( tableName );
     // A missing source table yields an empty set that still has the three columns.
     DataResultSet rsetDest = new DataResultSet( optionListFieldNames );
     if ( rsetSource == null )
     {
      return rsetDest;
     }
     rsetSource.first();
     while(rsetSource.isRowPresent())
     {
       String dOption = ResultSetUtils.getValue(rsetSource, "dCaption");
       String dValue  = ResultSetUtils.getValue(rsetSource, "dName");

       Vector newRow = new Vector();
       // Example: a row with dName xCity and dCaption City becomes ("xCity", "City", "Derived"),
       // in the column order dValue, dOption, dKey.
       newRow.addElement( dValue );
       newRow.addElement( dOption );
       newRow.addElement( "Derived" );
       rsetDest.addRow( newRow );
       rsetSource.next();
     }
     return rsetDest;
   }

   /*
   * merge data from DocMetaDefinition and RecordsMetaDefinition to AllDocMetaDefinition
   * (or the table named by the first action parameter).
   *
    * Note: this is only to provide metadata field view, not edit, because the data are from > 1 metadef tables.
   */
   public void uieLoadAllDocMetaDefinition()
       throws DataException, ServiceException
   {
     // Parameter 0, when present and not empty, replaces the default table name.
     String strAllDocMetaDefinition = "AllDocMetaDefinition";
     if ( m_currentAction.getNumParams() > 0 )
     {
       String temp = m_currentAction.getParamAt( 0 );
       if ( temp != null && temp.length() > 0 )
       {
         strAllDocMetaDefinition = temp;
       }
     }

     ResultSet rsetDocMeta = SharedObjects.getTable( "DocMetaDefinition" );
     if ( rsetDocMeta == null )
     {
       m_service.createServiceException( null, "!csCustomContentDefNotLoaded" );
     }
     DataResultSet drset = new DataResultSet();
     // DocMetaDefinition's columns and rows come first; RecordsMetaDefinition's columns and rows
     // are merged on dName when that table is loaded.
     drset.copyFieldInfo( rsetDocMeta );
     drset.mergeFields(  rsetDocMeta );
     drset.merge( "dName", rsetDocMeta, false );

     ResultSet rsetRecordMeta = SharedObjects.getTable( "RecordsMetaDefinition" );
     if ( rsetRecordMeta != null )
     {
       drset.mergeFields(  rsetRecordMeta );
       drset.merge( "dName", rsetRecordMeta, false );
     }
     m_binder.addResultSet( strAllDocMetaDefinition, drset );
     // The merged set is published under the same name in both the binder and SharedObjects.
     SharedObjects.putTable( strAllDocMetaDefinition, drset );
   }

  /**
   * Activate the "handleFormFieldValueChange" plugin filter to
   * handle any client initiated changes to a form field value.
   *
   * @throws ServiceException
   * @throws DataException
   */
  public void handleFormFieldValueChange()
    throws ServiceException, DataException
  {
    String formFieldChangeType = m_currentAction.getParamAt( 0 );
    // The change type from parameter 0 is placed in local data before the filter runs, so filter
    // implementations read it from the binder.
    m_binder.putLocal("formFieldChangeType", formFieldChangeType);
    PluginFilters.filter(
      "handleFormFieldValueChange", m_workspace, m_binder, m_service );
  }

  /**
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) { return "releaseInfo=dev,releaseRevision=$Rev$"; }
}
