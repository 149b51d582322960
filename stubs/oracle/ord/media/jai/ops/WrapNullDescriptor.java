/*
 * Stand-in of the media library's "wrapnull" imaging operation descriptor, an operation of the
 * "rendered" mode that the page edits register with the imaging library.
 */
package oracle.ord.media.jai.ops;

import javax.media.jai.RegistryElementDescriptor;

public class WrapNullDescriptor implements RegistryElementDescriptor
{
  public String getName()
  {
    return "wrapnull";
  }

  public String[] getSupportedModes()
  {
    return new String[] {"rendered"};
  }
}
