/*
 * Calls the folders REST implementation's browse method directly on a started host, passing
 * request parameters as a string map and checking the Response status and JSON entity. One test
 * first creates a folder under FLD_ROOT so the listing has a child. The other sends a non-numeric
 * count.
 */
package zendatra.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import javax.ws.rs.core.Response;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;
import zendatra.rest.v1_1.WCCFoldersRestImplementation;
import zendatra.shared.SharedObjects;

class FoldersRestTest
{
  @TempDir
  File dir;

  @Test
  void browseAnswersTheFolderAndItsChildrenAsJson() throws Exception
  {
    Host.start(dir);
    DataBinder b = new DataBinder(SharedObjects.getEnvironment());
    b.putLocal("fParentGUID", "FLD_ROOT");
    b.putLocal("fFolderName", "Projects");
    // Creates Projects under the root so browse has a child folder to list.
    Host.runService("FLD_CREATE_FOLDER", b);
    Map<String, String> params = new HashMap<>();
    params.put("fFolderGUID", "FLD_ROOT");
    Response r = new WCCFoldersRestImplementation().browse(params);
    // The entity is the failure message, so an error body shows when the status is not 200.
    assertEquals(200, r.getStatus(), String.valueOf(r.getEntity()));
    String json = (String) r.getEntity();
    assertTrue(json.contains("\"childFolders\""), json);
    assertTrue(json.contains("Projects"), json);
  }

  @Test
  void aParameterOfTheWrongTypeIsABadRequest() throws Exception
  {
    Host.start(dir);
    Map<String, String> params = new HashMap<>();
    params.put("fFolderGUID", "FLD_ROOT");
    // folderCount is expected to be a number; the text "many" must be refused with 400.
    params.put("folderCount", "many");
    assertEquals(400, new WCCFoldersRestImplementation().browse(params).getStatus());
  }
}
