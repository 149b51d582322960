package evvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;
import zendatra.shared.SharedObjects;

class StorageTypesTest
{
  @TempDir
  File dir;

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
  void storageTypesAreOrderedAndListedAtSchemaCreation() throws Exception
  {
    Host.start(dir);
    // the install's schema step loaded the transfer methods
    assertNotNull(SharedObjects.getTable("TransferMethodList").findRow(0, "wwEmail"));
    run("CREATE_STORAGE_TYPE", "dStorageTypeID", "Room", "dStorageTypeName", "Room", "dStorageTypeDesc", "Rooms",
      "dDefIsContAllowed", "0", "dDefContAllowed", "");
    assertEquals("1", run("CREATE_STORAGE_TYPE", "dStorageTypeID", "Shelf", "dStorageTypeName", "Shelf",
      "dStorageTypeDesc", "Shelves", "dDefIsContAllowed", "1", "dDefContAllowed", "20").getLocal("dOrder"));
    DataResultSet list = (DataResultSet) Host.fireFilter("createSchemaObjects", new DataBinder(), null)
      .getResultSet("StorageTypeList");
    assertEquals(2, list.getNumRows());
    assertEquals("Room", list.getStringValueByName("dValue"));
    assertNotNull(list.findRow(0, "Shelf"));
    assertEquals("20", list.getStringValueByName("dDefContAllowed"));
  }

  @Test
  void aTypeThatAnotherHoldsIsLinked() throws Exception
  {
    Host.start(dir);
    run("UPDATE_OBJECT_TYPE_RELATIONSHIPS", "dObjectTypeID", "Box", "SelectListValues", "Folder");
    assertEquals("csPCMObjectTypeLinked",
      run("CHECK_OBJECT_TYPE_RELATIONSHIP_EXISTS", "dObjectTypeID", "Folder").getLocal("StatusMessage"));
    assertEquals(null, run("CHECK_OBJECT_TYPE_RELATIONSHIP_EXISTS", "dObjectTypeID", "Box").getLocal("StatusCode"));
  }
}
