package oracle.imaging.ws;

public class BaseWebService
{
}
