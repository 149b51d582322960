package oracle.imaging.rendering;

public class OutputFormatSpec
{
}
