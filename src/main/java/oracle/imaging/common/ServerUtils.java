package oracle.imaging.common;

public class ServerUtils
{
}
