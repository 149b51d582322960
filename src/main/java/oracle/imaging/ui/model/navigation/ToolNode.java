/*
 * A tool of the tools branch that decides whether the user sees it.
 */
package oracle.imaging.ui.model.navigation;

public interface ToolNode
{
    Boolean getRenderTool();
}
