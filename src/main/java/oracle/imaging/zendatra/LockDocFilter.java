/*
 * Filter that refuses actions on imaging documents checked out by a user other than the current
 * one. Both annotated and unannotated documents, as classified by getDocumentType, are covered.
 * doFilter reacts to two hook parameters that share checkForLock. checkForLock signals a lock by
 * throwing the private DocumentLockedException, and each hook turns that signal into its own kind
 * of refusal. Users for whom isUserExempt(true) holds are never blocked.
 */
package oracle.imaging.zendatra;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.util.IdcMessage;

import java.util.ArrayList;
import java.util.List;

public class LockDocFilter extends Filter
{

  /**
   * On the access hook, only these service names get the lock check; membership is tested through
   * isDisallowedService.
   */
  private static final List<String> LOCKED_DISALLOWED_SERVICES;
  static
  {
    LOCKED_DISALLOWED_SERVICES = new ArrayList<String>();
    LOCKED_DISALLOWED_SERVICES.add("UNDO_CHECKOUT_SUB");
    LOCKED_DISALLOWED_SERVICES.add("UPDATE_DOCINFO_SUB");
  }

  /**
   * Returns 0 when the action may proceed. A lock becomes a thrown ServiceException on the delete
   * hook, and the result of denyAccess on the access hook.
   */
  public int doFilter(Workspace ws, DataBinder dataBinder, ExecutionContext cxt)
    throws DataException, ServiceException
  {

    // initialize the filter
    init(ws, dataBinder, cxt);

    // do nothing if no parameter supplied
    if (parameter == null)
    {
      return 0;
    }

    // check document is locked
    if (parameter.equals("postComputeDeleteSecurity"))
    {
      traceFilter();
      try
      {
        return checkForLock();
      }
      catch (DocumentLockedException e)
      {
        //Translate DocumentLockedException to ServiceException.
        IdcMessage errMsg = 
          new IdcMessage("csIpmDocumentIsLocked", new Object[0]);
        throw new ServiceException(null, errMsg);
      }
    }
    else if (parameter.equals("checkExtendedSecurityModelDocAccessLockFilter"))
    {
      traceFilter();
      if (isDisallowedService(LOCKED_DISALLOWED_SERVICES))
      {
        try
        {
          return checkForLock();
        }
        catch (DocumentLockedException e)
        {
          return denyAccess("Imaging document is locked", 
                            "!csIpmDocumentIsLocked");
        }
      }
    }

    return 0;
  }

  // is the document checked out
  private int checkForLock() throws DataException, DocumentLockedException
  {
    // skip users in exclusion list
    if (isUserExempt(true))
    {
      // Exempt users return before DOC_INFO is read, so a lock never blocks them.
      return 0;
    }

    // get DOC_INFO result set
    ResultSet rs = dataBinder.getResultSet("DOC_INFO");

    // only apply to imaging and annotation documents
    DocumentType docType = getDocumentType(rs);
    // Only the current row of DOC_INFO is examined, and only the two imaging types are checked.
    // This method returns 0 or throws, never another value.
    if (docType.equals(DocumentType.IMAGING_UNANNOTATED)
        || docType.equals(DocumentType.IMAGING_ANNOTATED))
    {
      if (checkedOutByOther(rs))
      {
        IpmRepositoryUtils.traceVerbose(" document is locked by another user");
        throw new DocumentLockedException();
      }
    }
    else
    {
      IpmRepositoryUtils.traceVerbose(" not an imaging document");
    }

    return 0;
  }

  /**
   * Returns true if checked out by another user. This returns false if the 
   * row doesnt have dIsCheckedOut, which is the correct behavior
   */
  private boolean checkedOutByOther(ResultSet rs)
  {
    // A missing result set, or one with no current row, counts as not locked.
    if (rs != null && rs.isRowPresent())
    {
      boolean checkedOut = StringUtils.convertToBool(rs
        .getStringValueByName("dIsCheckedOut"), false);

      if (checkedOut)
      {
        String checkedOutUser = rs.getStringValueByName("dCheckoutUser");
        IpmRepositoryUtils.traceVerbose(" checked out by " + checkedOutUser);
        // A blank checkout user counts as not locked. The comparison with the current user is
        // exact and case-sensitive: "userA" against "userA" gives false, against "usera" gives
        // true.
        if(checkedOutUser!= null && checkedOutUser.trim().length() > 0)
        {
          // get user name
          String currentUser = service.getUserData().m_name;

          // checked out by other?
          return !checkedOutUser.equals(currentUser);
        }
      }
      else
      {
        IpmRepositoryUtils.traceVerbose(" not checked out");
      }
    }
    return false;
  }

  /**
   * Carries no data; it only lets checkForLock report a lock to doFilter, which converts it for
   * each hook.
   */
  private class DocumentLockedException extends Exception
  {
    DocumentLockedException()
    {
    }
  }

  public static Object idcVersionInfo(Object parameter)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
