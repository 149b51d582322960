/*
 * A way of keeping security: the providers of definition, document and system security that
 * belong together, and whether this server can use them.
 */
package oracle.imaging.security;

public abstract class SecurityProfile
{
  public abstract String getProfileName();

  public abstract String getDisplayName();

  public abstract boolean isAvailable();

  public abstract DefinitionSecurityProvider getDefinitionSecurityProvider();

  public abstract DocumentSecurityProvider getDocumentSecurityProvider();

  public abstract SystemSecurityProvider getSystemSecurityProvider();

  public void reset()
  {
  }
}
