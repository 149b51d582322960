/*
 * The version of the imaging product: the implementation version its package declares, or "dev"
 * for a build that declares none.
 */
package oracle.imaging.common;

public class ProductDetails
{
  private static final ProductDetails instance = new ProductDetails();

  public static ProductDetails getInstance()
  {
    return instance;
  }

  public String getIpmVersion()
  {
    return getFullIpmVersion();
  }

  public String getFullIpmVersion()
  {
    String version = ProductDetails.class.getPackage().getImplementationVersion();
    return version == null ? "dev" : version;
  }

  /** The version the product's jar names; dev where none is named. */
  public String getIpmImplementationVersion()
  {
    return getFullIpmVersion();
  }

  /** The build of this version: the jar's implementation title, else dev. */
  public String getIpmVersionDetail()
  {
    String title = ProductDetails.class.getPackage().getImplementationTitle();
    return title == null ? "dev" : title;
  }
}
