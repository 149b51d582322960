/*
 * Stores, finds, changes and deletes the definitions of one class (connections, applications,
 * searches, inputs), and works out the current user's rights on them through the security
 * provider. A definition is found by its id, or by its name when the id is 0. Callers get copies:
 * a change counts once it is stored. The definitions are records of the imaging database
 * (IpmEntityManager), an area for each class.
 */
package oracle.imaging.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.PersistenceException;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.Definition;
import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.NameId;
import oracle.imaging.ValidationException;
import oracle.imaging.repository.ApplicationContext;
import oracle.imaging.security.DefinitionSecurityProvider;
import oracle.imaging.security.IpmSecurityManager;
import oracle.imaging.session.SessionContext;
import oracle.imaging.validation.Validator;

public class DefinitionManager<T extends Definition>
{
  /** What the current user may do with a definition, or which definitions a listing picks. */
  public static enum Ability
  {
    VIEW(Definition.class, "view", null), MODIFY(Definition.class, "modify", null), DELETE(Definition.class, "delete", null),
    GRANTACCESS(Definition.class, "grantAccess", null), MANAGE(Definition.class, "manage", null),
    SYSTEM_VIEW(Definition.class, "view", null), ONLINE(Input.class, "view", "online"),
    REPOSITORY(Connection.class, "view", "REPOSITORY"), WORKFLOW(Connection.class, "view", "WORKFLOW"),
    VIEWDOCUMENT(Application.DocumentSecurity.class, "view", null),
    CREATEDOCUMENT(Application.DocumentSecurity.class, "write", null),
    GRANTDOCUMENT(Application.DocumentSecurity.class, "grantAccess", null),
    APP_BY_REPOSITORY(Application.class, "view", "repository"),
    APP_BY_BPEL_CONNECTION(Application.class, "view", "workflowConnection");

    private final Class<?> abilityClass;
    private final String abilityProperty;
    private final String propertyValue;

    Ability(Class<?> abilityClass, String abilityProperty, String propertyValue)
    {
      this.abilityClass = abilityClass;
      this.abilityProperty = abilityProperty;
      this.propertyValue = propertyValue;
    }

    /** The kind of object whose rights the ability asks for: definitions or an application's documents. */
    public Class<?> getAbilityClass()
    {
      return abilityClass;
    }

    /** The right the ability asks for. */
    public String getAbilityProperty()
    {
      return abilityProperty;
    }

    /** For abilities that also pick definitions by a property, that property; else null. */
    public String getPropertyValue()
    {
      return propertyValue;
    }
  }

  private static final String AREA = "definition.";

  private final Class<T> definitionClass;
  private Ability viewAbility;

  public DefinitionManager(Class<T> definitionClass)
  {
    this(definitionClass, Ability.VIEW);
  }

  public DefinitionManager(Class<T> definitionClass, Ability viewAbility)
  {
    this.definitionClass = definitionClass;
    this.viewAbility = viewAbility;
  }

  /** Forgets every definition. */
  public static synchronized void clear()
  {
    IpmEntityManager.clear(AREA);
  }

  /** The stored definitions of a class, by its simple name. */
  public static synchronized List<Definition> getStoredDefinitions(String className)
  {
    return new ArrayList<Definition>(stored(className).values());
  }

  /** The stored definitions of a class by their ids, read from the database. */
  private static Map<Long, Definition> stored(String className)
  {
    Map<Long, Definition> defs = new LinkedHashMap<Long, Definition>();
    for (Map.Entry<String, Object> record : IpmEntityManager.load(AREA + className).entrySet())
    {
      defs.put(Long.valueOf(record.getKey()), (Definition) record.getValue());
    }
    return defs;
  }

  /** Writes a definition of a class under its id; null deletes it. */
  private static void put(String className, long id, Definition definition)
  {
    IpmEntityManager.save(AREA + className, String.format("%019d", id), definition);
  }

  /** A new definition id, past every id given so far; an id kept (above 0) only raises that mark. */
  private static long nextId(long kept)
  {
    Long last = (Long) IpmEntityManager.load("sequence").get("definition");
    long id = kept > 0 ? kept : last == null ? 1 : last + 1;
    IpmEntityManager.save("sequence", "definition", Math.max(id, last == null ? 0 : last));
    return id;
  }

  public Ability getViewAbility()
  {
    return viewAbility;
  }

  public void setViewAbility(Ability viewAbility)
  {
    this.viewAbility = viewAbility;
  }

  /** A name id must name an id or a non-blank name. */
  public static void validateNameId(NameId nameId) throws ImagingException
  {
    if (nameId == null || (nameId.getId() <= 0 && StringHelper.isNullOrEmpty(nameId.getName())))
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00025", new String[0]);
    }
  }

  public static void validateNameIds(List<NameId> nameIds) throws ImagingException
  {
    if (nameIds == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00025", new String[0]);
    }
    for (NameId nameId : nameIds)
    {
      validateNameId(nameId);
    }
  }

  /**
   * A unit of work over the stored definitions: merge stores a definition's changes at once (the
   * transaction's begin and commit mark its bounds); other entity manager calls are not served.
   */
  public EntityManager openEntityManager()
  {
    final boolean[] active = new boolean[1];
    final EntityTransaction transaction = (EntityTransaction) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {EntityTransaction.class}, new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
          if (method.getName().equals("begin") || method.getName().equals("commit") || method.getName().equals("rollback"))
          {
            active[0] = method.getName().equals("begin");
            return null;
          }
          if (method.getName().equals("isActive"))
          {
            return active[0];
          }
          throw new UnsupportedOperationException(method.getName());
        }
      });
    return (EntityManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {EntityManager.class},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
          String name = method.getName();
          if (name.equals("getTransaction"))
          {
            return transaction;
          }
          if (name.equals("merge") && args[0] instanceof Definition)
          {
            Definition definition = (Definition) args[0];
            synchronized (DefinitionManager.class)
            {
              Map<Long, Definition> defs = stored(definition.getClass().getSimpleName());
              if (!defs.containsKey(definition.getId()))
              {
                throw new PersistenceException("No " + definition);
              }
              put(definition.getClass().getSimpleName(), definition.getId(),
                withStoredSecurity(copy(definition), defs.get(definition.getId())));
            }
            return definition;
          }
          if (name.equals("close") || name.equals("isOpen"))
          {
            return name.equals("isOpen") ? Boolean.TRUE : null;
          }
          throw new UnsupportedOperationException(name);
        }
      });
  }

  public void closeEntityManager(EntityManager em)
  {
  }

  private static DefinitionSecurityProvider provider()
  {
    return IpmSecurityManager.getDefinitionSecurityProvider();
  }

  @SuppressWarnings("unchecked")
  private static <D extends Definition> D copy(D definition)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(definition);
      out.close();
      return (D) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private Map<Long, Definition> definitions()
  {
    return stored(definitionClass.getSimpleName());
  }

  private T lookup(NameId nameId)
  {
    synchronized (DefinitionManager.class)
    {
      for (Definition d : definitions().values())
      {
        if (nameId.getId() > 0 ? d.getId() == nameId.getId() : d.getName() != null && d.getName().equalsIgnoreCase(nameId.getName()))
        {
          return definitionClass.cast(d);
        }
      }
      return null;
    }
  }

  /** The definition with the current user's permissions on it, or null when there is none. */
  public T findDefinition(EntityManager em, NameId nameId, boolean loadSecurity) throws ImagingException
  {
    T definition = lookup(nameId);
    if (definition != null)
    {
      provider().loadDefinitionPermissions(definition, em);
      if (loadSecurity)
      {
        provider().getDefinitionSecurity(definition);
      }
    }
    return definition;
  }

  public T findDefinition(NameId nameId) throws ImagingException
  {
    return findDefinition(null, nameId, false);
  }

  /**
   * The definition the current user may see, or null when there is none (its callers answer a
   * missing one); one the user may not see fails. Without loadSecurity its security entries are
   * left out.
   */
  public T retrieveDefinition(EntityManager em, NameId nameId, boolean loadSecurity, boolean loadHistory) throws ImagingException
  {
    validateNameId(nameId);
    T definition = findDefinition(em, nameId, loadSecurity);
    if (definition == null)
    {
      return null;
    }
    if (viewAbility != Ability.SYSTEM_VIEW && !definition.getPermissions().getView())
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
        new String[] {definitionClass.getSimpleName(), String.valueOf(nameId)});
    }
    if (!loadSecurity)
    {
      definition.setSecurity(new ArrayList<Definition.Security>());
    }
    return definition;
  }

  public T retrieveDefinition(NameId nameId, boolean loadSecurity) throws ImagingException
  {
    return retrieveDefinition(null, nameId, loadSecurity, false);
  }

  /** The definition the current user may see; a missing one fails as one the user may not see. */
  public T retrieveExistingDefinition(EntityManager em, NameId nameId, boolean loadSecurity) throws ImagingException
  {
    T definition = retrieveDefinition(em, nameId, loadSecurity, false);
    if (definition == null)
    {
      throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
        new String[] {definitionClass.getSimpleName(), String.valueOf(nameId)});
    }
    return definition;
  }

  /** The definitions on which the current user has the ability. */
  public List<NameId> listDefinitions(Ability ability) throws ImagingException
  {
    return provider().listDefinitions(ability, null, definitionClass.getSimpleName(), false);
  }

  /** The definitions with the ability that the filter picks, such as the applications of a repository. */
  public List<NameId> listDefinitions(Ability ability, Object abilityFilter) throws ImagingException
  {
    return provider().listDefinitions(ability, abilityFilter, definitionClass.getSimpleName(), false);
  }

  public boolean isUserGranterForAnyDefinition() throws ImagingException
  {
    return provider().isUserGranterForAnyDefinition(Ability.GRANTACCESS);
  }

  /** No other definition of the class may have the name of the new or changed one. */
  public void performUniqueNameValidation(T definition, T existing) throws ImagingException
  {
    T named = lookup(new NameId(definition.getName()));
    if (named != null && (existing == null || named.getId() != existing.getId()))
    {
      throw new ValidationException(Validator.newValidationError("VM-07004", SessionContext.getUserLocale(), definition.getName()));
    }
  }

  /** Stores a new definition under a new id; with ignoreSecurity its security entries are not handed to the provider. */
  public NameId storeDefinitionIgnoreSecurity(T definition, EntityManager em, boolean ignoreSecurity) throws ImagingException
  {
    return store(definition, em, false, ignoreSecurity);
  }

  public NameId storeDefinition(T definition, EntityManager em) throws ImagingException
  {
    return store(definition, em, false, false);
  }

  /** As storeDefinition; with preserveDefId a definition that has an id keeps it. */
  public NameId storeDefinition(T definition, EntityManager em, boolean preserveDefId) throws ImagingException
  {
    return store(definition, em, preserveDefId, false);
  }

  private NameId store(T definition, EntityManager em, boolean preserveDefId, boolean ignoreSecurity) throws ImagingException
  {
    synchronized (DefinitionManager.class)
    {
      long id = nextId(preserveDefId ? definition.getId() : 0);
      definition.setId(id);
      put(definitionClass.getSimpleName(), id, definition);
    }
    if (!ignoreSecurity)
    {
      provider().updateDefinitionSecurity(definition, em);
    }
    return definition.toNameId();
  }

  /** Replaces the stored definition with the same id; without security entries it keeps the stored ones. */
  public void modifyDefinition(T definition, EntityManager em) throws ImagingException
  {
    T merged;
    synchronized (DefinitionManager.class)
    {
      if (!definitions().containsKey(definition.getId()))
      {
        throw new ImagingException(SessionContext.getUserLocale(), "TCM-00026",
          new String[] {definitionClass.getSimpleName(), String.valueOf(definition.toNameId())});
      }
      merged = copy(definition);
      put(definitionClass.getSimpleName(), definition.getId(),
        withStoredSecurity(merged, definitions().get(definition.getId())));
    }
    provider().updateDefinitionSecurity(merged, em);
  }

  /** A definition read without its security entries keeps the stored ones when it is written back. */
  private static Definition withStoredSecurity(Definition changed, Definition stored)
  {
    if (changed.getSecurity() == null || changed.getSecurity().isEmpty())
    {
      changed.setSecurity(stored.getSecurity());
    }
    return changed;
  }

  public void deleteDefinition(EntityManager em, T definition) throws ImagingException
  {
    synchronized (DefinitionManager.class)
    {
      put(definitionClass.getSimpleName(), definition.getId(), null);
    }
    provider().deleteDefinitionSecurity(definition, em);
  }

  /** What the repository keeps about an application the current user may see. */
  public ApplicationContext getApplicationContextData(NameId appNameId) throws ImagingException
  {
    Definition app = retrieveExistingDefinition(null, appNameId, false);
    return ((Application) app).getContextData();
  }

  /** The same, read through the caller's entity manager. */
  public ApplicationContext getApplicationContextData(EntityManager em, NameId appNameId) throws ImagingException
  {
    Definition app = retrieveExistingDefinition(em, appNameId, false);
    return ((Application) app).getContextData();
  }

  public ApplicationContext getApplicationContextData(Application application) throws ImagingException
  {
    return getApplicationContextData(application.toNameId());
  }
}
