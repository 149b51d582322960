package jaldetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FsProviderTestMainTest
{
  @TempDir
  File dir;

  @Test
  void checkInOfEachStorageRuleIsFoundWhereItsRulePutsIt() throws Exception
  {
    File home = new File(dir, "host");
    new File(home, "config").mkdirs();
    Files.writeString(new File(home, "config/config.cfg").toPath(), "FileStoreUseProvider=true\n");
    File file = new File(dir, "a.txt");
    Files.writeString(file.toPath(), "hello");
    Files.writeString(new File(dir, "fstest.cfg").toPath(), "IdcService=CHECKIN_UNIVERSAL\ndDocName=t1\n"
      + "primaryFile=a.txt\nprimaryFile\\:path=" + file.getPath() + "\n");
    String out = run(home, "fstest.cfg");
    // the default rule keeps the file in the vault, the database rule in the FileStorage table (whose local copy the
    // check-in's indexing, the link manager's extraction, has made)
    assertTrue(out.contains("validateDescriptor: passed path=" + home.getPath() + "/vault/ADACCT/@default/"), out);
    assertTrue(out.contains("JdbcStorage.validationCheck: args={fileExists=true}"), out);
    assertTrue(out.contains("-----Report on t1database_0"), out);
    assertFalse(out.contains("Error during execute and validate"), out);

    // without a service in the data file it checks in by name, then deletes and checks the files are gone
    Files.writeString(new File(dir, "fsdelete.cfg").toPath(), "dDocName=t2\nprimaryFile=a.txt\nprimaryFile\\:path="
      + file.getPath() + "\n");
    out = run(home, "fsdelete.cfg", "-delete");
    assertTrue(out.contains("Successfully performed action:DELETE_REV"), out);
    assertFalse(new File(home, "vault/ADACCT/@default/3.txt").exists());
    assertFalse(out.contains("Error during execute and validate"), out);
  }

  String run(File home, String... args) throws Exception
  {
    java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(System.getProperty("java.home")
      + "/bin/java", "-Dhost.trace=true", "-Dhost.dir=" + home.getPath(), "-cp", System.getProperty("java.class.path"),
      "jaldetro.test.FsProviderTest", "data"));
    command.addAll(java.util.List.of(args));
    Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
      .redirectOutput(new File(dir, "out.log")).start();
    assertEquals(0, p.waitFor());
    return Files.readString(new File(dir, "out.log").toPath());
  }
}
