/*
 * Stand-in of the upgrade framework: its start. It reads the plan file (PlanStep), makes the
 * component's plug-in with its plan step and runs a phase:
 *   readiness   the readiness checks of the schema
 *   examine     whether the component can be upgraded
 *   upgrade     examine, then the upgrade; then whether the domain's data sources need upgrading
 * Inputs the plan gives (input.TAG) are offered to the plug-in first: validated where it asks for
 * them. Prints each phase's status; exits 0 on SUCCESS or ALREADY_UPGRADED, else 1.
 *   java oracle.ias.update.Executive PLAN.properties readiness|examine|upgrade
 */
package oracle.ias.update;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import oracle.ias.update.exception.UpgradeException;
import oracle.ias.update.plan.PlanStep;
import oracle.ias.update.plugin.UpgradePlugin;
import oracle.ias.update.plugin.UpgradePlugin.PluginStatus;

public class Executive
{
  public static void main(String[] args) throws Exception
  {
    if (args.length != 2)
    {
      System.err.println("Usage: Executive PLAN.properties readiness|examine|upgrade");
      System.exit(2);
    }
    System.exit((run(args[0], args[1]) == PluginStatus.FAILURE) ? 1 : 0);
  }

  /** Runs the phase of the plan's plug-in; returns its status. */
  public static PluginStatus run(String planFile, String phase) throws Exception
  {
    Properties plan = new Properties();
    try (InputStream in = new FileInputStream(planFile))
    {
      plan.load(in);
    }
    PlanStep step = new PlanStep(plan);
    UpgradePlugin plugin = (UpgradePlugin) Class.forName(step.get("plugin")).getConstructor(PlanStep.class)
      .newInstance(step);
    try
    {
      for (String key : plan.stringPropertyNames())
      {
        if (key.startsWith("input.") && plugin.isOptionalInputRequired(key.substring(6)))
        {
          plugin.validate(key.substring(6));
        }
      }
      return run(plugin, phase);
    }
    catch (UpgradeException e)
    {
      System.out.println(e.getMessage());
      return PluginStatus.FAILURE;
    }
    finally
    {
      plugin.close();
    }
  }

  static PluginStatus run(UpgradePlugin plugin, String phase) throws UpgradeException
  {
    String component = plugin.getComponentName();
    PluginStatus status;
    if (phase.equals("readiness"))
    {
      status = plugin.readiness();
    }
    else if (phase.equals("examine") || phase.equals("upgrade"))
    {
      status = plugin.examine();
      System.out.println(component + " examine: " + status);
      if (status != PluginStatus.SUCCESS || phase.equals("examine"))
      {
        return status;
      }
      status = plugin.upgrade();
      if (plugin.isUpgradeRequired())
      {
        for (int i = 0; i < plugin.getPluginInstantiationCount(); i++)
        {
          System.out.println(component + " data source to upgrade: " + plugin.getDataSourceInfo(null, i));
        }
      }
    }
    else
    {
      throw new UpgradeException("Unknown phase " + phase);
    }
    System.out.println(component + " " + phase + ": " + status + " (" + plugin.getProgressPercent() + "%"
      + ((plugin.getProgressText() == null) ? "" : ", " + plugin.getProgressText()) + ")");
    return status;
  }
}
