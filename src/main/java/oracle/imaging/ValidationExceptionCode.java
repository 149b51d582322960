/*
 * Marks the bundle of validation messages, whose keys are the validation codes (VM-nnnnn).
 */
package oracle.imaging;

public interface ValidationExceptionCode
{
}
