/*
 * Service handler methods that manage optional XMP placeholder metadata fields. loadXmpFieldStatus
 * builds the XmpPlaceHolders result set from the DamXmpFieldViews table resource and adds an
 * fldEnabled column. getXmpFieldStatus fills that column with "1" or "0" depending on whether a
 * field named "x" plus xmpfldname is defined. updateXmpFieldStatus reads a boolean request value
 * for each xmpfldname and creates or deletes the matching field. Both later methods read
 * XmpPlaceHolders from the binder, so loadXmpFieldStatus must run first in the same request.
 */
package belveto;

import zendatra.common.ResourceContainerUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.Table;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.MetaFieldUtils;
import zendatra.util.IdcVector;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class BelveToServices extends ServiceHandler
{

  /**
   *
   * loadXmpFieldStatus
   *
   * load the Xmp field definitions from the DamXmpFieldViews table resource
   * and add an "fldEnabled" column
   */
  public void loadXmpFieldStatus()
  {
      DataResultSet xmpFields = new DataResultSet();
      Table table = ResourceContainerUtils.getDynamicTableResource( "DamXmpFieldViews" );
      // When the resource is missing the result set stays empty but still gets the fldEnabled
      // column below.
      if ( table != null )
      {
          xmpFields.init( table );
      }
      IdcVector vector = new IdcVector();
      String[] fieldNames = { "fldEnabled" };
      for ( int i = 0; i < fieldNames.length; i++ )
      {
          FieldInfo fi = new FieldInfo();
          fi.m_name = fieldNames[i];
          fi.m_type = 1;
          vector.addElement( fi );
      }
      // Adds fldEnabled to the result set's columns, ready for getXmpFieldStatus to set per row.
      xmpFields.mergeFieldsWithFlags( vector, 0 );

      m_binder.addResultSet( "XmpPlaceHolders", xmpFields );

  }

  /**
   *
   * getXmpFieldStatus
   *
   * mark each Xmp field as enabled when its placeholder metadata field exists
   *
   * @throws DataException
   */
  public void getXmpFieldStatus()
  throws DataException
  {

      DataResultSet xmpFields = ( DataResultSet ) m_binder.getResultSet( "XmpPlaceHolders" );
      // getIndexMustExist throws DataException when either column is absent from the result set.
      int xmpfldnameIndx = ResultSetUtils.getIndexMustExist( xmpFields, "xmpfldname" );
      int enabledIndx = ResultSetUtils.getIndexMustExist( xmpFields, "fldEnabled" );
      xmpFields.first();
      while ( xmpFields.isRowPresent() )
      {
          Vector<String> curRow = xmpFields.getCurrentRowValues();
          String xmpfldname = curRow.elementAt( xmpfldnameIndx );
          boolean isEnabled = MetaFieldUtils.hasDocMetaDef( "x" + xmpfldname );
          // Example: xmpfldname "Creator" with a defined xCreator field gives "1"; without that
          // field it gives "0".
          curRow.set( enabledIndx, ( isEnabled ) ? "1" : "0" );
          xmpFields.next();
      }

  }

  /**
   *
   * updateXmpFieldStatus
   *
   * update metadata fields to compile xmp metadata for Files
   *
   * @throws ServiceException
   * @throws DataException
   *
   */
  public void updateXmpFieldStatus()
  throws ServiceException, DataException
  {
      DataResultSet xmpFields = ( DataResultSet ) m_binder.getResultSet( "XmpPlaceHolders" );
      xmpFields.first();
      while ( xmpFields.isRowPresent() )
      {
          Map<String, String> curRow = xmpFields.getCurrentRowMap();
          String xmpfldname = curRow.get( "xmpfldname" );
          String metaFldName = "x" + xmpfldname;
          boolean hasPlaceholderFld = MetaFieldUtils.hasDocMetaDef( metaFldName );

          // determine if status requested matches current
          boolean setEnabled = StringUtils.convertToBool( m_binder.getLocal( xmpfldname ), false );
          // Only a mismatch acts: a requested-on field that exists, or a requested-off field that
          // is absent, is left alone.
          if ( hasPlaceholderFld != setEnabled )
          {
              // changing field state
              if ( setEnabled )
              {
                  // need to enable field
                  String xmpfldLable = curRow.get( "xmpfldLable" );
                  String xmpview = curRow.get( "xmpview" );
                  String xmpfldType = curRow.get( "xmpfldType" );
                  // The row's xmpview becomes the option list key, and every placeholder is given
                  // order 10310.
                  createPlaceHolderField( metaFldName, xmpfldLable, xmpfldType, xmpview, "10310" );

              }
              else if ( hasPlaceholderFld )
              {
                  // need to disable field
                  MetaFieldUtils.deleteMetaData( m_workspace, m_service, metaFldName );
              }
          }

          // next xmp field for matching code
          xmpFields.next();
      }
  }

    /**
     * createPlaceHolderField
     *
     * Creates or updates a metadata field for xmp placeholder purposes
     *
     * @param dName
     * @param dCaption
     * @param dType
     * @param dOptionListKey view used as option list, if any
     * @param dOrder
     * @throws ServiceException
     * @throws DataException
     */
  protected void createPlaceHolderField( String dName, String dCaption, String dType, String dOptionListKey, String dOrder )
  throws ServiceException, DataException
  {
      // isNew chooses add versus update, so a call on an existing field rewrites its definition
      // from these props.
      boolean isNew = !MetaFieldUtils.hasDocMetaDef( dName );

      Properties props = new Properties(); //props for full update

      props.put( "dIsRequired", "0" );
      props.put( "dIsEnabled", "1" );
      props.put( "dIsSearchable", "1" );
      props.put( "dDefaultValue", "" );
      props.put( "dIsPlaceholderField", "1" );
      props.put( "dCaption", dCaption );
      props.put( "dType", dType );
      props.put( "dOrder", dOrder );
      props.put( "dComponentName", "BelveTo" );

      // The text "null" counts as no view, the same as null or an empty string.
      if ( dOptionListKey == null || dOptionListKey.equals( "null" ) || dOptionListKey.length() == 0 )
      {
          props.put( "dIsOptionList", "0" );
          props.put( "dOptionListKey", "" );
          props.put( "dOptionListType", "" );
      }
      else
      {
          if ( dOptionListKey.startsWith( "view://" ) == false )
          {
              dOptionListKey = "view://" + dOptionListKey;
          }
          props.put( "dIsOptionList", "1" );
          props.put( "dOptionListKey", dOptionListKey );
          props.put( "dOptionListType", "choice" );
      }

      // conditional object update with state dependency
      MetaFieldUtils.updateMetaDataFromProps( m_workspace, m_service, props, dName, isNew );
  }

    /***
     * idcVersionInfo
     *
     * Returns an object of version information about this component library
     *
     * @param arg
     * @return String
     *
     */
    public static Object idcVersionInfo( Object arg )
    {
        //$Rev: 89183 $

        final String idcVerInfo =
            "releaseInfo=dev," +
            "releaseRevision=$Rev: 89183 $";

        // Returns a fixed comma-separated key=value string.
        return idcVerInfo;
    }

}
