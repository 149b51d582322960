/*
 * The data type of a field.
 */
package oracle.imaging;

public enum FieldType
{
  TEXT, NUMBER, DECIMAL, DATE, DATETIME
}
