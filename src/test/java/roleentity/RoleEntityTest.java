/*
 * Checks the external role schema objects and role-list entity security on a host started over a
 * temporary directory. One test checks that the start registers the ExternalRoles table and view,
 * and that the add and delete services write and remove database rows. Another runs folder
 * services as given users. The rest fire the entity filters directly on a context whose cached
 * user and entity value the context helper fills in.
 */
package roleentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.IdcStringBuilder;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.server.DocumentAccessSecurity;
import zendatra.server.EntityValue;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

class RoleEntityTest
{
  @TempDir
  File dir;

  @Test
  void startCreatesSchemaTableAndViewAndServicesKeepExternalRoles() throws Exception
  {
    Host.start(dir);
    assertNotNull(SharedObjects.getTable("SchemaTableConfig").findRow(0, "ExternalRoles"));
    SharedObjects.getTable("SchemaViewConfig").findRow(0, "ExternalRolesView");
    // The column list is upper-cased so the check does not depend on how the schema stores name
    // case.
    assertEquals("DEXTROLENAME,DEXTROLEDESC,DEXTSOURCE",
      SharedObjects.getTable("SchemaViewConfig").getStringValueByName("schViewColumns").toUpperCase());
    DataBinder b = new DataBinder();
    b.putLocal("dExtRoleName", "auditor");
    b.putLocal("dExtRoleDesc", "Auditors");
    b.putLocal("dExtSource", "EXTERNAL");
    Host.runService("ADD_EXTERNAL_ROLE", b);
    // The add service is expected to report the table it wrote in the binder's table local.
    assertEquals("ExternalRoles", b.getLocal("table"));
    assertEquals("Auditors", Host.getWorkspace().createResultSetSQL(
      "SELECT dExtRoleDesc FROM ExternalRoles WHERE dExtRoleName='auditor'").getStringValue(0));
    Host.runService("DELETE_EXTERNAL_ROLE", b);
    assertEquals(true, Host.getWorkspace().createResultSetSQL("SELECT * FROM ExternalRoles").isEmpty());
    // a second start finds the schema objects and keeps them
    Host.start(dir);
    assertNotNull(SharedObjects.getTable("SchemaTableConfig").findRow(0, "ExternalRoles"));
  }

  /**
   * Alternating key and value pairs become locals, as in the other tests' helpers.
   */
  static DataBinder run(String service, String... keyValues)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      b.putLocal(keyValues[i], keyValues[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aRoleListLetsInOnlyTheUsersOfItsRoles() throws Exception
  {
    new File(dir, "config").mkdirs();
    // Entity security is turned on in config/config.cfg, written before the start that reads it.
    java.nio.file.Files.writeString(new File(dir, "config/config.cfg").toPath(), "UseEntitySecurity=true\n");
    Host.start(dir);
    run("ADD_METADEF", "dName", "xClbraRoleList", "dCaption", "Roles", "dType", "Memo");
    for (String[] user : new String[][] {{"alice", "clerk"}, {"bob", "other"}})
    {
      // Each user gets their own role in the Public group, so both hold the group and only the
      // folder's role list tells them apart.
      run("ADD_ROLE", "dRoleName", user[1], "dGroupName", "Public", "dPrivilege", "15");
      run("ADD_USER", "dName", user[0], "AttributeInfo", "role," + user[1] + ",15");
    }
    run("FLD_CREATE_FOLDER", "fParentGUID", "FLD_ROOT", "fFolderName", "Secret", "fSecurityGroup", "Public",
      "fClbraRoleList", ":clerk(rw)");
    // both hold the group; the folder's role list gives the clerk read and write, the other nothing
    assertEquals("RW", run("FLD_INFO", "path", "/Secret", "dUser", "alice").getLocal("folderPermissions"));
    // The user whose role is not in the list is refused with StatusCode -1 instead of getting
    // permissions.
    assertEquals("-1", run("FLD_INFO", "path", "/Secret", "dUser", "bob").getLocal("StatusCode"));
  }

  /**
   * Builds a context for the user jo holding roles r0 through r(roles-1), so context(b, 3) gives
   * r0, r1 and r2. The entity value is for xClbraRoleList of type role, with ':' marking role
   * entries.
   */
  static Service context(DataBinder b, int roles) throws Exception
  {
    Service cxt = Host.createContext(b);
    UserData user = new UserData("jo");
    for (int i = 0; i < roles; i++)
    {
      user.addAttribute("role", "r" + i, 1);
    }
    cxt.setCachedObject("EntityUserData", user);
    cxt.setCachedObject("EntityValue", new EntityValue("xClbraRoleList", "role", ":"));
    return cxt;
  }

  @Test
  void userClauseIsCappedAtTheRoleLimitAndTheRestReported() throws Exception
  {
    Host.start(dir);
    SharedObjects.putEnvironmentValue("MaxRolesInSecurityClause", "2");
    // The static flag is cleared so the filter rereads MaxRolesInSecurityClause, now 2, instead of
    // a limit read earlier.
    RoleEntityFilter.m_isMaxSecurityAttributesInitialized = false;
    DataBinder b = new DataBinder();
    Service cxt = context(b, 3);
    EntityValue entity = (EntityValue) cxt.getCachedObject("EntityValue");
    entity.m_clauseField = "xClbraRoleList";
    entity.m_isSecurityField = true;
    IdcStringBuilder clause = new IdcStringBuilder();
    cxt.setCachedObject("Clause", clause);
    cxt.setCachedObject("Operator", "=");
    cxt.setCachedObject("DocumentAccessSecurity", new DocumentAccessSecurity());
    Host.fireFilter("buildUserClause", b, cxt);
    // With a limit of 2 and three roles, only r0 and r1 join the clause with OR, each quoted with
    // its ':' mark.
    assertEquals("xClbraRoleList = ':r0' OR xClbraRoleList = ':r1'", clause.toString());
    assertEquals("r2", b.getLocal("TruncatedRoles"));
    assertEquals("true", b.getLocal("IsMaxSecurityAttributesLimitReached"));
    // Cleared again so later tests do not inherit the limit of 2.
    RoleEntityFilter.m_isMaxSecurityAttributesInitialized = false;
  }

  @Test
  void bestPrivilegeJoinsTheLettersOfEachMatchingRole() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder();
    Service cxt = context(b, 2);
    ((EntityValue) cxt.getCachedObject("EntityValue")).m_entityListStr = ":R0(rw),:r1(d),:other(a)";
    Host.fireFilter("determineBestEntityPrivilege", b, cxt);
    assertEquals("7", cxt.getReturnValue());
    // an entity of another type is left alone
    cxt.setReturnValue(null);
    cxt.setCachedObject("EntityValue", new EntityValue("xAcct", "account", "@"));
    Host.fireFilter("determineBestEntityPrivilege", b, cxt);
    assertEquals(null, cxt.getReturnValue());
  }
}
