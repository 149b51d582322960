package oracle.imaging.factory;

public class UserSession
{
}
