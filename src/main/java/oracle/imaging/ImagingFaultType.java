/*
 * The kind of fault an ImagingException reports; it decides how the fault is logged.
 */
package oracle.imaging;

public enum ImagingFaultType
{
  SYSTEM, DATABASE, SECURITY, VALIDATION, REQUEST
}
