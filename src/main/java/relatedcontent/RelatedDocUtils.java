/*
 * Looks up content item rows, either in the local repository (source "CS") or in an external
 * source, and checks the current user's access to them. getDocInfo is the entry point: it picks
 * the lookup by source, name and ID, then stamps the source onto the result. checkDocSecurity
 * briefly attaches a result set to the service binder so the service's access check can read it,
 * and filterSecurityOnSet uses it row by row. The revision helpers resolve a dID to its revision
 * class and list or update its revisions.
 */
package relatedcontent;

import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.Service;
import zendatra.server.SubjectManager;
import zendatra.shared.UserData;

import java.util.Vector;

public class RelatedDocUtils
{
  /**
   * A null docID or docName becomes "", so the empty checks below cover both cases. For source
   * "CS" with a name, the lookup is by name and docID is ignored. Otherwise docID is required and
   * the lookup goes to the local or the external query. For example, source null, docID "42" and
   * docName null normalize to "CS" and run a QdocInfo lookup for dID 42.
   */
  public static DataResultSet getDocInfo(Workspace ws, String source, String docID,
                                         String docName)
     throws DataException, ServiceException
  {
    if( docID == null )
    {
      docID = "";
    }
    if( docName == null )
    {
      docName = "";
    }

    source = RelatedExternalUtils.normalizeSource(source);

    // Check doc existence
    DataResultSet drset = null;
    if( source.equals("CS") && !docName.equals("") )
    {
      drset = getDocInfoByName(ws, docName);
    }
    else
    {
      if( (docID == null) || docID.equals("") )
      {
        String errorMsg = LocaleResources.getString(
             "csRelatedContentDocIDMissing", null);
        throw new ServiceException(errorMsg);
      }
      if( source.equals("CS") )
      {
        drset = RelatedDocUtils.getDocInfo(ws, docID);
      }
      else
      {
        drset = RelatedExternalUtils.getDocInfo(ws, source, docID);
      }
    }

    // Merge source column
    FieldInfo fi = new FieldInfo();
    // External and local queries may not return a dSource column, so one is added when missing;
    // later code can then always read it.
    if( !drset.getFieldInfo("dSource", fi) )
    {
      fi.m_name = "dSource";
      fi.m_type = 6;
      Vector fieldList = new Vector();
      fieldList.addElement(fi);
      drset.mergeFieldsWithFlags(fieldList, 0);
    }

    // Set source value
    int sourceIndex = ResultSetUtils.getIndexMustExist(drset, "dSource");
    // Only the current row gets the source value; any other rows of a multi-row result keep
    // whatever dSource they had.
    drset.setCurrentValue(sourceIndex, source);

    return drset;
  }

  /**
   * Throws when no row matches the dID, so callers never receive an empty set. The rows are copied
   * into a DataResultSet so the caller can add fields and move through them.
   */
  public static DataResultSet getDocInfo(Workspace ws, String docID)
    throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);
    ResultSet rset = ws.createResultSet("QdocInfo", binder);
    if( rset.isEmpty() )
    {
      String errorMsg = LocaleResources.getString(
           "csRelatedContentDocIDNotExists", null, docID);
      throw new ServiceException(errorMsg);
    }

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    return drset;
  }

  public static DataResultSet getDocInfoByName(Workspace ws, String docName)
    throws DataException, ServiceException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dDocName", docName);
    ResultSet rset = ws.createResultSet("QdocNameMeta", binder);
    if( rset.isEmpty() )
    {
      String errorMsg = LocaleResources.getString(
           "csRelatedContentDocIDNotExists", null, docName);
      throw new ServiceException(errorMsg);
    }

    DataResultSet drset = new DataResultSet();
    // Only the first matching row is kept, so the result always holds a single item even when
    // several rows share the name.
    drset.copy(rset, 1);
    return drset;
  }

  /**
   * Returns whether the user has desiredPriv on the current row of drset. When access is missing,
   * it throws if isAllowNonAccess is false and returns false if it is true.
   */
  public static boolean checkDocSecurity(Service service, DataResultSet drset,
          int desiredPriv, boolean isAllowNonAccess) throws DataException, ServiceException
  {
    // Include the drset in the serviceBinder.  The checkAccess service code
    // requires the drset and a doc index.
    DataBinder serviceBinder = service.getBinder();
    serviceBinder.addResultSet("_TempSecuritySet", drset);
    serviceBinder.pushActiveResultSet("_TempSecuritySet", drset);

    // Check for security on r/w of doc
    boolean hasAccess = service.checkAccess(serviceBinder, drset, desiredPriv);
    // Pop and remove in reverse order of the push and add, so the binder is back in its earlier
    // state after the check.
    serviceBinder.popActiveResultSet();
    serviceBinder.removeResultSet("_TempSecuritySet");

    if( !hasAccess && !isAllowNonAccess )
    {
      UserData userData = service.getUserData();
      // "user" is put into the error message when the service has no user data.
      String userName = "user";
      if( userData != null )
      {
        userName = userData.m_name;
      }
      String errorMsg = LocaleResources.getString(
           "csUserInsufficientAccess", service, userName);
      throw new ServiceException(errorMsg);
    }
    return hasAccess;
  }

  /**
   * Calls checkDocSecurity with non-access allowed, so rows the user cannot reach are dropped
   * without an error. An empty input is returned as the same object; otherwise a new set with the
   * same fields is built. Moving through drset leaves its cursor past the last row.
   */
  public static DataResultSet filterSecurityOnSet(Service service,
                     DataResultSet drset, int desiredPriv)
    throws DataException, ServiceException
  {
    if( drset.isEmpty() )
    {
      return drset;
    }

    DataResultSet filteredSet = new DataResultSet();
    filteredSet.copyFieldInfo(drset);
    for( drset.first(); drset.isRowPresent(); drset.next() )
    {
      if( checkDocSecurity(service, drset, desiredPriv, true) )
      {
        Vector row = drset.getCurrentRowValues();
        filteredSet.addRow(row);
      }
    }
    return filteredSet;
  }

  public static void updateRevisionStates(Workspace ws, String docID)
    throws DataException
  {
    DataBinder binder = new DataBinder();
    binder.putLocal("dID", docID);
    ws.execute("UrevisionStates", binder);
    // Tells listeners on the indexerwork subject that revision states changed, so indexing work
    // can pick up the update.
    SubjectManager.notifyChanged("indexerwork");
  }

  /**
   * Resolves the dID to its dRevClassID first, which throws if the dID does not exist, then lists
   * every revision of that class.
   */
  public static DataResultSet getRevisionInfo(Workspace ws, String docID)
    throws DataException, ServiceException
  {
    DataResultSet docInfoSet = getDocInfo(ws, docID);
    String revClassID = ResultSetUtils.getValue(docInfoSet, "dRevClassID");
    DataBinder binder = new DataBinder();
    binder.putLocal("dRevClassID", revClassID);
    ResultSet rset = ws.createResultSet("Qrevisions", binder);

    DataResultSet drset = new DataResultSet();
    drset.copy(rset);
    return drset;
  }

///////////////////////////////////////////////////////////////////////////////
// static versioning method
///////////////////////////////////////////////////////////////////////////////
  /**
   * Retrieves version information.
   *
   * @return version string
   */
  public static Object idcVersionInfo(Object thisClass)
  {
      return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
