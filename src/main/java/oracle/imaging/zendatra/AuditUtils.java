/*
 * Writes document history rows. addDocHistory picks the acting user and can append a binder value
 * to the action. It then builds a parameter binder from the named document-info result set and
 * passes it to addDocHistoryRecord, which recomputes the action dates and runs the given query on
 * the workspace. All the helpers are static and keep no state between calls.
 */
package oracle.imaging.zendatra;

import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.server.Service;

/*
 * IPM Specific UCM Audit Helper Methods.
 * Records are written to dDocHistory through the given workspace.
 */

public class AuditUtils {
  /*
   * Add a history record for the document. See getDocHistoryParameters method
   * for details on what is needed.
   */
  static void addDocHistoryRecord(Workspace ws, String queryName,
      DataBinder docHistoryParams) throws DataException {
    // Short pause before computing the action dates of the record
    try {
      // An interrupt is caught and traced only in verbose mode; the history record is still
      // written afterwards.
      Thread.sleep(26);
    } catch (InterruptedException e) {
      if (SystemUtils.m_verbose) {
        IpmRepositoryUtils.traceVerbose("problem during updateDocHistory "
            + e.getMessage());
      }
    }

    // These dates overwrite the ones getDocHistoryParameters set, so the stored dates reflect the
    // moment just before the insert.
    DataUtils.computeActionDates(docHistoryParams, 0L);
    ws.execute(queryName, docHistoryParams);
  }

  /*
   * getDocHistoryParameters - gets a binder with a record for the
   * dDocHistory table: dID, dRevClassID, dDocName and dSecurityGroup from the
   * document info result set, dAction - the action, dUser - the action user,
   * and the computed action dates
   */
  static DataBinder getDocHistoryParameters(String rsName, String action,
      DataBinder binder, String userName)
      throws DataException {
    DataBinder params = IpmRepositoryUtils.createSafeDataBinder();
    ResultSet docInfoRs = binder.getResultSet(rsName);
    // dID, dRevClassID, dDocName and dSecurityGroup all come from the same result set in the
    // caller's binder, which must hold the document's row.
    params.putLocal("dID", binder.getResultSetValue(docInfoRs, "dID"));
    params.putLocal("dRevClassID", binder.getResultSetValue(docInfoRs,
        "dRevClassID"));
    params.putLocal("dDocName", binder.getResultSetValue(docInfoRs, "dDocName"));
    params.putLocal("dAction", action);
    params.putLocal("dSecurityGroup", binder.getResultSetValue(docInfoRs,
        "dSecurityGroup"));
    params.putLocal("dUser", userName);
    // Dates are set here too, so the returned binder is complete even if a caller inspects it
    // before addDocHistoryRecord runs.
    DataUtils.computeActionDates(params, 0L);
    return params;
  }

  /*
   * addDocHistory - this adds a dDocHistory record for the document in the
   * given result set. If keyName is set, the binder value of that key is
   * appended to the action.
   */
  static void addDocHistory(String rsDocInfoName, String action,
      String keyName, String docHistoryQuery, DataBinder binder,
      Workspace workspace, Service service)
      throws DataException {
    // Used in dDocHistory dUser
    String userName = getHistoryUser(binder, service);
    if (keyName != null) {
      String key = binder.get(keyName);
      // Example: action "Update" with a keyName whose binder value is "7" becomes "Update:7".
      action += ":" + key;
    }
    DataBinder docHistoryParams = getDocHistoryParameters(rsDocInfoName,
        action,
        binder, userName);
    addDocHistoryRecord(workspace, docHistoryQuery, docHistoryParams);
  }

  /*
   * getHistoryUser - helps provide a useful dUser value in docHistory Prefer
   * dUser key value; then m_userData name value
   */
  private static String getHistoryUser(DataBinder binder, Service service) {
    String userName = binder.getLocal("dUser");
    // The service's logged-in user is used only when no local dUser exists; an empty dUser string
    // is kept as it is.
    if (userName == null) {
      userName = service.getUserData().m_name;
    }
    return userName;
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
