package elronex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.host.Host;

class NeedToKnowTest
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
  void theReadScriptDecidesAccessToTheSpecialGroupsDocuments() throws Exception
  {
    new File(dir, "config").mkdirs();
    Files.writeString(new File(dir, "config/config.cfg").toPath(), "SpecialAuthGroups=Public\n");
    Host.start(dir);
    run("UPDATE_NTK_SECURITY_CONFIG_INFO", "isReadSecurity", "1",
      "readSecurityScript", "<$if uRoles like '*clerk*'$><$isNTKReadAccess=1$><$endif$>");
    run("ADD_USER", "dName", "alice", "AttributeInfo", "role,clerk,15");
    run("ADD_USER", "dName", "bob", "AttributeInfo", "role,guest,1");
    File file = new File(dir, "a.txt");
    Files.writeString(file.toPath(), "text");
    run("CHECKIN_UNIVERSAL", "dDocName", "DOC1", "dDocTitle", "T", "dDocType", "Document", "dSecurityGroup", "Public",
      "primaryFile", "a.txt", "primaryFile:path", file.getPath());

    DataBinder alice = run("TEST_NTK_SECURITY_CONFIG_INFO", "userName", "alice", "dDocName", "DOC1", "accessLevel", "1");
    assertEquals("1", alice.getLocal("isUseNTKSecurity"));
    assertEquals("1", alice.getLocal("isAccess"));
    DataBinder bob = run("TEST_NTK_SECURITY_CONFIG_INFO", "userName", "bob", "dDocName", "DOC1", "accessLevel", "1");
    assertEquals("0", bob.getLocal("isAccess"));
  }
}
