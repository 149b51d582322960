/*
 * How a URL tool's request lays out the UI: the banner and the navigation tree forced hidden or
 * locked, as the request's parameters say.
 */
package oracle.imaging.ui.model.urltools;

public class FrameworkControllerImpl
{
    private boolean forceLockBanner;
    private boolean forceLockNavigationTree;
    private boolean forceHideBanner;
    private boolean forceHideNavigationTree;

    public boolean getForceLockBanner() { return forceLockBanner; }
    public void setForceLockBanner(boolean forceLockBanner) { this.forceLockBanner = forceLockBanner; }

    public boolean getForceLockNavigationTree() { return forceLockNavigationTree; }
    public void setForceLockNavigationTree(boolean forceLockNavigationTree) { this.forceLockNavigationTree = forceLockNavigationTree; }

    public boolean getForceHideBanner() { return forceHideBanner; }
    public void setForceHideBanner(boolean forceHideBanner) { this.forceHideBanner = forceHideBanner; }

    public boolean getForceHideNavigationTree() { return forceHideNavigationTree; }
    public void setForceHideNavigationTree(boolean forceHideNavigationTree) { this.forceHideNavigationTree = forceHideNavigationTree; }
}
