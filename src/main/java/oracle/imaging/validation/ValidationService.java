/*
 * The validation checks of definitions and their parts, as a service.
 */
package oracle.imaging.validation;

public interface ValidationService
{
}
