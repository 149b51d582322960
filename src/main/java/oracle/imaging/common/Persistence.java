package oracle.imaging.common;

public class Persistence
{
}
