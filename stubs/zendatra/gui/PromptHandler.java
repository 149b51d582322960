/* Stand-in of the host server core's desktop toolkit: asked before a window closes; 2 lets it close. */
package zendatra.gui;

public interface PromptHandler
{
  int prompt();
}
