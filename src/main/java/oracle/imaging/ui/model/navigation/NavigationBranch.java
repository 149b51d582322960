/*
 * A branch of the navigation pane (applications, inputs, searches, connections, tools, security):
 * its entries, the toolbar entries that create new items, and whether it is shown.
 */
package oracle.imaging.ui.model.navigation;

import java.util.List;

public interface NavigationBranch
{
    String getName();

    String getUrl();

    String getIconUrl();

    List<NavigationNode> getChildNodes();

    void setChildNodes(List<NavigationNode> newNodeSet);

    void addChild(NavigationNode newNode);

    List<NavigationNode> getToolbarNodes();

    boolean getRendered();

    /** Drops the entries so they are read again. */
    void InvalidateCache();

    boolean getIsAdministrationBranch();
}
