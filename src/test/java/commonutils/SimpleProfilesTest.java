/*
 * Tests run the simple-profile services on a fresh host per test, into which an xIdcProfile text
 * field is inserted and loaded as the trigger field. Helpers build binders whose dMetadataSet
 * defaults to Document, run a service, and fetch the SimpleProfiles set already positioned on its
 * first row. Profiles are created, copied, edited and deleted through services, then applied to a
 * bare document binder through the spLoadDocumentProfile script function, which picks the profile
 * whose dpTriggerValue matches the document's xIdcProfile.
 */
package commonutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

/** Simple profiles: their services, storage and the profile a document's trigger value selects. */
class SimpleProfilesTest
{
  @TempDir
  File dir;

  @BeforeEach
  void start() throws Exception
  {
    // The host has to be started first, because the insert needs its workspace.
    Host.start(dir);
    Host.getWorkspace().executeSQL("INSERT INTO DocMetaDefinition (dName, dCaption, dType) VALUES ('xIdcProfile', 'Profile', 'Text')");
    // The reload comes after the SQL insert so that it reads the new field row.
    MetaFieldUtils.reload(Host.getWorkspace());
  }

  static DataBinder binder(String... pairs)
  {
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    // Given first, so a pair passed by the caller, such as dMetadataSet=Folders, overwrites it.
    b.putLocal("dMetadataSet", "Document");
    for (int i = 0; i < pairs.length; i += 2)
    {
      b.putLocal(pairs[i], pairs[i + 1]);
    }
    return b;
  }

  static DataBinder run(String service, String... pairs)
  {
    return Host.runService(service, binder(pairs));
  }

  static DataResultSet profiles()
  {
    DataResultSet profiles = (DataResultSet) run("SP_GET_PROFILES").getResultSet("SimpleProfiles");
    // first() moves to the first row so that getStringValueByName reads it; getNumRows still
    // counts every row.
    profiles.first();
    return profiles;
  }

  @Test
  void aProfileItsDefaultsAndTheDocumentItSelects() throws Exception
  {
    DataBinder create = run("SP_CREATE_PROFILE", "dpName", "Memos", "dpTriggerValue", "Memo", "dpDisplayLabel", "Memos");
    assertNull(create.getLocal("StatusCode"), create.getLocal("StatusMessage"));
    assertEquals("Memo", profiles().getStringValueByName("dpTriggerValue"));

    DataBinder defaults = binder("dpName", "Memos");
    DataResultSet fields = new DataResultSet(new String[] {"dField", "dDefault", "dIsCustom"});
    // dDefault is a script: for a document with dDocName M1 it evaluates to "Memo M1", which is
    // asserted on dDocTitle below.
    fields.addRow(new Vector(Arrays.asList("dDocTitle", "Memo <$dDocName$>", "1")));
    defaults.addResultSet("DefaultFields", fields);
    assertNull(Host.runService("SP_UPDATE_PROFILE_FIELD_DEFAULTS", defaults).getLocal("StatusCode"));
    assertEquals(1, ((DataResultSet) run("SP_GET_PROFILE_FIELD_DEFAULTS", "dpName", "Memos")
      .getResultSet("DefaultFields")).getNumRows());

    DataBinder doc = new DataBinder();
    // Matches the dpTriggerValue given at creation, which is how this document selects the Memos
    // profile.
    doc.putLocal("xIdcProfile", "Memo");
    doc.putLocal("dDocName", "M1");
    // The argument names the metadata set that the profile is looked up in.
    Host.evalScript("spLoadDocumentProfile", Arrays.asList("Document"), doc);
    assertEquals("Memos", doc.getLocal("dpName"));
    assertEquals("Memo M1", doc.getLocal("dDocTitle"));

    assertNull(run("SP_DELETE_PROFILE", "dpName", "Memos").getLocal("StatusCode"));
    assertEquals(0, profiles().getNumRows());
  }

  @Test
  void aProfileIsCopiedAndItsGroupsAndAccessAreEdited()
  {
    run("SP_CREATE_PROFILE", "dpName", "Memos", "dpTriggerValue", "Memo", "dpDisplayLabel", "Memos");
    DataBinder copy = run("SP_COPY_PROFILE", "dpSourceName", "Memos", "dpName", "Memos2", "dpTriggerValue", "Memo2");
    assertNull(copy.getLocal("StatusCode"), copy.getLocal("StatusMessage"));
    DataResultSet all = profiles();
    assertEquals(2, all.getNumRows());
    // A second copy onto the now existing name Memos2, and without a trigger value, gets -1.
    assertEquals("-1", run("SP_COPY_PROFILE", "dpSourceName", "Memos", "dpName", "Memos2").getLocal("StatusCode"));

    // a group, given as the string form of its result set
    DataBinder groups = run("SP_UPDATE_PROFILE_GROUPS", "dpName", "Memos",
      "ProfileGroups", "5\ndpRuleGroupName\ndpRuleGroupHeader\ndpRuleGroupFields\ndpIsGroupCanHide\ndpIsGroupDefaultHide\n"
      + "Address\nThe address\ndDocTitle\n0\n0\n");
    assertNull(groups.getLocal("StatusCode"), groups.getLocal("StatusMessage"));
    assertEquals("Address", run("SP_GET_PROFILE_GROUPS", "dpName", "Memos").getResultSet("ProfileGroups")
      .getStringValueByName("dpRuleGroupName"));
    // a search order the profile's evaluation hands to a search (finishProfileEvaluation)
    DataBinder order = run("SP_UPDATE_PROFILE_SEARCH_ORDER", "dpName", "Memos",
      "DpSearchFields", "2\ndField\ndIsAscending\ndDocTitle\n1\n");
    assertNull(order.getLocal("StatusCode"), order.getLocal("StatusMessage"));
    DataBinder doc = new DataBinder();
    doc.putLocal("xIdcProfile", "Memo");
    // With dpAction=Search, evaluation also puts the profile's search order into the
    // SPSearchFields result set.
    doc.putLocal("dpAction", "Search");
    // The test method declares no checked exceptions, so a failure from evalScript is rethrown as
    // an AssertionError.
    try
    {
      Host.evalScript("spLoadDocumentProfile", Arrays.asList("Document"), doc);
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
    assertEquals("dDocTitle", doc.getResultSet("SPSearchFields").getStringValueByName("dField"));
    DataBinder access = run("SP_GET_PROFILE_LIMIT_ACCESS", "dpName", "Memos");
    // Only requires that the profile lists at least one check-in group.
    assertTrue(((DataResultSet) access.getResultSet("SPCheckinGroups")).getNumRows() > 0);
  }

  @Test
  void aGroupWithoutFieldsLeavesTheProfileToEvaluate() throws Exception
  {
    run("SP_CREATE_PROFILE", "dpName", "Memos", "dpTriggerValue", "Memo", "dpDisplayLabel", "Memos");
    // The group's fields value is empty; the document must still select the profile.
    run("SP_UPDATE_PROFILE_GROUPS", "dpName", "Memos",
      "ProfileGroups", "5\ndpRuleGroupName\ndpRuleGroupHeader\ndpRuleGroupFields\ndpIsGroupCanHide\ndpIsGroupDefaultHide\n"
      + "Address\nThe address\n\n0\n0\n");
    DataBinder doc = new DataBinder();
    doc.putLocal("xIdcProfile", "Memo");
    Host.evalScript("spLoadDocumentProfile", Arrays.asList("Document"), doc);
    assertEquals("Memos", doc.getLocal("dpName"));
  }

  @Test
  void userProfilesAreStoredForTheirUserAlone()
  {
    // The trigger value is given with the user prefix already applied.
    DataBinder create = run("SP_CREATE_PROFILE", "dIsUserProfiles", "1", "dUser", "jdoe", "dpName", "Mine",
      "dpTriggerValue", "jdoe:Mine");
    assertNull(create.getLocal("StatusCode"), create.getLocal("StatusMessage"));
    DataResultSet mine = (DataResultSet) run("SP_GET_PROFILES", "dIsUserProfiles", "1", "dUser", "jdoe")
      .getResultSet("SimpleProfiles");
    assertEquals(1, mine.getNumRows());
    // A different user sees none of jdoe's profiles, and the plain document list after it stays
    // empty too.
    assertEquals(0, ((DataResultSet) run("SP_GET_PROFILES", "dIsUserProfiles", "1", "dUser", "asmith")
      .getResultSet("SimpleProfiles")).getNumRows());
    assertEquals(0, profiles().getNumRows());
  }

  @Test
  void aUserProfileIsTriggeredByItsUserAndName()
  {
    run("SP_CREATE_PROFILE", "dIsUserProfiles", "1", "dUser", "jdoe", "dpName", "Mine", "dpTriggerValue", "Mine");
    DataResultSet mine = (DataResultSet) run("SP_GET_PROFILES", "dIsUserProfiles", "1", "dUser", "jdoe")
      .getResultSet("SimpleProfiles");
    mine.first();
    // The trigger value given as plain Mine is stored with its user's prefix as jdoe:Mine.
    assertEquals("jdoe:Mine", mine.getStringValueByName("dpTriggerValue"));
  }

  @Test
  void profilesAreMigrationItemsAndTheUsersCheckinAndSearchProfiles() throws Exception
  {
    run("SP_CREATE_PROFILE", "dpName", "Memos", "dpTriggerValue", "Memo", "dpDisplayLabel", "Memos");
    // the migration utility lists the section's items through services it runs with no user
    run("CMU_ADD_NEW_TASK", "TaskName", "Profiles");
    // Needs no StatusCode, which shows that the listing also succeeds on the services it runs
    // without a user.
    DataBinder section = run("CMU_LIST_TASK_SECTION", "TaskName", "Profiles", "SectionID", "simpleprofiles_document");
    assertNull(section.getLocal("StatusCode"), section.getLocal("StatusMessage"));
    assertEquals("Memo", zendatra.data.ResultSetUtils.findValue(section.getResultSet("SectionItems"), "dpName", "Memos",
      "dpTriggerValue"));
    DataBinder user = run("GET_USERDOCPROFILES");
    DataResultSet checkin = (DataResultSet) user.getResultSet("CheckInProfiles");
    assertTrue(checkin.first());
    assertEquals("Memos", checkin.getStringValueByName("dpName"));
    DataResultSet search = (DataResultSet) user.getResultSet("SearchProfiles");
    assertEquals("Memo", zendatra.data.ResultSetUtils.findValue(search, "dpName", "Memos", "dpTriggerValue"));
    // enabledSearchCount must equal the number of rows in the SearchProfiles set.
    assertEquals(String.valueOf(search.getNumRows()), user.getLocal("enabledSearchCount"));
  }

  @Test
  void profileNamesSetsUsersAndTriggerFieldsAreChecked()
  {
    assertTrue(run("SP_CREATE_PROFILE", "dpName", "My Memos", "dpTriggerValue", "Memo")
      .getLocal("StatusMessage").contains("csSPProfileNameCannotHaveSpaces"));
    assertTrue(run("SP_CREATE_PROFILE", "dpName", "Memos").getLocal("StatusMessage")
      .contains("csSPProfileRequiredFieldNotSpecified"));
    assertTrue(run("SP_GET_PROFILES", "dMetadataSet", "Folders").getLocal("StatusMessage")
      .contains("csSPMetadataSetNotExists"));
    // A guest user is refused with -1.
    assertEquals("-1", run("SP_GET_PROFILES", "dUser", "guest").getLocal("StatusCode"));
    assertTrue(run("SP_UPDATE_PROFILES_CONFIGURATION", "dpTriggerField", "xNoSuchField").getLocal("StatusMessage")
      .contains("csSPTriggerFieldNotExists"));
    // None of the refused calls above left a profile behind.
    assertEquals(0, profiles().getNumRows());
  }
}
