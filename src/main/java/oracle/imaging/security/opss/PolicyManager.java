package oracle.imaging.security.opss;

public class PolicyManager
{
}
