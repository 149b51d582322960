/*
 * Command-line entry point that passes all arguments to ComponentToolLauncher and ends the JVM
 * with the launcher's return code.
 */
package unnamed;

import zendatra.apputilities.componentwizard.ComponentToolLauncher;

public class ComponentTool {
	/**
	* Runs the ComponentTool launcher and exits with its return code
	*
	* @param argv Array of command line arguments
	*/
	public static void main(String argv[])
	{
		ComponentToolLauncher launcher = new ComponentToolLauncher();
		int rc = launcher.launch(argv);
		System.exit(rc);
	}

	public static Object idcVersionInfo( Object arg )
	{
		// Returns release metadata as a comma-separated key=value string.
		String revision = "$Rev: 73293 $";
		String releaseInfo = "dev";
		return "releaseInfo=" + releaseInfo +
			",releaseRevision=" + revision;
	}
}
