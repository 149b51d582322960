/* Stand-in of the host server core: a class loader over a list of jars and directories, which can run a class's main. */
package zendatra.loader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class IdcClassLoader
{
  protected ClassLoader m_parent;
  protected URLClassLoader m_loader;

  public IdcClassLoader(ClassLoader parent)
  {
    m_parent = parent;
  }

  public void initWithList(List<String> classpath) throws Exception
  {
    URL[] urls = new URL[classpath.size()];
    for (int i = 0; i < urls.length; i++)
    {
      urls[i] = new File(classpath.get(i)).toURI().toURL();
    }
    m_loader = new URLClassLoader(urls, m_parent);
  }

  public void invokeMain(String className, String[] args) throws Exception
  {
    Method main = m_loader.loadClass(className).getMethod("main", String[].class);
    main.invoke(null, (Object) args);
  }
}
