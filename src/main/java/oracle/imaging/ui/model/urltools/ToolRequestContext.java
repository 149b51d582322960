/*
 * What a URL tool is given for its request: the tool's name, the request's parameters and the
 * layout the request asks for.
 */
package oracle.imaging.ui.model.urltools;

public class ToolRequestContext
{
    private final String toolName;
    private final ToolParameters parameters;
    private final FrameworkControllerImpl frameworkController;

    public ToolRequestContext(String toolName, ToolParameters parameters, FrameworkControllerImpl frameworkController)
    {
        this.toolName = toolName;
        this.parameters = parameters;
        this.frameworkController = frameworkController;
    }

    public String getToolName() { return toolName; }

    public ToolParameters getParameters() { return parameters; }

    public FrameworkControllerImpl getFrameworkController() { return frameworkController; }
}
