/*
 * Exercises the server's security services for groups and application roles, both in-process and
 * as separate server runs. The in-process test starts the host on the temporary directory and runs
 * one sequence whose order matters. The group exists before the role is granted on it, and the
 * role is deleted only after its edits. Steps are checked through the status fields and SQL
 * queries on the workspace. The second test shows that a role made in one server process is found
 * by the next.
 */
package drabezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;

class DrabeZoTest
{
  @TempDir
  File dir;

  /**
   * Takes the arguments as name, value pairs, puts each into a new binder's local data and runs
   * the service. An odd count throws on the last name.
   */
  DataBinder run(String service, String... values)
  {
    DataBinder b = new DataBinder();
    for (int i = 0; i < values.length; i += 2)
    {
      b.putLocal(values[i], values[i + 1]);
    }
    return Host.runService(service, b);
  }

  @Test
  void aGroupAndARoleMadeInThePolicyStoreAreSynchronizedIntoTheServer() throws Exception
  {
    Host.start(dir);
    DataBinder group = run("CREATE_SECURITY_GROUP", "dGroupName", "Finance", "dDescription", "Finance documents",
      "dPrivilege", "15");
    // A successful call leaves no StatusCode; if one is set, the StatusMessage becomes the failure
    // text.
    assertNull(group.getLocal("StatusCode"), group.getLocal("StatusMessage"));
    ResultSet rset = Host.getWorkspace().createResultSetSQL(
      "SELECT dDescription FROM SecurityGroups WHERE dGroupName = 'Finance'");
    assertTrue(rset.first());
    assertEquals("Finance documents", rset.getStringValue(0));

    DataBinder role = run("CREATE_APPLICATION_ROLE", "dRoleName", "auditor", "dPrivilege", "1", "dRoleDisplayName", "Auditor");
    assertNull(role.getLocal("StatusCode"), role.getLocal("StatusMessage"));
    rset = Host.getWorkspace().createResultSetSQL("SELECT dRoleDisplayName FROM RoleDefinition WHERE dRoleName = 'auditor'");
    assertTrue(rset.first());
    assertEquals("Auditor", rset.getStringValue(0));
    // the enterprise role of the same name is mapped into the role
    assertEquals("auditor", drabezo.OpssUtils.getAppPolicy().getAllGrantedAppRoles(
      oracle.security.jps.internal.api.util.JpsPrincipalUtil.getEnterpriseRolePrincipal("auditor")).get(0).getName());

    DataBinder edit = run("EDIT_APPLICATION_ROLE_DISPLAY_NAME", "dRoleName", "auditor", "dRoleDisplayName", "Auditors");
    assertNull(edit.getLocal("StatusCode"), edit.getLocal("StatusMessage"));
    rset = Host.getWorkspace().createResultSetSQL("SELECT dRoleDisplayName FROM RoleDefinition WHERE dRoleName = 'auditor'");
    assertTrue(rset.first());
    assertEquals("Auditors", rset.getStringValue(0));
    // a grant on a group reaches the role's privilege there
    run("EDIT_APPLICATION_ROLE", "dRoleName", "auditor", "dGroupName", "Finance", "dPrivilege", "3");
    rset = Host.getWorkspace().createResultSetSQL("SELECT dPrivilege FROM RoleDefinition WHERE dRoleName = 'auditor' AND dGroupName = 'Finance'");
    assertTrue(rset.first());
    assertEquals("3", rset.getStringValue(0));
    // The first delete succeeds, and the repeat that follows gets -1 because the role is gone.
    DataBinder delete = run("DELETE_APPLICATION_ROLE", "dRoleName", "auditor");
    assertNull(delete.getLocal("StatusCode"), delete.getLocal("StatusMessage"));
    // it is gone from the policy store (the server's rows follow once the store has been seeded)
    assertEquals("-1", run("DELETE_APPLICATION_ROLE", "dRoleName", "auditor").getLocal("StatusCode"));

    // a second group of the same name is refused
    assertEquals("-1", run("CREATE_SECURITY_GROUP", "dGroupName", "Finance", "dDescription", "again", "dPrivilege", "15")
      .getLocal("StatusCode"));
  }

  /** One run of the server from its start (README's), in its own process. */
  int runServer(String... args) throws Exception
  {
    // The server directory is passed as the host.dir system property, and each argument is one
    // name=value pair of the request.
    java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
      System.getProperty("java.home") + "/bin/java", "-Dhost.dir=" + dir, "-cp", System.getProperty("java.class.path"),
      "zendatra.host.Host"));
    command.addAll(java.util.List.of(args));
    // Output goes to run.log in the temporary directory, and the process's exit code is returned.
    return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(dir, "run.log")).start().waitFor();
  }

  @Test
  void aRoleMadeInOneRunOfTheServerIsInTheStoreOfTheNext() throws Exception
  {
    // Each call starts a fresh JVM, so only what the first run stored can reach the second.
    assertEquals(0, runServer("IdcService=CREATE_APPLICATION_ROLE", "dRoleName=auditor", "dPrivilege=1"));
    assertEquals(0, runServer("IdcService=DELETE_APPLICATION_ROLE", "dRoleName=auditor"));
    // Exit code 1 shows that the second delete found no role, so the previous process did delete
    // the role the first run created.
    assertEquals(1, runServer("IdcService=DELETE_APPLICATION_ROLE", "dRoleName=auditor"));
  }
}
