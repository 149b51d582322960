/*
 * A security level of an annotation, stored as its data (such as STANDARD, RESTRICTED, HIDDEN).
 */
package oracle.imaging.rendering.surfaces.security;

public interface SecurityLevel
{
  String getData();
}
