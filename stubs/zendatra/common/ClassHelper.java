/* Stand-in of the host server core: calls a method by name on an object, or a static one of a class. */
package zendatra.common;

import java.lang.reflect.Method;

public class ClassHelper
{
  public Object m_obj;
  public Class m_class;

  /** Loads the class and, where it can be made with no arguments, an instance of it. */
  public void init(String className) throws ServiceException
  {
    initWithoutInstatiate(className);
    try
    {
      m_obj = m_class.getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | RuntimeException e)
    {
      m_obj = null;
    }
  }

  /** Calls the public method of that name whose parameters take the arguments. */
  public Object invoke(String name, Object[] args) throws ServiceException
  {
    for (Method m : m_class.getMethods())
    {
      if (!m.getName().equals(name) || m.getParameterCount() != args.length)
      {
        continue;
      }
      boolean fits = true;
      for (int i = 0; i < args.length; i++)
      {
        // a primitive parameter takes its boxed value
        fits &= args[i] == null || java.lang.invoke.MethodType.methodType(m.getParameterTypes()[i]).wrap().returnType()
          .isInstance(args[i]);
      }
      if (fits)
      {
        try
        {
          return m.invoke(m_obj, args);
        }
        catch (Exception e)
        {
          throw new ServiceException(e, LocaleUtils.encodeMessage("csMethodCallError", null, name));
        }
      }
    }
    throw new ServiceException(LocaleUtils.encodeMessage("csMethodNotFound", null, name));
  }

  /** Loads the class and makes an instance of it (with its no-argument constructor, when it has one). */
  public void init(String className, boolean instantiate) throws ServiceException
  {
    initWithoutInstatiate(className);
    if (instantiate)
    {
      try
      {
        m_obj = m_class.getDeclaredConstructor().newInstance();
      }
      catch (NoSuchMethodException e)
      {
        m_obj = null;
      }
      catch (ReflectiveOperationException e)
      {
        throw new ServiceException(e, LocaleUtils.encodeMessage("csClassNotFound", null, className));
      }
    }
  }

  public void initWithoutInstatiate(String className) throws ServiceException
  {
    try
    {
      m_class = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csClassNotFound", null, className));
    }
  }

  public void setObject(Object obj)
  {
    m_obj = obj;
    if (obj != null)
    {
      m_class = obj.getClass();
    }
  }

  public Object getClassInstance()
  {
    return m_obj;
  }

  public Object invoke(String name) throws ServiceException
  {
    return invoke(name, new Object[0]);
  }

  public Object invoke(String name, Object arg) throws ServiceException
  {
    return invoke(name, new Object[] {arg});
  }

  /** The public method of that name that takes the parameter types. */
  public java.lang.reflect.Method getMethod(String name, Class[] types, Object[] args) throws ServiceException
  {
    try
    {
      return m_class.getMethod(name, types);
    }
    catch (NoSuchMethodException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csMethodNotFound", null, name));
    }
  }

  /** Calls the method whose parameter types are the classes of the type examples. */
  public Object invokeRawWithTypes(String name, Object[] args, Object[] typeExamples) throws Exception
  {
    Class[] types = new Class[typeExamples.length];
    for (int i = 0; i < types.length; i++)
    {
      types[i] = typeExamples[i].getClass();
    }
    return getMethod(name, types, args).invoke(m_obj, args);
  }

  /** The value of the object's field of that name, looked up in its class and superclasses. */
  public Object getFieldValue(String name) throws ServiceException
  {
    for (Class c = m_class; c != null; c = c.getSuperclass())
    {
      try
      {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(m_obj);
      }
      catch (NoSuchFieldException e)
      {
        continue;
      }
      catch (Exception e)
      {
        throw new ServiceException(e, LocaleUtils.encodeMessage("csFieldAccessError", null, name));
      }
    }
    throw new ServiceException(LocaleUtils.encodeMessage("csFieldNotFound", null, name));
  }

  /** Makes an instance of the class with the constructor that takes the arguments. */
  public void init(String className, Object[] args) throws ServiceException
  {
    init(className);
    for (java.lang.reflect.Constructor c : m_class.getConstructors())
    {
      if (c.getParameterCount() != args.length)
      {
        continue;
      }
      boolean fits = true;
      for (int i = 0; i < args.length; i++)
      {
        fits &= args[i] == null || c.getParameterTypes()[i].isInstance(args[i]);
      }
      if (fits)
      {
        try
        {
          m_obj = c.newInstance(args);
          return;
        }
        catch (ReflectiveOperationException e)
        {
          throw new ServiceException(e, LocaleUtils.encodeMessage("csClassNotFound", null, className));
        }
      }
    }
    throw new ServiceException(LocaleUtils.encodeMessage("csClassNotFound", null, className));
  }

  /** Binds the helper to the object; its fields are still looked up from the helper's class. */
  public void initWithObject(Object obj)
  {
    m_obj = obj;
    if (m_class == null && obj != null)
    {
      m_class = obj.getClass();
    }
  }

  /** Sets the object's field of that name, looked up in the helper's class and its superclasses. */
  public void setFieldValue(String name, Object value) throws ServiceException
  {
    for (Class c = m_class; c != null; c = c.getSuperclass())
    {
      try
      {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(m_obj, value);
        return;
      }
      catch (NoSuchFieldException e)
      {
        continue;
      }
      catch (Exception e)
      {
        throw new ServiceException(e, LocaleUtils.encodeMessage("csFieldAccessError", null, name));
      }
    }
    throw new ServiceException(LocaleUtils.encodeMessage("csFieldNotFound", null, name));
  }

  public boolean getBooleanValue(String name) throws ServiceException
  {
    return Boolean.TRUE.equals(getFieldValue(name));
  }

  public void setBooleanValue(String name, boolean value) throws ServiceException
  {
    setFieldValue(name, value);
  }
}
