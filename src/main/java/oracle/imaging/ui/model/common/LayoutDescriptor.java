/*
 * A change of the page layout: the banner and the navigation tree shown and locked, each applied
 * only where its use flag is set.
 */
package oracle.imaging.ui.model.common;

/**
 * Each of the four settings is a Boolean where null means leave that part of the layout as it is;
 * the getUse getters report whether a value was set, so a caller applies only those settings.
 */
public class LayoutDescriptor
{
    private Boolean showBanner;
    private Boolean showNavigationTree;
    private Boolean lockBanner;
    private Boolean lockNavigationTree;

    /**
     * Setting a value back to null turns its use flag off again; for example, setShowBanner(false)
     * makes getUseShowBanner true and getShowBanner false.
     */
    public Boolean getUseShowBanner() { return showBanner != null; }
    public Boolean getShowBanner() { return showBanner; }
    public void setShowBanner(Boolean showBanner) { this.showBanner = showBanner; }

    public Boolean getUseShowNavigationTree() { return showNavigationTree != null; }
    public Boolean getShowNavigationTree() { return showNavigationTree; }
    public void setShowNavigationTree(Boolean showNavigationTree) { this.showNavigationTree = showNavigationTree; }

    public Boolean getUseLockBanner() { return lockBanner != null; }
    public Boolean getLockBanner() { return lockBanner; }
    public void setLockBanner(Boolean lockBanner) { this.lockBanner = lockBanner; }

    public Boolean getUseLockNavigationTree() { return lockNavigationTree != null; }
    public Boolean getLockNavigationTree() { return lockNavigationTree; }
    public void setLockNavigationTree(Boolean lockNavigationTree) { this.lockNavigationTree = lockNavigationTree; }
}
