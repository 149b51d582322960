/*
 * Constants of the framework's configuration: which identities an identity picker lists.
 */
package oracle.imaging.axf;

public class AxfConstants
{
  public enum IdentityFilterType { USER, GROUP }
}
