package norrano;

import zendatra.common.ExecutionContext;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.AliasingResultSet;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;
import zendatra.shared.schema.SchemaData;
import zendatra.shared.schema.SchemaSecurityFilter;
import zendatra.shared.schema.SchemaViewData;
import zendatra.util.IdcMessage;

import java.util.Properties;
import java.util.Vector;

/**
 * This class offers a custom implementation of the
 * SchemaSecurityFilter interface that only retains options list values
 * found in the user's custom supplemental marking attribute.
 */
public class CustomSecuritySimpleFilter implements SchemaSecurityFilter 
{
  // these fields are filled in for us at init() time
  protected Service m_service;
  protected DataBinder m_binder;
  protected UserData m_userData;
  protected Properties m_userProperties;
  protected ResultSet m_resultSet;

  protected Vector m_userCustomSecurityVec;

  // this definition is stored at prepareFilter() time
  protected SchemaData m_definition;

  // these fields may be filled in at prepareFilter() time
  protected int internalColumnIndex = -1;
  protected FieldInfo m_primaryKeyInfo;

  // this fields is facility to report first exception
  protected boolean m_hasReportedError = false;

  /**
   * This method is called once just before the schema filter is applied
   * to the specified resultset. The <code>context</code> parameter is
   * the current calling context and can be safely cast to a Service object.
   * You can use this method to take care of initialization tasks such as
   * fetching user properties, overriding a filter property via configuration
   * variable, computation of user specific information, or simply taking
   * a reference to the Service object.
   *
   * @param context the current calling context as a Service object
   */
  public void init( ExecutionContext context ) throws ServiceException
  {
    if( context instanceof Service )
    {
      m_service = (Service)context;
    }

    if( m_service == null )
    {
      // even if an error occurs later, we will trap whenever someone 
      // attempts to access these functions outside of a service
      IdcMessage msg = new IdcMessage("csDocumentAccessSecurityError");
      throw new ServiceException(null, msg);
    }
    else
    {
      // if the user is just at the metadata configuation edit stage then we need
      // to keep the info.
      if( m_service.isConditionVarTrue("ShowUnfilteredOptionsLists") )
      {
        return;
      }

      // get important information
      m_userData = m_service.getUserData();
      m_userProperties = m_userData.getProperties();

      DataBinder srvDB = m_service.getBinder();
      String docMetaField = srvDB.getLocal("dName");
      if( docMetaField == null )
      {
        String schOptionList = srvDB.getLocal("schOptionList");

        DataResultSet docMetaDef = SharedObjects.getTable("DocMetaDefinition");
        try
        {
          docMetaField=ResultSetUtils.findValue(docMetaDef, "dOptionListKey",
                                                schOptionList, "dName");
        }
        catch (DataException e)
        {
          // a failed lookup leaves docMetaField unset
        }
      }
      DataBinder db = new DataBinder();
      db.putLocal("DocMetaField", "DocMeta."+docMetaField);

      Workspace srvWS = m_service.getWorkspace();
      ResultSet rset = null;
      try
      {
        rset = srvWS.createResultSet("QcustomSupplementalFieldByDocMeta", db);
      }
      catch (DataException de)
      {
        IdcMessage msg = new IdcMessage("csRMAErrorCustomSupplementalQuery");
        m_service.createServiceException( msg);
      }
        
	
      if (rset != null && rset.isRowPresent())
      {
        String userMetaField = rset.getStringValueByName("UserMetaField");

        String userCustomSecurity = (String)m_userProperties.get(userMetaField);
        if (userCustomSecurity != null && userCustomSecurity.length() > 0)
        {
          m_userCustomSecurityVec = StringUtils.parseArrayEx(userCustomSecurity,',', '^', true);
        }
      }

    }
  }

  /**
   * This function is called to prepare the filter to run on the specified
   * resultset. The most important task of this method is to initialize
   * the filter so it knows what resultset and what definition it is to be
   * applied upon
   *
   * @param rset the resultset to filter
   * @param definition the definition that contains the resultset
   */
  public void prepareFilter( ResultSet rset, SchemaViewData definition, int requestedAuthorization )
  {
    prepareFilterEx( rset, definition, requestedAuthorization );
  }

   /**
   * This function is called to prepare the filter to run on the specified
   * resultset. The most important task of this method is to initialize
   * the filter so it knows what resultset and what definition it is to be
   * applied upon
   *
   * @param rset the resultset to filter
   * @param definition the definition that contains the resultset
   */
  public void prepareFilterEx( ResultSet rset, SchemaData definition, int requestedAuthorization )
  {
    // if the schema specifies a column map to be applied to each
    // row of the result set, then we wrap the result set so that
    // it appears like the implementor is dealing with fields in
    // the requested locale.
    String map = definition.get( "schSecurityImplementorColumnMap" );
    if( map != null )
    {
      AliasingResultSet aliasingSet = new AliasingResultSet();
      aliasingSet.init(rset, map);
      m_resultSet = aliasingSet;
    }
    else
    {
      m_resultSet = rset;
    }

    // save important object locally just in case we need some
    // information later.
    m_binder = new DataBinder();
    m_definition = definition;

    // this field may be defined by schema representing the internal
    // value of the supplemental marking options list. Without it the
    // value passed to checkRow() is used.
    String primaryKeyColumn = m_definition.get( "schInternalColumn" );

    // if the schema did specify an internal column, then we will store
    // a reference to the appropriate column for performance reasons
    if( primaryKeyColumn != null )
    {
        m_primaryKeyInfo = new FieldInfo();
        rset.getFieldInfo( primaryKeyColumn, m_primaryKeyInfo );

        // save the index of the primary key field for performance reasons
        internalColumnIndex = m_primaryKeyInfo.m_index;
    }
  }

  /**
   * Returns a value to indicate if the current row should be included
   * in the final result set. A value of 1 indicates the row should be
   * included, while any other value indicates the row should be excluded.
   *
   * @return value indicating whether the current row should be included
   *   where 1 indicates its included, 0 indicates its excluded
   */
  public int checkRow( String val, int curNumRows, Vector row )
  {
    Exception theException = null;
    String internalValue = val;
    if( (internalColumnIndex >= 0) && (internalColumnIndex < row.size()) )
    {
      internalValue = (String)row.elementAt( internalColumnIndex );
    }

    try
    {
      boolean hasAccess = checkAccess( m_service, internalValue );

      if( SystemUtils.m_verbose )
      {
        String primaryKeyColumnValue = "unknown";
        if( m_primaryKeyInfo != null )
        {
            primaryKeyColumnValue = (String)row.elementAt( m_primaryKeyInfo.m_index );
        }

        Report.trace( "schemafilter", "object '" + m_definition.m_name + "', row '" +
            primaryKeyColumnValue + "', access is " + hasAccess, null );
      }

      // was this user able to access this object using the check access method?
      return hasAccess ? 1 : 0;
    }
    catch( DataException e )
    {
        theException = e;
    }
    catch( ServiceException e )
    {
        theException = e;
    }

    // Log a message in the error log and exclude this row.
    if( theException != null )
    {
      return handleException( row, theException );
    }
    return 0;
  }

  /**
   * Method called to handle an exception as a business logic object. This can
   * be overridden if the filter implementation wishes to change the
   * business logic handling of a error in the filter. Because this is a
   * security filter when an exception is thrown the row is excluded.
   */
  public int handleException( Vector row, Exception theException )
  {
      String primaryKeyValue = null;
      if( m_primaryKeyInfo != null )
      {
          primaryKeyValue = (String)row.elementAt( m_primaryKeyInfo.m_index );
      }

      IdcMessage msg = new IdcMessage("csSchUnableToComputeAccess", new Object[] {m_definition.m_name, primaryKeyValue});
      if( !m_hasReportedError )
      {
        m_hasReportedError = true;
        Report.error( "schemafilter", theException, msg);
      }
      Report.trace( "schemafilter", theException, msg );

      return 0;
  }

  /**
   * This method tells you if the current user has access to the value.
   *
   * @param service the service object
   * @param val the options list value to check
   * @return true if the user would have acccess false otherwise
   */
  public boolean checkAccess(Service service, String val)
    throws DataException, ServiceException
  {

    if (service.isConditionVarTrue("ShowUnfilteredOptionsLists") )
    {
      return true;
    }

    if (!NorraNoHandler.m_useCustomSupplementalMarkings)
    {
      return true;
    }
    if( m_userCustomSecurityVec != null  && m_userCustomSecurityVec.size() > 0)
    {
      if( m_userCustomSecurityVec.contains(val) )
        return true;
    }

    return false;
  }
  /**
   * This method is called to make sure any intermediate buffers
   * allocated at prepare time will be released. This would typically
   * be implemented via m_resultSet = null, etc.
   */
  public void releaseFilterResultSet()
  {
    m_resultSet = null;
    m_binder = null;
    m_definition = null;
    m_service = null;
  }

  /**
   * This method is used to release any data buffers, member
   * references etc. that this object has allocated / obtained 
   * references to.
   */
  public void release()
  {
    m_service = null;
  }

  public Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 89550 $";
  }

}
