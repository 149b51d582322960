/*
 * Stand-in of the host server core: a class loader over a list of jars and directories (given as a
 * list, or as one path string to init), which can run a class's main. Before init it loads through
 * its parent.
 */
package zendatra.loader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

public class IdcClassLoader extends ClassLoader
{
  protected ClassLoader m_parent;
  protected URLClassLoader m_loader;

  public IdcClassLoader()
  {
    this(IdcClassLoader.class.getClassLoader());
  }

  public IdcClassLoader(ClassLoader parent)
  {
    super(parent);
    m_parent = parent;
  }

  /** Loads from the path string's entries (separated by the path separator). */
  public void init(String classpath) throws Exception
  {
    initWithList(List.of(classpath.split(File.pathSeparator)));
  }

  /**
   * A class of its path is its own (so each server loaded through one has its own), except the web
   * tier's (calvonor) and the loader's shared configurations; others come from the parent.
   */
  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
  {
    synchronized (getClassLoadingLock(name))
    {
      Class<?> c = findLoadedClass(name);
      URL own = (c != null || m_loader == null || name.startsWith("calvonor.") || name.startsWith("zendatra.loader."))
        ? null : m_loader.findResource(name.replace('.', '/') + ".class");
      if (own != null)
      {
        try (java.io.InputStream in = own.openStream())
        {
          byte[] bytes = in.readAllBytes();
          c = defineClass(name, bytes, 0, bytes.length);
        }
        catch (java.io.IOException e)
        {
          throw new ClassNotFoundException(name, e);
        }
      }
      return (c != null) ? c : super.loadClass(name, resolve);
    }
  }

  /** The loaded path, as init takes it. */
  public String getClasspath()
  {
    StringBuilder path = new StringBuilder();
    for (URL url : (m_loader == null) ? new URL[0] : m_loader.getURLs())
    {
      path.append(path.length() == 0 ? "" : File.pathSeparator).append(new File(url.getPath()).getPath());
    }
    return path.toString();
  }

  /** The other loader's classes taken from the parent are taken from it here too, which they already are. */
  public void copyUseParentForClasses(IdcClassLoader other)
  {
  }

  /** Every class is looked up in the parent first, so each already is. */
  public void setUseParentForClass(String name, boolean useParent)
  {
  }

  /** The classes of the prefix come from the parent; every class is looked up there first already. */
  public void setUseParentForClassPrefix(String prefix)
  {
  }

  /** Drops the loaded path. */
  public void clear() throws java.io.IOException
  {
    if (m_loader != null)
    {
      m_loader.close();
      m_loader = null;
    }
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
