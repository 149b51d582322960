/*
 * After services load, checks the AESSecurityPrivileges table so that every annotation privilege
 * has a unique name and a unique, valid level, and throws a ServiceException naming the first
 * problem found. doFilter runs this check only for the extraAfterServicesLoadInit filter
 * parameter.
 */
package zallafen;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;

public class AESFilters implements FilterImplementor {

    public int doFilter(Workspace ws, DataBinder data, ExecutionContext cxt)
        throws DataException, ServiceException {
        String filterParam =
            (String) cxt.getCachedObject("filterParameter");
        if (filterParam == null) {
            return CONTINUE;
        }
        if (filterParam.equals("extraAfterServicesLoadInit")) {
            validateExtendedPrivileges();
        }
        return CONTINUE;
    }

    public void validateExtendedPrivileges() throws ServiceException {
        DataResultSet drset =
            SharedObjects.getTable("AESSecurityPrivileges");
        // With no table loaded there are no privileges to validate.
        if (drset == null) {
            return;
        }
        Properties privilegeNameMap = new Properties();
        Properties privilegeLevelMap = new Properties();
        for (drset.first(); drset.isRowPresent(); drset.next()) {
            String privilegeName =
                ResultSetUtils.getValue(drset, "dPrivilegeName");
            String privilegeLevel =
                ResultSetUtils.getValue(drset, "dPrivilegeLevel");
            // Names and levels are compared as exact strings, so the first repeated name or
            // repeated level in any row throws.
            if (privilegeNameMap.getProperty(privilegeName) != null) {
                throw new ServiceException(
                    "The annotation extended privilege '" + privilegeName +
                    "' already exists.");
            }
            privilegeNameMap.put(privilegeName, "1");
            if (privilegeLevelMap.getProperty(privilegeLevel) != null) {
                throw new ServiceException(
                    "The annotation extended privilege level '" +
                    privilegeLevel + "' already exists.");
            }
            // The level map keeps the owning name so an invalid level can be reported alongside
            // it.
            privilegeLevelMap.put(privilegeLevel, privilegeName);
        }
        // See that each configured privilege level is possible.
        int curPrivilegeLevel = 512;
        // Strikes off 512, 1024, 2048 and so on; doubling past 1073741824 overflows int to a
        // negative value, which ends the loop, so any level left over, such as "256", "768" or
        // "0512", is invalid.
        while (curPrivilegeLevel >= 0) {
            String curPrivilegeLevelStr = "" + curPrivilegeLevel;
            privilegeLevelMap.remove(curPrivilegeLevelStr);
            // Stops once every configured level is matched, and an empty table ends here on the
            // first pass.
            if (privilegeLevelMap.size() == 0) {
                break;
            }
            curPrivilegeLevel *= 2;
        }
        if (privilegeLevelMap.size() > 0) {
            Enumeration en = privilegeLevelMap.keys();
            // Only one leftover level is reported, whichever the hashtable's key enumeration
            // yields first.
            String privilegeLevel = (String) en.nextElement();
            String privilegeName =
                privilegeLevelMap.getProperty(privilegeLevel);
            throw new ServiceException("The annotation extended privilege '" +
                                       privilegeName +
                                       "' has an invalid privilege level of '" +
                                       privilegeLevel + "'.");
        }
    }

    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
    }
}
