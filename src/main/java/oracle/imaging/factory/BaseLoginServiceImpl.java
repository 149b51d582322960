package oracle.imaging.factory;

public class BaseLoginServiceImpl
{
}
