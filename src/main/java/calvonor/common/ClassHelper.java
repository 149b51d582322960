/* A class of the content server taken by name, with an object of it, whose methods are called by name. */
package calvonor.common;

public class ClassHelper
{
  public Class m_class;
  public Object m_obj;

  public void initWithoutInstatiate(String className) throws ServiceException
  {
    m_class = ClassHelperUtils.createClass(className);
  }

  public void initWithObject(Object obj)
  {
    m_obj = obj;
    if (m_class == null && obj != null)
    {
      m_class = obj.getClass();
    }
  }

  public Object invoke(String name) throws ServiceException
  {
    return ClassHelperUtils.invoke(m_class, m_obj, name, new Object[0], null);
  }
}
