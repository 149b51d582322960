package oracle.imaging.common;

public class IpmEntityManager
{
}
