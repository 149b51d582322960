/*
 * Definition security kept on the definitions themselves: each definition's security entries
 * grant members view, modify, delete and grant-access rights, and the current user holds a right
 * when its user, one of its groups or one of its roles is granted it. Agents hold every right.
 */
package oracle.imaging.security.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.SecurityMember;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.security.ucm.UcmDocumentSecurityProvider;
import oracle.imaging.session.SessionContext;
import oracle.imaging.session.SessionData;

/**
 * Works out definition rights from each definition's own security entries for the current session,
 * and answers list, permission and granter queries with them. permissionsOf is the core:
 * listDefinitions filters the stored definitions through allows, which maps an ability onto one of
 * those rights or onto a property test; loadDefinitionPermissions stores the result on the
 * definition; and isUserGranterForAnyDefinition scans four definition classes for grant-access.
 * The session is looked up on each call, so nothing is kept between calls.
 */
public class InternalDefinitionSecurityProvider implements oracle.imaging.security.DefinitionSecurityProvider
{
  /** The current user's rights on a definition. */
  static Definition.Permissions permissionsOf(Definition definition)
  {
    SessionData session = SessionContext.getSessionData();
    if (session == null)
    {
      // Without a session every right is false.
      return new Definition.Permissions(false);
    }
    if (session.isAgent())
    {
      // An agent gets every right without the entries being read.
      return new Definition.Permissions(true);
    }
    List<SecurityMember> members = session.getAllMembers();
    // Rights only add up. Each entry whose member is the user, one of its groups or one of its
    // roles ORs its four flags into the result, and no entry can take a right away. Example: a
    // group entry granting view and a role entry granting modify and delete give view, modify and
    // delete, but not grant-access.
    Definition.Permissions result = new Definition.Permissions(false);
    for (Definition.Security entry : definition.getSecurity())
    {
      if (members.contains(entry.getSecurityMember()))
      {
        Definition.Permissions p = entry.getPermissions();
        result.setView(result.getView() || p.getView());
        result.setModify(result.getModify() || p.getModify());
        result.setDelete(result.getDelete() || p.getDelete());
        result.setGrantAccess(result.getGrantAccess() || p.getGrantAccess());
      }
    }
    return result;
  }

  private static boolean allows(DefinitionManager.Ability ability, Definition definition, Object filter) throws ImagingException
  {
    // Rights are worked out first, even for abilities that don't use them, such as SYSTEM_VIEW,
    // ONLINE and the document and filter cases.
    Definition.Permissions p = permissionsOf(definition);
    switch (ability)
    {
      case SYSTEM_VIEW:
        // Any definition can be listed for system viewing, whatever its entries say.
        return true;
      case MODIFY:
      case MANAGE:
        return p.getModify();
      case DELETE:
        return p.getDelete();
      case GRANTACCESS:
        return p.getGrantAccess();
      case ONLINE:
        // ONLINE needs no right at all, only an input whose properties mark it online.
        return definition instanceof Input && ((Input) definition).getProperties() != null && ((Input) definition).getProperties().isOnline();
      case REPOSITORY:
      case WORKFLOW:
        // Connections need view right and a connection type named after the ability; definitions
        // of any other class never pass.
        return p.getView() && definition instanceof Connection && ((Connection) definition).getProperties() != null
          && ((Connection) definition).getProperties().getType().name().equals(
            ability == DefinitionManager.Ability.REPOSITORY ? "REPOSITORY" : "WORKFLOW");
      case VIEWDOCUMENT:
        // The document abilities ask the UCM document provider about the application's documents,
        // so the definition must be an Application; its definition rights are not used.
        return UcmDocumentSecurityProvider.getInstance().getDocumentPermissions((Application) definition).getView();
      case CREATEDOCUMENT:
        return UcmDocumentSecurityProvider.getInstance().getDocumentPermissions((Application) definition).getWrite();
      case GRANTDOCUMENT:
        return UcmDocumentSecurityProvider.getInstance().getDocumentPermissions((Application) definition).getGrantAccess();
      case APP_BY_REPOSITORY:
        // The filter abilities need abilityFilter to be a Number holding the repository id (or,
        // below, the workflow connection id), and the definition to be an Application; a missing
        // repository or connection leaves it out.
        return ((Application) definition).getProperties() != null && ((Application) definition).getProperties().getRepository() != null
          && ((Application) definition).getProperties().getRepository().getId() == ((Number) filter).longValue();
      case APP_BY_BPEL_CONNECTION:
        return ((Application) definition).getWorkflowConfig() != null
          && ((Application) definition).getWorkflowConfig().getConnection() != null
          && ((Application) definition).getWorkflowConfig().getConnection().getId() == ((Number) filter).longValue();
      default:
        // Every other ability, viewing included, comes down to view right.
        return p.getView();
    }
  }

  @Override
  public List<NameId> listDefinitions(DefinitionManager.Ability ability, Object abilityFilter, String defClassName,
                                      boolean ignoreSecurity) throws ImagingException
  {
    List<NameId> ids = new ArrayList<NameId>();
    for (Definition definition : DefinitionManager.getStoredDefinitions(defClassName))
    {
      // The filter abilities select by property, not by right, so ignoreSecurity skips the rights
      // check for other abilities but never skips these tests.
      boolean filtered = ability == DefinitionManager.Ability.APP_BY_REPOSITORY || ability == DefinitionManager.Ability.APP_BY_BPEL_CONNECTION
        || ability == DefinitionManager.Ability.ONLINE;
      if ((ignoreSecurity && !filtered) || allows(ability, definition, abilityFilter))
      {
        ids.add(definition.toNameId());
      }
    }
    // Results are sorted by name, whatever order the store gives.
    Collections.sort(ids, NameId.NAME_COMPARATOR);
    return ids;
  }

  /** The name ids of the stored definitions of the class among the ids given. */
  public List<NameId> getDefinitionNameIds(String defClassName, List<NameId> ids)
  {
    List<NameId> found = new ArrayList<NameId>();
    for (Definition definition : DefinitionManager.getStoredDefinitions(defClassName))
    {
      // Each stored definition is added at most once, even if ids repeats its id. Ids with no
      // stored definition are dropped, and the output follows the store's order, not the order of
      // ids.
      for (NameId id : ids)
      {
        if (id.getId() == definition.getId())
        {
          found.add(definition.toNameId());
          break;
        }
      }
    }
    return found;
  }

  /**
   * These three leave the definition and the store untouched; rights are read straight from the
   * definition's entries whenever they are needed.
   */
  @Override
  public void getDefinitionSecurity(Definition definition)
  {
  }

  @Override
  public void updateDefinitionSecurity(Definition definition, EntityManager em)
  {
  }

  @Override
  public void deleteDefinitionSecurity(Definition definition, EntityManager em)
  {
  }

  @Override
  public void loadDefinitionPermissions(Definition definition, EntityManager em)
  {
    // The permissions stored here are a snapshot of the session's rights at the time of loading.
    definition.setPermissions(permissionsOf(definition));
  }

  @Override
  public boolean isUserGranterForAnyDefinition(DefinitionManager.Ability ability) throws ImagingException
  {
    // Stops at the first definition, in any of these four classes, on which the session holds
    // grant-access; an agent passes as soon as one such definition exists.
    for (String className : new String[] {Application.class.getSimpleName(), Connection.class.getSimpleName(),
      Input.class.getSimpleName(), oracle.imaging.search.data.PersistedSearch.class.getSimpleName()})
    {
      for (Definition definition : DefinitionManager.getStoredDefinitions(className))
      {
        if (permissionsOf(definition).getGrantAccess())
        {
          return true;
        }
      }
    }
    return false;
  }
}
