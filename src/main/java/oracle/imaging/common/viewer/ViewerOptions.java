package oracle.imaging.common.viewer;

public class ViewerOptions
{
}
