/*
 * A document that gives its annotations' security levels: the default one, the one of stored
 * data, and those offered to a user.
 */
package oracle.imaging.rendering.surfaces.security;

public interface SecurityProvider
{
  SecurityLevel getDefaultSecurityLevel();

  SecurityLevel getSecurityLevelInstance(String securityData);

  SecurityLevel[] getSecurityLevels(Object securityConsumer);
}
