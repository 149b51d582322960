/*
 * The branch that holds the tools; a tool asks it to build its list of tools again.
 */
package oracle.imaging.ui.model.navigation.tools;

public interface ToolParent
{
    void rebuildToolCache();
}
