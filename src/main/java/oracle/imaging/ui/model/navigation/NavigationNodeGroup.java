/*
 * An entry of a branch that groups other entries; a branch all of whose entries are groups is
 * shown as groups.
 */
package oracle.imaging.ui.model.navigation;

import java.util.List;

public interface NavigationNodeGroup extends NavigationNode
{
    List<NavigationNode> getChildNodes();
}
