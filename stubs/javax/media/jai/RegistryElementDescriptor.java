/*
 * Stand-in of the imaging library's (Java Advanced Imaging) descriptor of a registered operation.
 */
package javax.media.jai;

public interface RegistryElementDescriptor
{
  String getName();

  String[] getSupportedModes();
}
