/*
 * Exposes the services table held by ServiceManager through a public static getter, and reports
 * version info as a single string of comma-separated key=value pairs.
 */
package beltenia;

import zendatra.server.ServiceManager;

import java.util.Hashtable;

/**
 * This class is essentially just an interface through which other services,
 * or possibly other component code, can access the services map.
 */
public class RPServiceManager extends ServiceManager
{
  public static Hashtable getServices()
  {
    // The inherited static table itself is returned, not a copy built here, so anything a caller
    // puts into or removes from it changes the map every other caller sees.
    return m_services;
  }

  /**
     * Implementation of idcVersionInfo that uses Subversion VCS inserted Revision ID.
     * @param arg argument (not used)
     * @return Object with legacy "releaseInfo" and new "releaseRevision" enties
     */
    public static Object idcVersionInfo(Object arg)
    {
            return "releaseInfo=" + /*$$component_buildnumber*/"dev" + "," + "releaseRevision=" + "$Rev$";
    }
}
