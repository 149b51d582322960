/*
 * Keeps one process-wide table of named objects that any caller can store, fetch or remove through
 * static methods, each returning the prior or current value.
 */
package calvonor.common;

import java.util.Hashtable;

public class AppObjectRepository
{
    /**
     * Hashtable rejects null keys and values by throwing NullPointerException. getRepository hands
     * out this live table, so changes made through it affect every caller.
     */
    protected static Hashtable m_repository = new Hashtable();
    public static Object putObject(String pObjectKey, Object pObject)
    {
        return m_repository.put(pObjectKey, pObject);
    }

    public static Object getObject(String pObjectKey)
    {
        return m_repository.get(pObjectKey);
    }

    public static Object removeObject(String pObjectKey)
    {
        return m_repository.remove(pObjectKey);
    }

    public static Hashtable getRepository()
    {
         return m_repository;
    }
    public static String dump()
    {
         return "";
    }
    public static Object idcVersionInfo(Object pApplication)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 67869 $";
    }

}
