/*
 * A tool that a URL opens (configured as UrlToolImplementer.NAME): whether the user may use it,
 * and the work it does for the request.
 */
package oracle.imaging.ui.model.urltools;

public interface ImagingUrlTool
{
    boolean getIsAccessable(String toolName);

    void ProcessUrlToolRequest(ToolRequestContext context);
}
