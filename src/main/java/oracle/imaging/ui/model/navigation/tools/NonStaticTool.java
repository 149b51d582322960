/*
 * A tool that is given the branch holding it.
 */
package oracle.imaging.ui.model.navigation.tools;

public interface NonStaticTool
{
    void setParent(ToolParent parent);
}
