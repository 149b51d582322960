/*
 * Starts a host in a temporary directory, adds two guest users, and defines a user-profile-table
 * schema view over a topic table plus a relation that uses it. It then writes a portal topic file
 * for one user, holding a three-column SavedQueries table. The view's values are requested three
 * times: as the owner, with no dUser at all, and as the other user. The test checks which rows
 * each caller gets back. The view keeps two of the topic table's three columns, which the field
 * count confirms.
 */
package idc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.ResultSet;
import zendatra.host.Host;
import zendatra.server.UserProfileManager;

/** Schema views of a user's profile: their rows come from the view's script run on that user's topics, shown to that user or an administrator. */
class UserProfileViewsTest
{
  /**
   * JUnit creates a fresh directory for each test, and the host keeps its data under it.
   */
  @TempDir
  File dir;

  @Test
  void aUsersProfileTableIsItsOwnersToSee() throws Exception
  {
    Host.start(dir);
    for (String user : new String[] {"alice", "bob"})
    {
      // AttributeInfo gives each user the guest role.
      Host.runService("ADD_USER", IdcProviderFiltersTest.binder("dName", user, "AttributeInfo", "role,guest,1"));
    }
    // The view's columns are a subset of the topic table's columns. The load script names the
    // topic and the table the rows are read from. The security implementor decides who may see the
    // rows.
    Host.runService("ADD_SCHEMA_VIEW", IdcProviderFiltersTest.binder("schViewName", "SavedSearches", "schViewType", "userProfileTable",
      "schTableName", "SavedQueries", "schViewColumns", "queryName,queryText", "schInternalColumn", "queryName",
      "schTopicLoadScript", "<$exec utLoadResultSet(\"pne_portal\",\"SavedQueries\")$>",
      "schSecurityImplementor", "idc.server.schema.UserProfileSchemaSecurityFilter"));
    Host.runService("ADD_SCHEMA_RELATION", IdcProviderFiltersTest.binder("schRelationName", "UserSearches",
      "schRelationType", "UserProfileTable", "schUserProfileViews", "SavedSearches"));
    // alice's saved searches, a table of her portal topic
    File topics = new File(UserProfileManager.makeUserProfileDirectoryNameEx("alice"));
    // The topic directory must exist before the write below, because Files.writeString does not
    // create parent directories.
    topics.mkdirs();
    // The result set header declares 3 fields, followed by two rows of three values each. Both
    // rows carry alice in queryOwner.
    Files.writeString(new File(topics, "pne_portal.hda").toPath(), "@Properties LocalData\n@end\n@ResultSet SavedQueries\n3\n"
      + "queryName\nqueryText\nqueryOwner\nReports\ndDocType <matches> `Report`\nalice\nDrafts\ndStatus <matches> `EDIT`\nalice\n@end\n");

    DataBinder own = Host.runService("GET_SCHEMA_VIEW_VALUES", IdcProviderFiltersTest.binder("dUser", "alice",
      "schViewName", "SavedSearches", "schRelationName", "UserSearches", "ParentValue", "alice"));
    ResultSet rows = own.getResultSet("SavedSearches");
    // queryOwner is not a view column, so only queryName and queryText come back.
    assertEquals(2, rows.getNumFields());
    rows.first();
    assertEquals("Reports", rows.getStringValueByName("queryName"));
    rows.next();
    assertEquals("dStatus <matches> `EDIT`", rows.getStringValueByName("queryText"));
    // an administrator sees them too, another user doesn't
    ResultSet admin = Host.runService("GET_SCHEMA_VIEW_VALUES", IdcProviderFiltersTest.binder("schViewName", "SavedSearches",
      "ParentValue", "alice")).getResultSet("SavedSearches");
    // This request carries no dUser, yet the owner's first row is still expected.
    assertEquals(true, admin.first());
    ResultSet other = Host.runService("GET_SCHEMA_VIEW_VALUES", IdcProviderFiltersTest.binder("dUser", "bob",
      "schViewName", "SavedSearches", "ParentValue", "alice")).getResultSet("SavedSearches");
    // Another user's request yields an empty result set, so first() returns false.
    assertFalse(other.first());
  }
}
