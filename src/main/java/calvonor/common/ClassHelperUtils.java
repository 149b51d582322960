/*
 * Reflection helpers of the web tier: it reaches the content server's classes, which come from
 * the server's own class loader, by name and calls their methods by name.
 */
package calvonor.common;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ClassHelperUtils
{
  /** The class of that name, or null where it is not there. */
  public static Class assertclass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (Throwable t)
    {
      return null;
    }
  }

  public static Class createClass(String className) throws ServiceException
  {
    try
    {
      return Class.forName(className);
    }
    catch (Throwable t)
    {
      throw new ServiceException("Unable to load class " + className, t);
    }
  }

  public static Object createInstance(Class cls) throws ServiceException
  {
    try
    {
      return cls.getDeclaredConstructor().newInstance();
    }
    catch (Exception e)
    {
      throw new ServiceException("Unable to create an instance of " + cls.getName(), e);
    }
  }

  public static ClassHelper createClassHelper(String className) throws ServiceException
  {
    ClassHelper helper = new ClassHelper();
    helper.initWithoutInstatiate(className);
    helper.m_obj = createInstance(helper.m_class);
    return helper;
  }

  /** Nothing is cached: each call looks its method up again. */
  public static void clearMethodCache()
  {
  }

  /**
   * The public method of that name whose parameters take the arguments (or are the types given),
   * or null; with mustExist a missing method is an error.
   */
  public static Method findMatchingMethod(Class cls, String name, Class[] types, Object[] args, boolean mustExist)
    throws ServiceException
  {
    for (Method m : cls.getMethods())
    {
      if (m.getName().equals(name) && matches(m.getParameterTypes(), types, args))
      {
        return m;
      }
    }
    if (mustExist)
    {
      throw new ServiceException("No method " + name + " in " + cls.getName());
    }
    return null;
  }

  static boolean matches(Class[] params, Class[] types, Object[] args)
  {
    int n = (args != null) ? args.length : (types != null) ? types.length : 0;
    if (params.length != n)
    {
      return false;
    }
    for (int i = 0; i < n; i++)
    {
      Class p = params[i].isPrimitive() ? wrapper(params[i]) : params[i];
      if (types != null && types[i] != null)
      {
        Class t = types[i].isPrimitive() ? wrapper(types[i]) : types[i];
        if (!p.isAssignableFrom(t))
        {
          return false;
        }
      }
      else if (args != null && args[i] != null && !p.isInstance(args[i]))
      {
        return false;
      }
    }
    return true;
  }

  static Class wrapper(Class c)
  {
    return (c == boolean.class) ? Boolean.class : (c == int.class) ? Integer.class : (c == long.class) ? Long.class
      : (c == char.class) ? Character.class : (c == double.class) ? Double.class : (c == float.class) ? Float.class
      : (c == short.class) ? Short.class : Byte.class;
  }

  static Object invoke(Class cls, Object obj, String name, Object[] args, Class[] types) throws ServiceException
  {
    Method m = findMatchingMethod(cls, name, types, args, true);
    if (obj == null && !Modifier.isStatic(m.getModifiers()))
    {
      throw new ServiceException("Method " + name + " of " + cls.getName() + " is not static");
    }
    try
    {
      return m.invoke(obj, (args == null) ? new Object[0] : args);
    }
    catch (InvocationTargetException e)
    {
      Throwable t = e.getCause();
      throw new ServiceException(name + ": " + t, t);
    }
    catch (IllegalAccessException e)
    {
      throw new ServiceException(name + ": " + e, e);
    }
  }

  /** Calls the method; a failure is thrown as reflection reports it. */
  public static Object executeMethod(Object obj, String name, Object[] args, Class[] types)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return reflect(obj.getClass(), obj, name, args, types);
  }

  static Object reflect(Class cls, Object obj, String name, Object[] args, Class[] types)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    Method m;
    try
    {
      m = findMatchingMethod(cls, name, types, args, true);
    }
    catch (ServiceException e)
    {
      throw new NoSuchMethodException(e.getMessage());
    }
    return m.invoke(obj, (args == null) ? new Object[0] : args);
  }

  public static Object executeMethodWithArgs(Object obj, String name, Object... args) throws ServiceException
  {
    return invoke(obj.getClass(), obj, name, args, null);
  }

  public static Object executeStaticMethod(Class cls, String name, Object[] args, Class[] types)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return reflect(cls, null, name, args, types);
  }

  /** As executeStaticMethod; the extra arguments (caller's context) are not used. */
  public static Object executeStaticMethodEx(Class cls, String name, Object[] args, Class[] types, Object a, Object b,
    Object c, Object d) throws ServiceException
  {
    return invoke(cls, null, name, args, types);
  }

  /** Calls the static method; a failure is thrown as the method threw it, an unchecked one as it is. */
  public static Object executeStaticMethodConvertToStandardExceptions(Class cls, String name, Object... args)
    throws Exception
  {
    try
    {
      return invoke(cls, null, name, args, null);
    }
    catch (ServiceException e)
    {
      throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
    }
  }

  /** Calls the static method; a missing class or any failure gives null. */
  public static Object executeStaticMethodSuppressException(Class cls, String name, Object... args)
  {
    if (cls == null)
    {
      return null;
    }
    try
    {
      return invoke(cls, null, name, args, null);
    }
    catch (ServiceException e)
    {
      return null;
    }
  }

  /** The failure of a method as an IOException. */
  public static IOException convertToIOException(Exception e, String methodName)
  {
    Throwable t = (e instanceof ServiceException && e.getCause() != null) ? e.getCause() : e;
    return (t instanceof IOException) ? (IOException) t : new IOException(methodName + ": " + t, t);
  }
}
