/* Stand-in of the host server core: prompts the user during install. */
package zendatra.apputilities.installer;

public interface PromptUser
{
}
