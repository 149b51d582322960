/*
 * The bean NavigationPaneChangeTracker: whether the navigation pane changed and the page should
 * draw it again.
 */
package oracle.imaging.ui.backing;

public class NavigationPaneChangeTracker
{
    private Boolean isChanged = Boolean.FALSE;

    public Boolean getIsChanged()
    {
        return isChanged;
    }

    public void setIsChanged(Boolean isChanged)
    {
        this.isChanged = isChanged;
    }
}
