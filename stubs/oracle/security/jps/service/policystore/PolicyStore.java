/*
 * Stand-in of the platform security API: the policy store, kept in memory (a database store). Its
 * applications' roles and their members come from the system property jps.appRoles,
 * "APP/role:user,user;APP/role:user"; an application is added when first asked for. In a server of
 * the host (its DataDir set) the store is kept in DataDir/policystore/policies.ser: read when the
 * store is first used there, written when the server stops (or another server's data is used).
 */
package oracle.security.jps.service.policystore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.security.jps.service.policystore.search.ApplicationPolicySearchQuery;

public class PolicyStore
{
  private final Map<String, ApplicationPolicy> policies = new LinkedHashMap<String, ApplicationPolicy>();

  /** The data directory the store is kept in; null when there is none. */
  private String dataDir;

  public PolicyStore()
  {
    Runtime.getRuntime().addShutdownHook(new Thread(this::save));
    seed();
  }

  /** The roles of jps.appRoles. */
  private void seed()
  {
    for (String entry : System.getProperty("jps.appRoles", "").split(";"))
    {
      int slash = entry.indexOf('/');
      int colon = entry.indexOf(':');
      if (slash > 0 && colon > slash)
      {
        ApplicationPolicy app = getApplicationPolicy(entry.substring(0, slash).trim());
        for (String user : entry.substring(colon + 1).split(","))
        {
          app.addAppRoleMember(entry.substring(slash + 1, colon).trim(), user.trim());
        }
      }
    }
  }

  public PolicyStoreType getPolicyStoreType()
  {
    return PolicyStoreType.DB;
  }

  /** The store of the host's data directory: the one kept there, else a new one. */
  @SuppressWarnings("unchecked")
  private void current()
  {
    String dir = zendatra.shared.SharedObjects.getEnvironmentValue("DataDir");
    if (dir == null || dir.equals(dataDir))
    {
      return;
    }
    save();
    dataDir = dir;
    policies.clear();
    java.io.File file = new java.io.File(dir, "policystore/policies.ser");
    if (!file.isFile())
    {
      seed();
      return;
    }
    try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(new java.io.FileInputStream(file)))
    {
      policies.putAll((Map<String, ApplicationPolicy>) in.readObject());
    }
    catch (java.io.IOException | ClassNotFoundException e)
    {
      throw new IllegalStateException("policy store " + file, e);
    }
  }

  /** Writes the store into its data directory. */
  private synchronized void save()
  {
    if (dataDir == null || !new java.io.File(dataDir).isDirectory())
    {
      return;
    }
    java.io.File file = new java.io.File(dataDir, "policystore/policies.ser");
    file.getParentFile().mkdirs();
    try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(file)))
    {
      out.writeObject(new LinkedHashMap<String, ApplicationPolicy>(policies));
    }
    catch (java.io.IOException e)
    {
      // the store stays as the last write left it
    }
  }

  public synchronized ApplicationPolicy getApplicationPolicy(String name)
  {
    current();
    return policies.computeIfAbsent(name, ApplicationPolicy::new);
  }

  public synchronized List<ApplicationPolicy> getApplicationPolicies(ApplicationPolicySearchQuery query)
  {
    current();
    List<ApplicationPolicy> found = new ArrayList<ApplicationPolicy>();
    for (ApplicationPolicy app : policies.values())
    {
      if (query.matches(app.getApplicationName()))
      {
        found.add(app);
      }
    }
    return found;
  }
}
