/* Stand-in of the host server core: makes ClassHelpers and calls static methods by name. */
package zendatra.common;

public class ClassHelperUtils
{
  /** A helper holding a new instance of the class. */
  public static ClassHelper createClassHelper(String className) throws ServiceException
  {
    ClassHelper helper = new ClassHelper();
    helper.init(className, true);
    return helper;
  }

  /** A helper holding the class only; its object is set later. */
  public static ClassHelper createClassHelperRef(String className) throws ServiceException
  {
    ClassHelper helper = new ClassHelper();
    helper.initWithoutInstatiate(className);
    return helper;
  }

  public static Object executeStaticMethod(Class cls, String name, Object[] args, Class[] types) throws ServiceException
  {
    try
    {
      return cls.getMethod(name, types).invoke(null, args);
    }
    catch (Exception e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csMethodCallError", null, name));
    }
  }

  /** The public method of the class by name and parameter types (none when null). */
  public static IdcMethodHolder getMethodHolder(Class cls, String name, Class[] types, int flags)
    throws NoSuchMethodException
  {
    return new IdcMethodHolder(cls.getMethod(name, types == null ? new Class[0] : types));
  }

  /** Calls the method on the object, failing with the reflection's own exceptions. */
  public static Object executeIdcMethodConvertToStandardExceptions(Object obj, IdcMethodHolder holder, Object[] args)
    throws IllegalAccessException, java.lang.reflect.InvocationTargetException
  {
    return holder.m_method.invoke(obj, args);
  }

  /** The classes of the arguments (String for a null one). */
  public static Class[] getParamClasses(Object[] args)
  {
    Class[] types = new Class[args.length];
    for (int i = 0; i < args.length; i++)
    {
      types[i] = (args[i] == null) ? String.class : args[i].getClass();
    }
    return types;
  }

  public static Class createClass(String className) throws ServiceException
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new ServiceException(e, "!csClassNotFound," + className);
    }
  }

  public static Object createInstance(Class cls) throws ServiceException
  {
    try
    {
      return cls.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new ServiceException(e, "!csClassInstanceError," + cls.getName());
    }
  }

  /** Calls the object's public method of those parameter types. */
  public static Object executeMethod(Object obj, String name, Object[] args, Class[] types) throws ServiceException
  {
    try
    {
      return obj.getClass().getMethod(name, types).invoke(obj, args);
    }
    catch (Exception e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csMethodCallError", null, name));
    }
  }

  /** Whether the class has a public method of that name and those parameter types. */
  public static boolean checkMethodExistence(Class cls, String name, Class[] types)
  {
    try
    {
      cls.getMethod(name, (types == null) ? new Class[0] : types);
      return true;
    }
    catch (NoSuchMethodException e)
    {
      return false;
    }
  }
}
