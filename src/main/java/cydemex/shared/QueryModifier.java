/*
 * Decides whether a workspace is an Oracle database and passes a query to QueryTransformer with
 * that flag. It uses the core's database-type helper classes when they can be loaded, and
 * otherwise compares workspace properties.
 */
package cydemex.shared;

import zendatra.data.DatabaseTypes;
import zendatra.data.Workspace;
import zendatra.data.WorkspaceUtils;

public class QueryModifier
{
   // checks if it is right database type for rewrite
  public static boolean m_isPresentDBTypeCheckClasses;
  /**
   * Set once the class probe has run, so Class.forName is tried only on the first call.
   */
  public static boolean m_isDBTypeCheckInitialized = false;
  public static String[] m_databaseTypeCheckClasses = {
    "zendatra.data.WorkspaceUtils",
    "zendatra.data.DatabaseTypes"};
  public static String m_oracleDBType = "Oracle";

  /**
   * Entry point to the QueryTransformer class.
   */
  public static String modifyQuery(String query, Object dbCookie)
  {
    boolean isOracle = false;
    // With no cookie the query is transformed as non-Oracle; a non-null cookie is cast to
    // Workspace.
    if (dbCookie != null)
    {
      isOracle = isOracleDatabaseType((Workspace)dbCookie);
    }
    return QueryTransformer.transformQuery(query, isOracle);
  }

  public static boolean isOracleDatabaseType(Workspace workSpace)
  {
    if (m_isDBTypeCheckInitialized == false)
    {
      m_isPresentDBTypeCheckClasses = isPresentDBTypeCheckClasses();
      m_isDBTypeCheckInitialized = true;
    }

    boolean isRightDB = false;
    if (m_isPresentDBTypeCheckClasses)
    {
      isRightDB = WorkspaceUtils.isDatabaseType(workSpace, DatabaseTypes.ORACLE);
    }
    else
    {
      // older core without the database type check classes
      String name = workSpace.getProperty("DatabaseType");
      // Case-insensitive match against "Oracle", tried first on DatabaseType and then on
      // DatabaseName.
      if (m_oracleDBType.equalsIgnoreCase(name) == true)
      {
        isRightDB = true;
      }
      else
      {
        name = workSpace.getProperty("DatabaseName");
        if (m_oracleDBType.equalsIgnoreCase(name) == true)
        {
          isRightDB = true;
        }
      }
    }
    return isRightDB;
  }

  public static boolean isPresentDBTypeCheckClasses()
  {
    boolean isPresent = false;
    try
    {
      for (String className : m_databaseTypeCheckClasses)
      {
        // Any exception loading either class makes the result false, which selects the property
        // fallback.
        Class.forName(className);
      }
      isPresent = true;
    }
    catch (Exception e)
    {
      isPresent = false;
    }
    return isPresent;
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 74083 $";
  }
}
