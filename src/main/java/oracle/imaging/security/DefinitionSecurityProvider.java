/*
 * Keeps who may do what with the definitions, and works out the current user's rights on them.
 */
package oracle.imaging.security;

import java.util.List;

import javax.persistence.EntityManager;

import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.NameId;
import oracle.imaging.common.DefinitionManager;

public interface DefinitionSecurityProvider
{
  /** The definitions of the class on which the current user has the ability. */
  List<NameId> listDefinitions(DefinitionManager.Ability ability, Object abilityFilter, String defClassName,
                               boolean ignoreSecurity) throws ImagingException;

  /** Fills the definition's security entries. */
  void getDefinitionSecurity(Definition definition) throws ImagingException;

  void updateDefinitionSecurity(Definition definition, EntityManager em) throws ImagingException;

  void deleteDefinitionSecurity(Definition definition, EntityManager em) throws ImagingException;

  /** Sets the definition's permissions to the current user's rights on it. */
  void loadDefinitionPermissions(Definition definition, EntityManager em) throws ImagingException;

  boolean isUserGranterForAnyDefinition(DefinitionManager.Ability ability) throws ImagingException;
}
