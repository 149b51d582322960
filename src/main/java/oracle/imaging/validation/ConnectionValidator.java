package oracle.imaging.validation;

public class ConnectionValidator
{
}
