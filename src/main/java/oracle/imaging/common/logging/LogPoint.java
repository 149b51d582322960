/*
 * One entry into a method, handed back to the logger on exit so the exit line names the same
 * class and method.
 */
package oracle.imaging.common.logging;

public class LogPoint
{
  protected final String className;
  protected final String methodName;

  public LogPoint(String className, String methodName)
  {
    this.className = className;
    this.methodName = methodName;
  }

  /** The entry into that method of the class. */
  public LogPoint(String methodName, Class<?> cls)
  {
    this(cls.getName(), methodName);
  }

  public String getClassName()
  {
    return className;
  }

  public String getMethodName()
  {
    return methodName;
  }
}
