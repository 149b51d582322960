/*
 * Checks how user attributes are assembled. Extended attributes that an application keeps for a
 * user join the user's own, and default attributes kept as configuration properties reach
 * anonymous users. Each test starts the host on its own temporary directory. The first adds users
 * with ADD_USER before attaching extended rows and reads the resulting credentials through
 * Host.getUser. The second drives the credentials filter directly with a context it builds.
 */
package ellavo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SecurityUtils;
import zendatra.shared.UserAttribInfo;
import zendatra.shared.UserData;

class EllaVoTest
{
  @TempDir
  File dir;

  /**
   * True only if the user holds an attribute of that type and name. A type with no attributes
   * gives null, which counts as false.
   */
  static boolean has(UserData user, String type, String name)
  {
    Vector attribs = user.getAttributes(type);
    for (int i = 0; attribs != null && i < attribs.size(); i++)
    {
      if (((UserAttribInfo) attribs.get(i)).m_attribName.equals(name))
      {
        return true;
      }
    }
    return false;
  }

  @Test
  void extendedAttributesOfAnApplicationJoinTheUsersCredentials() throws Exception
  {
    Host.start(dir);
    DataBinder add = new DataBinder();
    add.putLocal("dName", "jo");
    // AttributeInfo holds comma-separated triples of type, name and privilege: here the role
    // contributor at 15.
    add.putLocal("AttributeInfo", "role,contributor,15");
    Host.runService("ADD_USER", add);
    DataBinder b = new DataBinder();
    b.putLocal("dName", "jo");
    b.putLocal("AttributeInfo", "role,contributor,15");
    DataResultSet ext = new DataResultSet(new String[] {"dUserName", "dApplication", "AttributeInfo"});
    // One row per user and application. Its AttributeInfo carries two triples: role salesrep at 15
    // and account crm/leads at 3.
    ext.addRow(new Vector<>(Arrays.asList("jo", "CRM", "role,salesrep,15,account,crm/leads,3")));
    b.addResultSet("ExtUserAttribInfo", ext);
    assertEquals(null, Host.runService("ADD_USER_ATTRIBUTES", b).getLocal("StatusMessage"));

    UserData jo = Host.getUser("jo");
    // All three must hold at once: the base role and both extended attributes.
    assertTrue(has(jo, "role", "contributor") && has(jo, "role", "salesrep") && has(jo, "account", "crm/leads"));
    // a user whose only role is an extended attribute is no guest
    add = new DataBinder();
    add.putLocal("dName", "ann");
    Host.runService("ADD_USER", add);
    b = new DataBinder();
    b.putLocal("dName", "ann");
    ext = new DataResultSet(new String[] {"dUserName", "dApplication", "AttributeInfo"});
    // ann was added with no AttributeInfo, so salesrep can come only from this extended row.
    ext.addRow(new Vector<>(Arrays.asList("ann", "CRM", "role,salesrep,15")));
    b.addResultSet("ExtUserAttribInfo", ext);
    Host.runService("ADD_USER_ATTRIBUTES", b);
    UserData ann = Host.getUser("ann");
    // (the fallback guest role has privilege 15; the defaults may give guest another one)
    assertTrue(has(ann, "role", "salesrep") && ((Vector<?>) ann.getAttributes("role")).stream()
      .noneMatch(role -> ((UserAttribInfo) role).m_attribName.equals("guest") && ((UserAttribInfo) role).m_attribPrivilege == 15));
    DataBinder get = new DataBinder();
    get.putLocal("dName", "jo");
    get.putLocal("dUserName", "jo");
    DataResultSet found = (DataResultSet) Host.runService("GET_USER_EXTENDED_ATTRIBUTES", get).getResultSet("ExtUserAttribInfo");
    assertEquals("CRM", found.getStringValueByName("dApplication"));

    // an editor who lacks the role may not give it
    DataBinder edit = new DataBinder();
    edit.putLocal("dName", "jo");
    // dUser names jo as the editor. jo holds contributor and salesrep but not admin, so giving
    // admin is refused with -1 and jo stays without it.
    edit.putLocal("dUser", "jo");
    ext = new DataResultSet(new String[] {"dUserName", "dApplication", "AttributeInfo"});
    ext.addRow(new Vector<>(Arrays.asList("jo", "CRM", "role,admin,15")));
    edit.addResultSet("ExtUserAttribInfo", ext);
    assertEquals("-1", Host.runService("EDIT_USER_EXTENDED_ATTRIBUTES", edit).getLocal("StatusCode"));
    assertTrue(!SecurityUtils.isUserOfRole(Host.getUser("jo"), "admin"));
  }

  @Test
  void defaultAttributesAreKeptAsConfigPropertiesAndGivenToAnonymousUsers() throws Exception
  {
    Host.start(dir);
    // the install widened the accounts and made the properties table a schema table
    assertTrue(zendatra.shared.SharedObjects.getTable("SchemaTableConfig").findRow(0, "ExtendedConfigProperties") != null);
    for (zendatra.data.FieldInfo fi : Host.getWorkspace().getColumnList("Revisions"))
    {
      // Only the dDocAccount column is measured; every other column passes the check at once.
      assertTrue(!fi.m_name.equalsIgnoreCase("dDocAccount") || fi.m_maxLen >= 80, "dDocAccount " + fi.m_maxLen);
    }
    DataBinder b = new DataBinder();
    // One triple: role guest at privilege 1.
    b.putLocal("dDefAttribs", "role,guest,1");
    Host.runService("SET_DEFAULT_ATTRIBUTES", b);
    DataResultSet defaults = (DataResultSet) Host.runService("GET_DEFAULT_ATTRIBUTES", new DataBinder())
      .getResultSet("DefaultAttributes");
    // The stored value comes back unchanged as dECPropValue.
    assertEquals("role,guest,1", defaults.getStringValueByName("dECPropValue"));

    DataBinder anon = new DataBinder();
    // The filter runs with a service context made for an empty binder. The user it alters is the
    // one cached under TargetUserData.
    zendatra.server.Service cxt = Host.createContext(anon);
    UserData user = new UserData("anonymous");
    cxt.setCachedObject("TargetUserData", user);
    Host.fireFilter("alterUserCredentials", anon, cxt);
    assertTrue(has(user, "role", "guest"));
  }
}
