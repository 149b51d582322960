package oracle.imaging.security.opss;

public class CSFManager
{
}
