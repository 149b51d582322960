/*
 * Folds annotation privilege bits into a role's dPrivilege before the service's own editRole or
 * editApplicationRole code runs. Both methods take the submitted dPrivilege and read the role's
 * stored value. They then either OR in the level of each privilege named in annotatedPrivileges,
 * looked up in AESSecurityPrivileges, or keep bit 512 when no selection was submitted and the old
 * value was above 512. The result is written back to the local dPrivilege and passed on via
 * doCodeEx under the same method name. editApplicationRole differs only in querying the current
 * role with QgroupRole when no GroupRole result set is present.
 */
package zallafen;

import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.MapParameters;
import zendatra.data.Parameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class AESServiceHandler extends ServiceHandler {

    public void editRole() throws DataException, ServiceException {
        int newPrivilege =
            DataBinderUtils.getLocalInteger(m_binder, "dPrivilege", 0);
        // A zero or missing dPrivilege is passed on untouched, with no annotation bits added.
        if (newPrivilege == 0) {
            m_service.doCodeEx("editRole", this);
            return;
        }
        int oldAnnotatedPrivilege = 0;
        ResultSet rset = m_binder.getResultSet("GroupRole");
        if (!rset.isEmpty()) {
            String oldPrivilegeStr = ResultSetUtils.getValue(rset, "dPrivilege");
            oldAnnotatedPrivilege = NumberUtils.parseInteger(oldPrivilegeStr, 0);
            // A stored 1543 gives 1031 here, while a stored 7 gives -505, so only a stored value
            // above 512 counts as having annotation bits.
            oldAnnotatedPrivilege -= 512;
        }
        boolean isAnnotatedPrivileges =
            DataBinderUtils.getLocalBoolean(m_binder,
                                            "isAnnotatedPrivileges", false);
        // When annotation privileges were submitted, the OR starts from the submitted value:
        // dPrivilege 7 with one selected privilege of level 1024 gives 1031, and names not found
        // in the table are ignored.
        if (isAnnotatedPrivileges) {
            // add the level bits of every selected annotation privilege
            DataResultSet drset =
                SharedObjects.getTable("AESSecurityPrivileges");
            int nameIndex =
                ResultSetUtils.getIndexMustExist(drset, "dPrivilegeName");
            int levelIndex =
                ResultSetUtils.getIndexMustExist(drset, "dPrivilegeLevel");
            String privilegeListStr = m_binder.getLocal("annotatedPrivileges");
            Vector privilegeList =
                StringUtils.parseArrayEx(privilegeListStr, ',', '^', true);
            int numPrivileges = privilegeList.size();
            for (int i = 0; i < numPrivileges; ++i) {
                String privilege = (String) privilegeList.elementAt(i);
                // findRow moves the table to the matching row, so getStringValue reads that row's
                // level.
                if (drset.findRow(nameIndex, privilege) != null) {
                    String curPrivilegeLevelStr = drset.getStringValue(levelIndex);
                    int curPrivilegeLevel = NumberUtils.parseInteger(curPrivilegeLevelStr, 0);
                    newPrivilege |= curPrivilegeLevel;
                }
            }

        } else if (oldAnnotatedPrivilege > 0) {
            // With no selection submitted, a role whose stored value was above 512 keeps bit 512
            // (0x200), so a submitted 7 becomes 519.
            newPrivilege |= 0x200;
        }
        m_binder.putLocal("dPrivilege", "" + newPrivilege);
        // The adjusted value is what the service's own editRole code then receives.
        m_service.doCodeEx("editRole", this);
    }


    /**
     * Merges the annotated privileges into the application role before editing it.
     * **/
    public void editApplicationRole() throws ServiceException, DataException {
        Report.trace("ipmrepos", "Inside editApplicationRole of AESServiceHandler", null);
        int newPrivilege =
            DataBinderUtils.getLocalInteger(m_binder, "dPrivilege", 0);
        if (newPrivilege == 0) {
            m_service.doCodeEx("editApplicationRole", this);
            return;
        }
        int oldAnnotatedPrivilege = 0;
        ResultSet rset = m_binder.getResultSet("GroupRole");
        // With no GroupRole result set in the binder, the role's current row is queried through
        // QgroupRole, using dGroupName and dRoleName from the binder.
        if (rset == null) {
            String roleName = m_binder.get("dRoleName");
            String groupName = m_binder.get("dGroupName");
            Map values = new HashMap();
            values.put("dGroupName", groupName);
            values.put("dRoleName", roleName);
            Parameters parameters = new MapParameters(values);
            rset = m_workspace.createResultSet("QgroupRole",parameters);
        }
        if (!rset.isEmpty()) {
            String oldPrivilegeStr = ResultSetUtils.getValue(rset, "dPrivilege");
            oldAnnotatedPrivilege = NumberUtils.parseInteger(oldPrivilegeStr, 0);
            oldAnnotatedPrivilege -= 512;
        }
        boolean isAnnotatedPrivileges =
            DataBinderUtils.getLocalBoolean(m_binder,
                                            "isAnnotatedPrivileges", false);
        // Same OR of selected privilege levels as in editRole, driven by the comma-separated
        // annotatedPrivileges list.
        if (isAnnotatedPrivileges) {
            DataResultSet drset =
                SharedObjects.getTable("AESSecurityPrivileges");
            int nameIndex =
                ResultSetUtils.getIndexMustExist(drset, "dPrivilegeName");
            int levelIndex =
                ResultSetUtils.getIndexMustExist(drset, "dPrivilegeLevel");
            String privilegeListStr = m_binder.getLocal("annotatedPrivileges");
            Vector privilegeList =
                StringUtils.parseArrayEx(privilegeListStr, ',', '^', true);
            int numPrivileges = privilegeList.size();
            for (int i = 0; i < numPrivileges; ++i) {
                String privilege = (String) privilegeList.elementAt(i);
                if (drset.findRow(nameIndex, privilege) != null) {
                    String curPrivilegeLevelStr = drset.getStringValue(levelIndex);
                    int curPrivilegeLevel = NumberUtils.parseInteger(curPrivilegeLevelStr, 0);
                    newPrivilege |= curPrivilegeLevel;
                }
            }

        } else if (oldAnnotatedPrivilege > 0) {
            // As in editRole, a stored value above 512 keeps bit 512 when no annotation selection
            // was submitted.
            newPrivilege |= 0x200;
        }
        m_binder.putLocal("dPrivilege", "" + newPrivilege);
        // The adjusted dPrivilege is what the service's own editApplicationRole code receives.
        m_service.doCodeEx("editApplicationRole", this);
    }
    public static Object idcVersionInfo(Object arg) {
        return "releaseInfo=dev,releaseRevision=$Rev: 120273 $";
    }
}
