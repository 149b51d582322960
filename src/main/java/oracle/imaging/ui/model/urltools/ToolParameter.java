/*
 * One parameter a tool's address or ticket carries: its key and value.
 */
package oracle.imaging.ui.model.urltools;

public class ToolParameter
{
    private final String key;
    private final String value;

    public ToolParameter(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
