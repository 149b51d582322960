package oracle.imaging.validation;

public class FieldValuesValidator
{
}
