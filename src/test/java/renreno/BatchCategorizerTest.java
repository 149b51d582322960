/*
 * Runs the batch categorizer's main program over documents checked in to a fresh server, after
 * setting a rule that fills dDocTitle from the text after a subject line. Each test feeds commands
 * on standard input and captures standard output. It then waits for the categorizing thread to
 * finish before reading the titles back through the server.
 */
package renreno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.host.Host;

/** The batch categorizer's window without a display: the buttons pressed and the dialog answered on standard input. */
class BatchCategorizerTest
{
  @TempDir
  File dir;

  @BeforeEach
  void server() throws Exception
  {
    // Headless mode lets the window code run without a display; host.dir points the program at
    // this server's folder.
    System.setProperty("java.awt.headless", "true");
    System.setProperty("host.dir", dir.getPath());
    File exporter = new File(dir, "lib/contentaccess/exporter");
    exporter.getParentFile().mkdirs();
    // The exporter is a shell script that runs exportengine.XmlExporter on this JVM with the test
    // class path and passes on all arguments, so the tests need a Unix-like shell.
    Files.writeString(exporter.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -cp '"
      + System.getProperty("java.class.path") + "' exportengine.XmlExporter \"$@\"\n");
    exporter.setExecutable(true);
    Host.start(dir);
    // the title is what follows "subject:", in place of the one the document has
    set("SCC_SETRULESET", new String[] {"fieldName", "order", "ruleName", "ruleKey", "count", "flags"},
      "dDocTitle", "1", "TEXT_REMAINDER", "subject:", "1", "0");
    set("SCC_SETFIELDPROPS", SccDataBinder.DS_FIELDPROPERTIES, "dDocTitle", "true", "false", "");
    DataBinder b;
    // MEMO1 has two revisions
    for (int i : new int[] {1, 1, 2})
    {
      File doc = new File(dir, "memo" + i + ".txt");
      Files.writeString(doc.toPath(), "Subject: Budget " + i + "\n\nThe costs fall.\n");
      b = new DataBinder();
      // Every item is checked in as untitled so the change to a computed title is visible.
      for (String[] kv : new String[][] {{"dDocName", "MEMO" + i}, {"dDocTitle", "untitled"}, {"dDocType", "Document"},
        {"dSecurityGroup", "Public"}, {"primaryFile", doc.getName()}, {"primaryFile:path", doc.getPath()}})
      {
        b.putLocal(kv[0], kv[1]);
      }
      Host.runService("CHECKIN_UNIVERSAL", b);
    }
  }

  /** Sets a table of the categorizer's configuration. */
  void set(String function, String[] columns, String... values)
  {
    // One row of values under the given columns, sent as the table named Input, the name
    // SCC_DRSNAME gives, for the Default rule set.
    DataResultSet rows = new DataResultSet(columns);
    rows.addRow(new Vector<>(Arrays.asList(values)));
    DataBinder b = new DataBinder();
    b.putLocal("SCC_ADMIN_FUNCTIONCODE", function);
    b.putLocal("SCC_RULESETNAME", "Default");
    b.putLocal("SCC_DRSNAME", "Input");
    b.addResultSet("Input", rows);
    Host.runService("GET_SET_SCC_BINDER", b);
  }

  /** Runs the program on the input; what it printed, once its categorizing has ended. */
  String categorize(String input) throws Exception
  {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try
    {
      // The bytes use the default charset; the commands are plain ASCII.
      System.setIn(new ByteArrayInputStream(input.getBytes()));
      System.setOut(new PrintStream(printed, true));
      BatchCategorizer.main(new String[0]);
      // Each live SccBatchCategorizeExistingThread is joined for up to 60 seconds, so the output
      // is read only after categorizing has ended.
      for (Thread t : Thread.getAllStackTraces().keySet())
      {
        if (t instanceof SccBatchCategorizeExistingThread)
        {
          t.join(60000);
        }
      }
    }
    finally
    {
      // Restored in finally so that a failure still leaves the real streams for the other tests.
      System.setIn(in);
      System.setOut(out);
    }
    return printed.toString();
  }

  String title(String docName)
  {
    DataBinder b = new DataBinder();
    b.putLocal("dDocName", docName);
    return Host.runService("DOC_INFO_BY_NAME", b).getLocal("dDocTitle");
  }

  @Test
  void theListedDocumentsGetTheirComputedTitles() throws Exception
  {
    // The command categorize, followed by an empty line that ends the input.
    String printed = categorize("categorize\n\n");
    // A listing row holds the name, the title and the revision: MEMO1 is at revision 2 and is
    // still untitled when listed.
    assertTrue(printed.contains("MEMO1\tuntitled\t2"), printed);
    // only the latest revision of each, the server's fragment libraries too (their zip files give no text)
    assertTrue(printed.contains("csSccBatCatLogMessageTotalDocumentsProcessed 8"), printed);
    // Of the 8 items processed, 2 get a new title: MEMO1 and MEMO2.
    assertTrue(printed.contains("csSccBatCatLogMessageUpdated 2"), printed);
    assertEquals("Budget 1", title("MEMO1"));
    assertEquals("Budget 2", title("MEMO2"));
  }

  @Test
  void theBatchLoaderLoadsTheComputedTitlesFromItsFile() throws Exception
  {
    File load = new File(dir, "load.txt");
    // The extra lines turn on the batch loader, give its file path and ask for it to run; the
    // empty line ends the input.
    String printed = categorize("categorize\nsccBatchCatExistingBatchLoader=1\nsccBatchCatExistingBatchLoaderPath=" + load
      + "\nsccBatchCatExistingRunBatchLoader=1\n\n");
    // The loader file holds name=value lines ending in CRLF, including the computed title of
    // MEMO2.
    assertTrue(Files.readString(load.toPath()).contains("dDocTitle=Budget 2\r\n"), printed);
    // The completion message ends with the file path and the three counts 2, 2 and 0.
    assertTrue(printed.contains("csBatchLoaderDone " + load + " 2 2 0"), printed);
    // Running the loader file writes the computed title back to the server.
    assertEquals("Budget 1", title("MEMO1"));
  }
}
