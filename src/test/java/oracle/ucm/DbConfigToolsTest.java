/*
 * Exercises the database configuration import and export tools against the host's own H2 file
 * database. Before each test a host starts in a fresh directory, an admin database account is
 * added and the host's workspace is closed; every tool run then gets the JDBC URL and that account
 * ahead of its own options. An imported file is exported back through the ID the import prints,
 * and an export of an ID never imported must fail.
 */
package oracle.ucm;

import static oracle.ucm.ClientToolsTest.runMain;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import oracle.ucm.dbconfig.ExportTool;
import oracle.ucm.dbconfig.ImportTool;
import zendatra.host.Host;

/** The database configuration tools on the server's database, the server stopped. */
public class DbConfigToolsTest
{
  @TempDir
  File dir;

  String[] db;

  @BeforeEach
  void createDatabase() throws Exception
  {
    // Starting the host creates the database under host/database/idc, which the URL below opens;
    // closing the workspace afterwards leaves the tools to open it themselves, as with a stopped
    // server.
    Host.start(new File(dir, "host"));
    Host.getWorkspace().executeSQL("CREATE USER IF NOT EXISTS dbtool PASSWORD 'secret' ADMIN");
    Host.getWorkspace().close();
    db = new String[] {"--url=jdbc:h2:file:" + dir + "/host/database/idc;CASE_INSENSITIVE_IDENTIFIERS=TRUE;MODE=Oracle",
      "--username=dbtool", "--password=secret"};
  }

  /**
   * Puts the connection options before the tool's own: three connection options and two tool
   * options give five arguments.
   */
  String[] run(Class<?> tool, String... args) throws Exception
  {
    String[] all = new String[db.length + args.length];
    System.arraycopy(db, 0, all, 0, db.length);
    System.arraycopy(args, 0, all, db.length, args.length);
    return runMain(tool, all);
  }

  @Test
  void importedFileExportsUnderItsDerivedId() throws Exception
  {
    File cfg = new File(dir, "domain/ucm/cs/config/config.cfg");
    cfg.getParentFile().mkdirs();
    Files.write(cfg.toPath(), "MailServer=mail.example.com\n".getBytes());
    // The ID comes from the file's place under ucm/cs, so config/config.cfg is printed as the
    // shared path checked below.
    String[] run = run(ImportTool.class, "--file=" + cfg);
    assertEquals("0", run[0], run[1]);
    assertTrue(run[1].contains("idccs://-shared-/config/config.cfg"), run[1]);
    File out = new File(dir, "exported.cfg");
    run = run(ExportTool.class, "--dRTFileID=idccs://-shared-/config/config.cfg", "--outputFile=" + out);
    assertEquals("0", run[0], run[1]);
    // The export must give back the imported bytes exactly, the trailing newline included.
    assertEquals("MailServer=mail.example.com\n", new String(Files.readAllBytes(out.toPath())));
  }

  @Test
  void exportOfAnUnknownIdFails() throws Exception
  {
    String[] run = run(ExportTool.class, "--dRTFileID=idccs://-shared-/none.cfg", "--outputFile=" + dir + "/x");
    assertEquals("1", run[0], run[1]);
    assertTrue(run[1].contains("DBCONFIG_EXPORT_FILE_MISSING_ERROR"), run[1]);
  }
}
