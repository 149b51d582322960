/*
 * Runs policy-store operations on an ApplicationPolicy or ResourceTypeManager inside
 * AccessController.doPrivileged, so each runs with this code's own permissions rather than its
 * callers', and converts between a list of action names and one comma-separated string. Each
 * instance method logs entry through a LogPoint, runs one store call inside a
 * PrivilegedExceptionAction, and logs exit in a finally block whether the call succeeds or fails.
 * Checked exceptions from the store arrive wrapped in PrivilegedActionException and are rethrown
 * as ImagingException with the session user's locale. The two lookup methods are the exception:
 * they rethrow PolicyObjectNotFoundException unchanged, so a caller can tell a missing entry apart
 * from other store failures.
 */
package oracle.imaging.security.opss;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.imaging.ImagingException;
import oracle.imaging.common.logging.IpmLogger;
import oracle.imaging.common.logging.LogPoint;
import oracle.imaging.session.SessionContext;
import oracle.security.jps.service.policystore.ApplicationPolicy;
import oracle.security.jps.service.policystore.PolicyObjectNotFoundException;
import oracle.security.jps.service.policystore.PolicyStoreException;
import oracle.security.jps.service.policystore.entitymanager.ResourceTypeManager;
import oracle.security.jps.service.policystore.info.common.InvalidArgumentException;
import oracle.security.jps.service.policystore.info.resource.ResourceEntry;
import oracle.security.jps.service.policystore.info.resource.ResourceTypeEntry;

public class ResourceUtil
{
  /**
   * One logger per instance, shared by every privileged method for its entry, exit and FINER
   * messages.
   */
  protected final IpmLogger logger = IpmLogger.getSecurityLogger(this);

  /**
   * Converts a List of action names to a single comma-separated string.
   * 
   * @param actions
   * @return
   */
  public static String toActionsString(final List<String> actions)
  {
    // Commas go only between items, so ["read","write"] gives "read,write", a single item is
    // returned as is, and an empty list gives the empty string; a null element is appended as
    // "null".
    final StringBuffer sb = new StringBuffer();

    for (Iterator<String> iter = actions.listIterator(); iter.hasNext();)
    {
      sb.append(iter.next());

      // The separator is added after an item only when another follows, which keeps a trailing
      // comma out of the result.
      if (iter.hasNext())
      {
        sb.append(",");
      }
    }
    return sb.toString();
  }
  
  public static List<String> toActionsList(final String actions)
  {
    List<String> actionList = null;
    
    // Nothing is trimmed, so "read, write" yields "read" and " write"; String.split also drops
    // trailing empty strings, so "read,write," yields two items, while a string with no comma,
    // even an empty one, becomes a one-element list.
    if (actions.contains(","))
    {
      final String[] actionArr = actions.split("\\,");
  
      // Arrays.asList returns a fixed-size list backed by the array, so adding or removing items
      // throws UnsupportedOperationException.
      actionList = Arrays.asList(actionArr);
    }
    else
    {
      actionList = Arrays.asList(new String[] { actions });
    }
    return actionList;
  }
  
  public static Set<String> toActionsSet(final String actions)
  {
    // Duplicates collapse and order is lost, e.g. "read,write,read" becomes a two-element set.
    return new HashSet<String>(ResourceUtil.toActionsList(actions));
  }
  
  /**
   * Privileged action to create a {@code ResourceTypeEntry}.
   * 
   * @param name
   * @param displayName
   * @param description
   * @param actions
   * @return
   * @throws ImagingException
   */
  public ResourceTypeEntry privilegedCreateResourceTypeEntry(final String name,
    final String displayName, final String description, final List<String> actions, 
    final ApplicationPolicy appPolicy)
    throws ImagingException
  {
    final LogPoint logPoint = logger.entering(getClass(), "createResourceTypeEntry");
    ResourceTypeEntry resourceTypeEntry;

    try
    {
      resourceTypeEntry = AccessController.doPrivileged(
        new PrivilegedExceptionAction<ResourceTypeEntry>() {

          public ResourceTypeEntry run() throws InvalidArgumentException,
            PolicyStoreException
          {
            // The comma delimiter passed here matches the format that toActionsString produces;
            // the fifth argument is passed as null.
            return appPolicy.getResourceTypeManager().createResourceType(name, displayName, description, actions, null, ",", ResourceConstants.RESOURCE_PERM_CLASS);
          }
        });

      // The level check skips building the message string when FINER logging is off.
      if (logger.isLoggable(Level.FINER))
      {
        logger.finer(logPoint, "Created ResourceType: " + displayName);
      }
    }
    catch (PrivilegedActionException e)
    {
      // getException yields the checked exception thrown by run; unchecked exceptions from run are
      // not wrapped by doPrivileged and pass straight through this catch.
      throw new ImagingException(SessionContext.getUserLocale(), e.getException());
    }
    finally
    {
      logger.exiting(logPoint);
    }
    // Reached only on success, because every failure path throws.
    return resourceTypeEntry;
  }

  /**
   * Privileged action to create a {@code ResourceEntry}.
   * 
   * @param resourceName
   * @param resourceDisplayName
   * @param resourceDescription
   * @param resourceTypeEntry
   * @return
   * @throws ImagingException
   */
  public ResourceEntry privilegedCreateResourceEntry(final String resourceName, 
    final String resourceDisplayName, final String resourceDescription, 
    final ResourceTypeEntry resourceTypeEntry, final ApplicationPolicy appPolicy)
    throws ImagingException
  {
    final LogPoint logPoint = logger.entering(getClass(), "createResourceEntry");
    ResourceEntry resourceEntry;

    try
    {
      resourceEntry = AccessController.doPrivileged(
        new PrivilegedExceptionAction<ResourceEntry>() {

          public ResourceEntry run() throws InvalidArgumentException,
            PolicyStoreException
          {
            // The resource is created under the given type entry, with null as the last argument.
            return appPolicy.getResourceManager().
              createResource(resourceName, resourceDisplayName, resourceDescription, 
                             resourceTypeEntry, null);
          }
        });

      if (logger.isLoggable(Level.FINER))
      {
        logger.finer(logPoint, "Created Resource: " + resourceDisplayName);
      }
    }
    catch (PrivilegedActionException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e.getException());
    }
    finally
    {
      logger.exiting(logPoint);
    }
    return resourceEntry;
  }
  
  /**
   * Privileged action to get a {@code ResourceEntry}.
   * 
   * @param resourceTypeName
   * @param name
   * @return
   * @throws PolicyObjectNotFoundException
   * @throws ImagingException 
   */
  public ResourceEntry privilegedGetResource(final String resourceTypeName, 
    final String name, final ApplicationPolicy appPolicy) 
    throws PolicyObjectNotFoundException, ImagingException
  {
    final LogPoint logPoint = logger.entering(getClass(), "getResource");

    try
    {
      // The value is returned from inside the try, and the finally block still logs exit before it
      // reaches the caller.
      return AccessController.doPrivileged(
        new PrivilegedExceptionAction<ResourceEntry>() {

          public ResourceEntry run() 
            throws PolicyStoreException, PolicyObjectNotFoundException
          {
            return appPolicy.getResourceManager().getResource(resourceTypeName, name);
          }
        });
    }
    catch (PrivilegedActionException e)
    {
      final Exception internalException = e.getException();
      
      // A missing resource is passed through as its own exception type; every other store failure
      // becomes an ImagingException.
      if (internalException instanceof PolicyObjectNotFoundException)
      {
        throw (PolicyObjectNotFoundException) internalException;
      }
      throw new ImagingException(SessionContext.getUserLocale(), internalException);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }

  /**
   * Privileged action to modify a {@code ResourceEntry}.
   * 
   * @param resource
   * @throws ImagingException
   */
  public void modifyResource(final ResourceEntry resource, final ApplicationPolicy appPolicy) 
    throws ImagingException
  {
    final LogPoint logPoint = logger.entering(getClass(), "modifyResource");

    try
    {
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
      {
        public Object run() throws InvalidArgumentException, PolicyStoreException
        {
          // PrivilegedExceptionAction must return a value, so null stands in for this void store
          // call.
          appPolicy.getResourceManager().modifyResource(resource);
          return null;
        }
      });

      if (logger.isLoggable(Level.FINER))
      {
        logger.finer(logPoint, "Modified Resource: " + resource.getDisplayName());
      }
    }
    catch (PrivilegedActionException e)
    {
      throw new ImagingException(SessionContext.getUserLocale(), e.getException());
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }
  
  /**
   * Privileged action to get a {@code ResourceTypeEntry}.
   * @param resourceTypeName
   * @param resourceTypeManager
   * @return
   * @throws PolicyObjectNotFoundException
   * @throws ImagingException
   */
  public ResourceTypeEntry privilegedGetResourceType(final String resourceTypeName, 
                                                     final ResourceTypeManager resourceTypeManager)
    throws PolicyObjectNotFoundException, ImagingException
  {
    final LogPoint logPoint = logger.entering(getClass(), "getResourceType");

    try
    {
      // Unlike the other methods, this one queries the ResourceTypeManager that the caller
      // supplies rather than taking one from an ApplicationPolicy.
      return AccessController.doPrivileged(
      new PrivilegedExceptionAction<ResourceTypeEntry>()
      {
        public ResourceTypeEntry run() throws InvalidArgumentException,
          PolicyObjectNotFoundException, PolicyStoreException
        {
          return resourceTypeManager.getResourceType(resourceTypeName);
        }
      });
    }
    catch (PrivilegedActionException e)
    {
      final Exception internalException = e.getException();

      // Same unwrapping as privilegedGetResource: a missing type keeps its own exception type, and
      // anything else is wrapped.
      if (internalException instanceof PolicyObjectNotFoundException)
      {
        throw (PolicyObjectNotFoundException)internalException;
      }
      throw new ImagingException(SessionContext.getUserLocale(), internalException);
    }
    finally
    {
      logger.exiting(logPoint);
    }
  }
  
}
