/*
 * Checks two parts of the component on a fresh server: stored credentials maps with proxied
 * connections, and the marking of proxied servers that outgoing HTTP providers reach through this
 * server. The first test saves data, starts the host again so that data is loaded, and then runs a
 * remote credentials check. The second test passes a server table to a filter and reads the marks
 * the filter leaves on it.
 */
package proxyconnections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

class ProxyConnectionsTest
{
  @TempDir
  File dir;

  @Test
  void savedCredentialsMapMapsARemoteUsersRolesAfterTheNextStart() throws Exception
  {
    Host.start(dir);
    DataBinder map = new DataBinder();
    map.putLocal("mapId", "Ext");
    // Each line maps a role to a new one: guest to contributor and reader to consumer. %%[3]
    // stands for the role from index 3 on, so grpSales gives Sales, and a bare %% keeps the role
    // whole; both grpSales lines apply.
    map.putLocal("mapValue", "guest,contributor\nreader,consumer\ngrpSales,%%[3]\ngrpSales,%%");
    assertEquals(null, Host.runService("SAVE_CREDENTIALS_MAP", map).getLocal("StatusCode"));
    DataBinder con = new DataBinder();
    con.putLocal("name", "portal");
    con.putLocal("password", "secret");
    Host.runService("SAVE_PROXIED_CONNECTION", con);
    // The saved connection file must not hold the password in plain text.
    String stored = Files.readString(new File(DirectoryLocator.getUserCacheDir() + "connections/ConnectionsSecurityData.hda").toPath());
    assertFalse(stored.contains("secret"));
    DataResultSet shown = (DataResultSet) Host.runService("LOAD_PROXIED_CONNECTIONS", new DataBinder())
      .getResultSet("ProxiedConnections");
    assertEquals("portal", shown.getStringValueByName("pcName"));
    // The listing drops the pcPassword column, so getFieldIndex gives a negative index.
    assertTrue(shown.getFieldIndex("pcPassword") < 0);

    // The second start loads the saved map and connection; the two settings are put after it so
    // they apply to the checks that follow.
    Host.start(dir);
    SharedObjects.putEnvironmentValue("DoExternalCredentialsMapOnCheckRemoteUser", "true");
    SharedObjects.putEnvironmentValue("ExternalCredentialsMap", "Ext");
    DataBinder add = new DataBinder();
    add.putLocal("dName", "remote");
    // AttributeInfo lists type, name and a number in groups of three, so the user holds the roles
    // guest and grpSales.
    add.putLocal("AttributeInfo", "role,guest,1,role,grpSales,1");
    Host.runService("ADD_USER", add);
    // a remote credentials check answers the user's roles as the map turns them
    DataBinder b = new DataBinder();
    b.putLocal("userName", "remote");
    b.putLocal("isClientCredentialsCheck", "1");
    b.putLocal("getUserInfo", "1");
    // Traced through the map: guest gives contributor, and grpSales gives Sales and then grpSales;
    // reader is not held, so consumer is absent.
    assertEquals("contributor,Sales,grpSales", Host.runService("REMOTE_CREDENTIALS_CHECK", b).getLocal("roles"));
  }

  @Test
  void exportedWebFilterConfigurationSendsHttpProvidersThroughThisServer() throws Exception
  {
    Host.start(dir);
    Host.runService("RELOAD_CONNECTIONS_CACHE", new DataBinder());
    Properties data = new Properties();
    data.put("ProviderType", "httpoutgoing");
    // Both providers share one Properties object; only its ProviderType is set.
    Providers.addProvider(new Provider("remote1", data));
    Providers.addProvider(new Provider("remote2", data));
    SharedObjects.putEnvironmentValue("ZendatraServerPort", "4455");
    DataBinder b = new DataBinder();
    // The row order is remote1, unknown, remote2; no provider is named unknown.
    DataResultSet servers = new DataResultSet(new String[] {"psIDC_Name", "psZendatraServerHostName", "psZendatraServerPort"});
    servers.addRow(new Vector<>(Arrays.asList("remote1", "far.example.com", "16200")));
    servers.addRow(new Vector<>(Arrays.asList("unknown", "other.example.com", "16200")));
    servers.addRow(new Vector<>(Arrays.asList("remote2", "near.example.com", "16200")));
    b.addResultSet("ProxiedServers", servers);
    Host.fireFilter("addExportedWebFilterConfiguration", b, null);
    servers.first();
    // remote1 is an httpoutgoing provider, so its row is marked as going through this server and
    // its port becomes this server's 4455.
    assertEquals("1", servers.getStringValueByName("psConnectionThroughMaster"));
    assertEquals("4455", servers.getStringValueByName("psZendatraServerPort"));
    servers.next();
    // No provider is named unknown, so its port stays 16200.
    assertEquals("16200", servers.getStringValueByName("psZendatraServerPort"));
    // a later HTTP provider is marked too
    servers.next();
    assertEquals("1", servers.getStringValueByName("psConnectionThroughMaster"));
  }
}
