/*
 * An entry of the navigation pane. Selected, it goes to its page: a callback node through the
 * task flow that the page maps to (the shared content page), other nodes straight to the page.
 */
package oracle.imaging.ui.model.navigation;

import javax.faces.event.ActionEvent;

import oracle.imaging.ui.model.ImagingADFBean;

public class ImagingNavigationNode extends ImagingADFBean implements NavigationNode
{
    private String name;
    private String url;
    private String iconUrl;
    private boolean taskflowCallback;

    public ImagingNavigationNode()
    {
    }

    public ImagingNavigationNode(String name, String url, String iconUrl)
    {
        this.name = name;
        this.url = url;
        this.iconUrl = iconUrl;
    }

    /** The node goes to its page through the page's task flow. */
    public void makeTaskflowCallbackNode()
    {
        taskflowCallback = true;
    }

    public boolean getIsTaskflowCallbackNode()
    {
        return taskflowCallback;
    }

    /** The node's action: goes to its page. */
    public String navigate(ActionEvent actionEvent)
    {
        if (taskflowCallback)
        {
            navigateToURL(url, actionEvent);
        }
        else
        {
            navigateToURL(url);
        }
        return "";
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }

    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
}
