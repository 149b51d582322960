package oracle.imaging.validation;

public class InputValidator
{
}
