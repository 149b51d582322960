/*
 * Stand-in of the imaging library's (Java Advanced Imaging) entry point, which no registry serves:
 * the default instance and its operation registry. The page work itself is done with
 * java.awt.image and ImageIO.
 */
package javax.media.jai;

public final class JAI
{
  private static final JAI defaultInstance = new JAI();

  private final OperationRegistry operationRegistry = new OperationRegistry();

  public static JAI getDefaultInstance()
  {
    return defaultInstance;
  }

  public OperationRegistry getOperationRegistry()
  {
    return operationRegistry;
  }
}
