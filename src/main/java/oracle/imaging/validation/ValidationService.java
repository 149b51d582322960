package oracle.imaging.validation;

public interface ValidationService
{
}
