/* Stand-in of the upgrade framework: the readiness report, one line a message on standard output. */
package oracle.ias.update.plugin;

import java.io.PrintStream;

public class ReadinessMessageWriter
{
  protected final PrintStream m_out;

  public ReadinessMessageWriter(PrintStream out)
  {
    m_out = out;
  }

  public void writeStartMessage(SchemaReadinessQueries.SchemaTests test, String objectName)
  {
    m_out.println("Starting check " + test.name() + ((objectName == null || objectName.isEmpty()) ? "" : " of " + objectName));
  }

  public void writeCompletionMessage(SchemaReadinessQueries.SchemaTests test, String objectName,
    UpgradePlugin.TestResult result)
  {
    m_out.println("Finished check " + test.name() + ((objectName == null || objectName.isEmpty()) ? "" : " of " + objectName)
      + ": " + result);
  }

  public void writeExceptionMessage(String message)
  {
    m_out.println(message);
  }

  public void writeInfoMessage(String message)
  {
    m_out.println(message);
  }

  public void writeCurrentVersionMessage(String schema, String version)
  {
    m_out.println("Schema " + schema + " is already at the current version " + version);
  }

  public void writeSupportedVersionMessage(String schema, String version)
  {
    m_out.println("Schema " + schema + " is at version " + version + ", which can be upgraded");
  }

  public void writeUnsupportedVersionMessage(String schema, String version)
  {
    m_out.println("Schema " + schema + " is at version " + version + ", which cannot be upgraded");
  }
}
