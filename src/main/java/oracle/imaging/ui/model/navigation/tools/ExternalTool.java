/*
 * A tool of the tools branch that opens a page outside the application: it goes straight to its
 * address, not through a task flow.
 */
package oracle.imaging.ui.model.navigation.tools;

import oracle.imaging.ui.model.navigation.ImagingNavigationNode;

public class ExternalTool extends ImagingNavigationNode
{
    public ExternalTool()
    {
    }

    public ExternalTool(String name, String url, String iconUrl)
    {
        super(name, url, iconUrl);
    }
}
