/*
 * Stand-in of the host server core: the table of the administration applications the server
 * offers (name, class, title, two options, whether it is the user's own); a component adds its
 * own row by replacing the table.
 */
package zendatra.apps.shared;

public class Applications
{
  public static String[][] APP_INFO = {
    {"WebLayout", "", "apWebLayoutTitle", "", "", "0"},
    {"UserAdmin", "", "apUserAdminTitle", "", "", "0"},
    {"RepoMan", "", "apRepoManTitle", "", "", "0"},
    {"Archiver", "", "apArchiverTitle", "", "", "0"},
    {"Workflow", "", "apWorkflowTitle", "", "", "0"},
    {"ConfigMan", "", "apConfigManTitle", "", "", "0"}};
}
