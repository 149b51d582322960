/*
 * A branch that says whether it starts expanded and is told when it is expanded or collapsed.
 */
package oracle.imaging.ui.model.navigation;

public interface NavigationBranchExpandSpecifier
{
    boolean getInitialExpandedState();

    void expandedStateChange(boolean expanded);
}
