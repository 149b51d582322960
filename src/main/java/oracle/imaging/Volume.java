/*
 * A storage volume of a repository.
 */
package oracle.imaging;

import java.io.Serializable;

public class Volume implements Serializable
{
  private static final long serialVersionUID = 1L;
}
