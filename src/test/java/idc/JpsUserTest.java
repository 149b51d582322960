/*
 * Tests the identity store provider. The jps.users property and jps-config.xml are in place before
 * the host starts. Users are then added with ADD_JPS_USER and synchronized into the server's users
 * and external roles.
 */
package idc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.ResultSet;
import zendatra.host.Host;

/** The identity store's users and roles: a user added to it, its users and groups synchronized into the server. */
class JpsUserTest
{
  @TempDir
  File dir;

  @Test
  void usersAreAddedAndSynchronized() throws Exception
  {
    // The property is set before start. Its Managers entry is the role looked up after SYNC_ROLES.
    System.setProperty("jps.users", "bob:Managers");
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/jps-config.xml").toPath(), "<jpsConfig/>");
    Host.start(dir);

    // the start wrote the provider's definition, and the server loaded it
    assertNull(Host.runService("ADD_JPS_USER", IdcProviderFiltersTest.binder("userName", "alice", "userPassword", "secret"))
      .getLocal("StatusCode"));
    // Adding an existing user fails with csJpsUserAlreadyExists unless overwriteExisting is 1.
    assertEquals("!csJpsUserAlreadyExists", Host.runService("ADD_JPS_USER",
      IdcProviderFiltersTest.binder("userName", "alice", "userPassword", "other")).getLocal("StatusMessageKey"));
    assertNull(Host.runService("ADD_JPS_USER", IdcProviderFiltersTest.binder("userName", "alice", "userPassword", "other",
      "overwriteExisting", "1")).getLocal("StatusCode"));

    Host.runService("SYNC_USERS", new zendatra.data.DataBinder());
    ResultSet info = Host.runService("GET_USER_INFO", IdcProviderFiltersTest.binder("dUser", "alice")).getResultSet("USER_INFO");
    info.first();
    // After SYNC_USERS, alice shows in the server as an EXTERNAL user.
    assertEquals("EXTERNAL", info.getStringValueByName("dUserAuthType"));

    Host.runService("SYNC_ROLES", new zendatra.data.DataBinder());
    // The role query runs directly on the system workspace, and first() is true only if a matching
    // row exists.
    ResultSet roles = zendatra.server.IdcExtendedLoader.m_systemWorkspace.createResultSet("Qexternalroles",
      IdcProviderFiltersTest.binder("dExtRoleName", "Managers"));
    assertEquals(true, roles.first());
  }
}
