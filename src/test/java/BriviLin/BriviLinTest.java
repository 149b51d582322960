/*
 * Exercises the distribution-list component on a host that is started afresh in a temporary
 * directory before every test. The tests cover what the install leaves behind and the check-in
 * filter that fills defaults, adds new values to the list table and refuses bad email records.
 * They also cover the removal service, which drops a list value only when no DocMeta row still
 * holds it. Request binders come from binder, which lays key and value pairs over the server
 * environment.
 */
package BriviLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.resource.ResourceUtils;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

class BriviLinTest
{
  @TempDir
  File dir;

  /**
   * The property is set before Host.start, so the start and the install it runs find it already in
   * place.
   */
  @BeforeEach
  void start() throws Exception
  {
    // the install runs on 7.x servers only
    System.setProperty("host.version", "7.5.1");
    Host.start(dir);
  }

  /**
   * Clears the property after each test so later tests in the same JVM don't inherit the version.
   */
  @AfterEach
  void stop()
  {
    System.clearProperty("host.version");
  }

  /**
   * Takes the arguments in pairs as key, value, key, value into local data, so binder("a", "1")
   * puts one local. An odd count fails on keyValues[i + 1] with an ArrayIndexOutOfBoundsException.
   */
  static DataBinder binder(String... keyValues)
  {
    DataBinder binder = new DataBinder(SharedObjects.getEnvironment());
    for (int i = 0; i < keyValues.length; i += 2)
    {
      binder.putLocal(keyValues[i], keyValues[i + 1]);
    }
    return binder;
  }

  @Test
  void installCreatesTheFieldsOnceAndTheViewFile() throws Exception
  {
    // The install from start() must have defined the field, written the list table's view file
    // under data/brivilin/config and recorded the value 23 in the ComponentUpdate row.
    assertTrue(MetaFieldUtils.hasDocMetaDef("xEmailToLists"));
    assertTrue(new File(dir, "data/brivilin/config/EmailToListsListTableView.hda").isFile());
    assertEquals("23", Host.getWorkspace().createResultSetSQL(
      "SELECT dValue FROM Config WHERE dSection='ComponentUpdate' AND dName='BriviLin'").getStringValue(0));
  }

  @Test
  void checkinFillsDefaultsAndAddsNewListValuesWhichDeleteRemoves() throws Exception
  {
    // This check-in names only a user and a list value. The filter copies the user into
    // xEmailFrom, sets xPublicationDate to a timestamp literal and adds Board to the list table.
    DataBinder b = binder("dUser", "jdoe", "xEmailToLists", "Board");
    Host.fireFilter("postValidateCheckinData", b, null);
    assertEquals("jdoe", b.getLocal("xEmailFrom"));
    assertTrue(b.getLocal("xPublicationDate").startsWith("{ts '"));
    DataResultSet lists = SharedObjects.getTable("EmailToListsListTable");
    assertNotNull(lists.findRow(0, "Board"));
    // a value still used by a document stays; an unused one is removed
    Host.getWorkspace().executeSQL("INSERT INTO DocMeta (dID, xEmailToLists) VALUES (11, 'Board')");
    Host.runService("REMOVE_FROM_DISTRIB_LIST", binder("xEmailToLists", "Board"));
    assertNotNull(SharedObjects.getTable("EmailToListsListTable").findRow(0, "Board"));
    Host.getWorkspace().executeSQL("DELETE FROM DocMeta WHERE dID=11");
    DataBinder r = Host.runService("REMOVE_FROM_DISTRIB_LIST", binder("xEmailToLists", "Board"));
    // With that row deleted, the second removal sets no StatusCode, and StatusMessage becomes the
    // failure text if it does.
    assertNull(r.getLocal("StatusCode"), r.getLocal("StatusMessage"));
    assertNull(SharedObjects.getTable("EmailToListsListTable").findRow(0, "Board"));
  }

  @Test
  void aViewFileWithoutTheTableKeepsTheListAndCheckinsAddingToIt() throws Exception
  {
    // a view file written when no list table was loaded holds no result set
    ResourceUtils.serializeDataBinder(new File(dir, "data/brivilin/config").getPath(),
      "EmailToListsListTableView.hda", new DataBinder(), true, false);
    Host.start(dir);
    assertNotNull(SharedObjects.getTable("EmailToListsListTable"));
    Host.fireFilter("postValidateCheckinData", binder("dUser", "jdoe", "xEmailToLists", "Board"), null);
    assertNotNull(SharedObjects.getTable("EmailToListsListTable").findRow(0, "Board"));
  }

  @Test
  void checkinRefusesEmailRecordsWithoutAddressAndChangedReadOnlyFields() throws Exception
  {
    // An email record whose xEmailTo and xEmailCC are both blank is refused with the
    // csBriviLinNoEmailTo message.
    ServiceException e = assertThrows(ServiceException.class, () -> Host.fireFilter("postValidateCheckinData",
      binder("xIsEmailRecord", "1", "xEmailTo", "", "xEmailCC", ""), null));
    assertTrue(e.getMessage().startsWith("!csBriviLinNoEmailTo"));
    // This is a metadata-only update whose xEmailFrom differs from the one in the DOC_INFO row.
    // The message carries the field name, the old value and the new value, in that order.
    DataBinder update = binder("IsUpdateMetaOnly", "1", "xEmailTo", "a@b", "xEmailFrom", "new@b", "xEmailCC", "");
    DataResultSet old = new DataResultSet(new String[] {"xIsEmailRecord", "xEmailFrom", "xEmailTo", "xEmailCC"});
    old.addRowWithList(java.util.List.of("1", "old@b", "a@b", ""));
    update.addResultSet("DOC_INFO", old);
    e = assertThrows(ServiceException.class, () -> Host.fireFilter("postValidateCheckinData", update, null));
    assertEquals("!csBriviLinFieldIsReadOnly,xEmailFrom,old@b,new@b", e.getMessage());
  }
}
