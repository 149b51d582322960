package oracle.imaging;

public interface ValidationService
{
}
