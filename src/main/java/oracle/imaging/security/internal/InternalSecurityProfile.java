/*
 * Security kept by the imaging server itself: definition rights on the definitions, document
 * rights on the applications.
 */
package oracle.imaging.security.internal;

import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.DocumentSecurityProvider;
import oracle.imaging.security.SecurityProfile;
import oracle.imaging.security.SystemSecurityProvider;

/**
 * The internal profile: it is always available and is built on the internal definition and
 * document providers.
 */
public class InternalSecurityProfile extends SecurityProfile
{
  /**
   * Each profile instance creates its providers once and returns the same objects on every call.
   */
  private final InternalDefinitionSecurityProvider definitionProvider = new InternalDefinitionSecurityProvider();
  private final InternalDocumentSecurityProvider documentProvider = new InternalDocumentSecurityProvider();

  @Override
  public String getProfileName()
  {
    return "INTERNAL";
  }

  @Override
  public String getDisplayName()
  {
    return "Imaging internal security";
  }

  @Override
  public boolean isAvailable()
  {
    return true;
  }

  @Override
  public DefinitionSecurityProvider getDefinitionSecurityProvider()
  {
    return definitionProvider;
  }

  @Override
  public DocumentSecurityProvider getDocumentSecurityProvider()
  {
    return documentProvider;
  }

  @Override
  public SystemSecurityProvider getSystemSecurityProvider()
  {
    // There is no system security provider, so callers get null and must allow for it.
    return null;
  }
}
