/*
 * One entry of the navigation pane: its label, the page it goes to and its icon.
 */
package oracle.imaging.ui.model.navigation;

public interface NavigationNode
{
    String getName();

    String getUrl();

    String getIconUrl();
}
