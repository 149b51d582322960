/*
 * Collects configuration options into an insertion-ordered map whose keys are upper-cased, so
 * lookups ignore case. Options come from program arguments, Properties objects, streams, files or
 * classpath resources. Every load path applies the same rule: skip keys in the restricted set, and
 * keep an existing key unless overwriteExisting is true. Call setRestrictedOptions before loading,
 * because loads filter only at the moment they run. The collected options can then be read back,
 * printed with the password masked, or copied into JVM system properties through SK/SV index
 * pairs.
 */
package oracle.ucm.dbconfig.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ProgramOptionsProcessor
{  
  /**
   * Contains ProgramOptionsProcessor instance options
   */
  private Map<String, String> m_options = new LinkedHashMap<String, String>();
  
  /**
   * Extension to append to properties
   */
  private static final String PROP_EXT = ".properties";
  /**
   * Used to strip the extension when a resource name already ends with it, before the extension is
   * appended again.
   */
  private static final int PROP_EXT_LENGTH = PROP_EXT.length();

  /**
   * Options not to process
   */
  private Set<String> m_restrictedOptions = new HashSet<String>();


  /**
   *  Constructor
   */
  public ProgramOptionsProcessor()
  {
  }

  /**
   *  Constructor
   *  Processes the supplied program arguments as configuration options
   */
  public ProgramOptionsProcessor(String[] args)
  {
    // The restricted set is still empty here and overwriting is on, so every argument is kept and
    // a repeated key takes its last value: -a=1 -a=2 leaves A=2.
    boolean overwriteExisting = true;
    load(args, overwriteExisting);
  }
  
  /**
   *  Returns true if options map contains at least one of the keys.
   */
  public boolean containsKey(String... keys)
  {
    // The outer loop walks the stored keys and the inner loop the requested ones; equalsIgnoreCase
    // makes the match case-insensitive. A null keys array or an empty map gives false.
    for (String key : m_options.keySet())
    {
      if (null != keys)
      {
        for (String k : keys)
        {
          if (key.equalsIgnoreCase(k))
          {
            return true;
          }
        }
      }
    }
    
    return false;
  }

  /**
   *  Returns the value for one of the supplied keys.
   */
  public String get(String... keys)
  {
    if (null != keys)
    {
      // Keys are tried in argument order and the first one with a stored value wins, so callers
      // list their preferred alias first. Null entries are skipped.
      for (String key : keys)
      {
        if (null != key)
        {
          // keep case insensitivity by asking for upper case:
          String value = m_options.get(key.toUpperCase());
          if (null != value)
          {
            return value;
          }
        }
      }
    }
    return null;
  }
  
  /**
   *  Adds (or replaces) a key/value map entry.
   */
  public String put(String key, String value)
  {
    if (null != key)
    {
      // A null value is stored as an empty string, so get never mistakes a present key for a
      // missing one. Returns the previous value, or null if the key was new.
      return m_options.put(key.toUpperCase(), (null != value) ? value : "");
    }
    else
    {
      throw new IllegalArgumentException("key is null.");
    }
  }
  
  /**
   *  Removes a key.
   */
  public String remove(String key)
  {
    if (null != key)
    {
      return m_options.remove(key.toUpperCase());
    }
    else
    {
      throw new IllegalArgumentException("key is null.");
    }
  }
  
  /**
   *  Returns a set of the keys from key/value map.
   */
  public Set<String> getKeys()
  {
    // Returns a copy, so changes to the returned set do not touch the options. Keys come back
    // upper-cased and in no fixed order.
    return new HashSet<String>(m_options.keySet());
  }

  /**
   * Returns a string of '\n' (newline) delimited key=value pairs containing 
   * options set.  Does not return 'restricted' options.  Masks password.
   * Example:
   * <pre>
   *   key1=val1
   *   key2=val2
   * </pre>
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (String key : m_options.keySet())
    {
      // put does not check the restricted set, so restricted keys can still be stored and are
      // filtered out here as well.
      if (m_restrictedOptions.contains(key))
      {
        continue;
      }
      
      sb.append((sb.length() > 0) ? "\n" : "");
      // Only the exact upper-case key PASSWORD is masked; its value prints as a single asterisk
      // whatever its length.
      String value = ("PASSWORD".equals(key)) ? "*" : m_options.get(key);
      sb.append(key).append("=").append(value);
    }
    
    return sb.toString();
  }
  
  /**
   *  Does the work of processing program options.
   *  @param args program arguments to parse for options
   *  @param overwriteExisting if true, overwrite map key/value pairs if key
   *         exists from previous load operation
   */
  public void load(String[] args, boolean overwriteExisting)
  {
    if (null != args)
    {
      for (int i=0;i<args.length;i++)
      {
        String key = args[i];
        String value = "";
        if (null != key)
        {
          int equalsPosition = -1;
          // Splits only at the first '=' and only when it is not the first character. So bob=x=y
          // gives key bob and value x=y, while =x stays a whole key with an empty value.
          if ((equalsPosition = key.indexOf("=")) > 0)
          {
            value = key.substring(equalsPosition + 1);
            key = key.substring(0, equalsPosition);
          }

          String processedKey = null;
          key = key.trim();
          // The length checks keep a bare - or -- as a literal key instead of producing an empty
          // name. For example, --user gives USER, -- stays --, and a blank argument yields no key
          // at all.
          if (key.startsWith("--") && key.length() > 2)
          {
            processedKey = key.substring(2);
          }
          else if (key.startsWith("-") && key.length() > 1)
          {
            processedKey = key.substring(1);
          }
          else if (key.length() > 0)
          {
            processedKey = key;
          }
          
          if (null != processedKey)
          {
            processedKey = processedKey.toUpperCase();
            // The restricted check runs on the upper-cased name, and an existing key survives
            // unless overwriting was requested.
            if (!m_restrictedOptions.contains(processedKey) && 
                (!containsKey(processedKey) || overwriteExisting))
            {
              m_options.put(processedKey, value);
            }
          }
        }
      }
    }
  }

  /**
   *  Processes Properties entries.
   *  @overwriteExisting if true, overwrite map key/value pairs if key exists 
   *         from previous load operation
   */
  public void load(Properties properties, boolean overwriteExisting)
  {
    if (null == properties)
    {
      throw new IllegalArgumentException("Properties is null.");
    }
    
    // stringPropertyNames includes default properties and skips non-string keys or values. Each
    // name is upper-cased before the same restricted/overwrite test used for arguments.
    for (String key : properties.stringPropertyNames())
    {
      if (null != key && key.length() > 0)
      {
        String value = properties.getProperty(key);
        key = key.toUpperCase();
        
        if (!m_restrictedOptions.contains(key) &&
               (!containsKey(key) || overwriteExisting))
        {  
          m_options.put(key, (null != value) ? value : "");
        }
      }
    }
  }

  /**
   *  Convert InputStream directly to properties and process
   *  @overwriteExisting if true, overwrite map key/value pairs if key exists 
   *         from previous load operation
   */
  public void load(InputStream in, boolean overwriteExisting)
  {
    if (null == in)
    {
      throw new IllegalArgumentException("InputStream is null.");
    }
    
    try
    {
      Properties properties = new Properties();
      properties.load(in);
      load(properties, overwriteExisting);
    }
    catch (IOException e)
    {
      // Read failures surface as an unchecked exception wrapping the IOException.
      throw new IllegalStateException("Error reading properties from stream.", e);
    }
    finally
    {
      // The stream is always closed here, on success or failure, so callers cannot reuse it
      // afterwards. Close errors are swallowed so they cannot hide the result of the load.
      if (null != in)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          // ignore anyway
        }
      }
    }
  }
  
  /**
   * Convert file to properties, then process
   * @overwriteExisting if true, overwrite map key/value pairs if key exists 
   *        from previous load operation
   */
  public void load(File file, boolean overwriteExisting)
  {
    if (null == file)
    {
      throw new IllegalArgumentException("File is null.");
    }
    
    // Checked up front so that a missing, non-regular or unreadable file reports a clear message
    // before anything is opened.
    if (!file.exists() || !file.isFile() || !file.canRead())
    {
      throw new IllegalArgumentException("file '" + file + "' cannot be read.");
    }

    try
    {
      // The FileInputStream is handed off, and load(InputStream) closes it.
      load(new FileInputStream(file), overwriteExisting);
    }
    catch (FileNotFoundException e)
    {
      throw new IllegalArgumentException("file '" + file + "' was not found.", e);
    }
  }

  /**
   * Convert resource on classpath to properties, then process
   * @overwriteExisting if true, overwrite map key/value pairs if key exists 
   *        from previous load operation
   *        Paths: <br>
   *        oracle.foo.bar<br>
   *        /oracle/foo/bar<br>
   *        oracle/foo/bar
   */
  public void load(String resource, boolean overwriteExisting)
  {
    if (null == resource)
    {
      throw new IllegalArgumentException("Resource is null.");
    }

    // Assume "Java" form but convert to classpath-friendly form:
    String processedResource = resource;
    // Normalises each accepted spelling to a slash path with the extension. So oracle.foo.bar,
    // /oracle/foo/bar and oracle.foo.bar.properties all become oracle/foo/bar.properties. Dots
    // inside a file name are turned into slashes too.
    if (processedResource.endsWith(PROP_EXT))
    {
      // Chop off the endswith:
      processedResource = processedResource.substring(0, resource.length() - PROP_EXT_LENGTH);
    }
    processedResource = processedResource.replace('.', '/');
    // Class-loader resource names are relative, so a leading slash is removed.
    if (processedResource.startsWith("/"))
    {
      processedResource = processedResource.substring(1);
    }
    processedResource = processedResource + PROP_EXT;

    Class cls = getClass();
    // getClass() returns the runtime class, so a subclass loads resources through its own class
    // loader.
    ClassLoader loader = cls.getClassLoader();
    InputStream in = loader.getResourceAsStream(processedResource);
    if (null == in)
    {
      throw new IllegalArgumentException("Resource could not be loaded '" + 
                                         processedResource + "' (originally " +
                                         "specified as '" + resource + "')");
    }
    load(in, overwriteExisting);
  }
  
  /**
   * Set the restricted options (program options that should not be parsed into this object)
   */
  public void setRestrictedOptions(Set<String> options)
  {
    // The supplied set is held by reference, not copied, so later changes to it affect subsequent
    // loads and toString.
    m_restrictedOptions = options;
  }

  /**
   * Return the set of restricted options
   */
  protected Set<String> getRestrictedOptions()
  {
    return m_restrictedOptions;
  }
  
  /**
   * Returns reference to Map object containing program options
   */
  protected Map<String, String> getOptionsMap()
  {
    // Returns the live map. Writes through it bypass the upper-casing and null handling of put, so
    // keys must already be upper-case for get to find them.
    return m_options;
  }
  
  /**
   * Look for SK0, SK1, SK2 ... / SV0, SV1, SV2 pairs and make system properties 
   */
  public void setSystemProperties()
  {
    // Only indices 0 to 9 are scanned, and a pair is applied only when both SKn and SVn are
    // present. For example, -sk0=a.b -sv0=c sets system property a.b to c.
    for (int i=0;i<10;i++)
    {
      String argkey = "SK" + i;
      String argval = "SV" + i;

      if (m_options.containsKey(argkey) && m_options.containsKey(argval))
      {
        String key = m_options.get(argkey);
        String value = m_options.get(argval);
        System.setProperty(key, value);
      }
    }
  }
  
  /**
   * Returns version information for this class.
   */
  public static Object idcVersionInfo(Object arg)
  {
    // The argument is unused; the constant string is returned unchanged.
    return "releaseInfo=dev,releaseRevision=$Rev: 139172 $";
  }
}
