/*
 * Gives repository services shared helpers for reading request values from the inherited m_binder
 * and for writing trace output through IpmRepositoryUtils. The application id is read in two
 * steps: Config.systemFieldAppId first resolves the binder key, so a custom field mapping is
 * honoured. ipmDumpBinderData renders every local value and every result set entry into a single
 * trace record.
 */
package oracle.imaging.zendatra;

import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.server.Service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Properties;

/*
 * Base class for all IPM Services
 */
public abstract class AbstractIpmService extends Service {
  protected void traceAction() {
    IpmRepositoryUtils.trace(getCurrentAction().m_function);
  }

  // Trace if active trace and verbose status set.
  protected void traceStatus(RepositoryStatus.Status status) {
    // Both conditions must hold, so the status is only stringified when verbose mode is on and the
    // ipmrepos trace section is active.
    if (SystemUtils.m_verbose && SystemUtils.isActiveTrace("ipmrepos")) {
      IpmRepositoryUtils.traceVerbose(status.toString());
    }
  }
 
  protected String getAppIdField() throws DataException {
    return Config.systemFieldAppId();
  }
  
  protected String getBinderAppId() throws DataException {
    String appIdField = getAppIdField();
    // m_binder.get is not limited to local data, unlike getBinderString, which reads only local
    // values; the key is whatever field name the system field mapping gives for appId.
    String appId = m_binder.get(appIdField);
    return appId;
  }

  // Utility to get a binder string, trimming white space and returning
  // null if the resulting string is of length zero
  protected String getBinderString(String key) {
    String value = m_binder.getLocal(key);
    if (value != null) {
      value = value.trim();
      // Example: a value of "   " trims to "" and comes back as null, so callers need to test only
      // for null.
      if (value.length() == 0) {
        value = null;
      }
    }
    return value;
  }

  // Makes a string from binder data and lists to output
  public void ipmDumpBinderData() {
    String binderData = getBinderData();
    IpmRepositoryUtils.trace(binderData);
  }

  private String getBinderData() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    Properties data = m_binder.getLocalData();
    pw.println("LocalData");
    for (Object obj : data.keySet()) {
      String key = (String) obj;
      // Each local entry becomes one key=value line between the LocalData markers, in the
      // Properties key order.
      pw.append(key).append("=").append(data.getProperty(key))
          .println();
    }
    pw.println("End LocalData");
    pw.println("ResultSets");
    for (Enumeration e = m_binder.getResultSetList(); e.hasMoreElements();) {
      Object element = e.nextElement();
      pw.println(element.toString());
    }
    pw.println("End ResultSets");
    return sw.toString();
  }

  public static Object idcVersionInfo(Object arg) {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
