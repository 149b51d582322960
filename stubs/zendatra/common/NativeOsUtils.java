/*
 * Stand-in of the host server core: native calls on processes and the environment. This machine is
 * not Windows: there is no registry, no printers and no named mutexes; environment values set
 * here are kept for this process.
 */
package zendatra.common;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class NativeOsUtils
{
  public static final int WAIT_FAILED = -1;
  public static final int WAIT_TIMEOUT = 258;
  public static final int SIGKILL = 9;

  protected static Map<String, String> m_env = new HashMap<>();

  public boolean isWin32()
  {
    return EnvUtils.getOSFamily().equals("windows");
  }

  public boolean isWindowsRegistrySupported()
  {
    return false;
  }

  public String getRegistryValue(String key)
  {
    return null;
  }

  /** 0 when set; there is no registry here, so it is never set. */
  public long setRegistryValue(String key, String value, String type)
  {
    return -1;
  }

  public boolean isPrinterInstalled(String name)
  {
    return false;
  }

  public String getEnv(String name)
  {
    synchronized (m_env)
    {
      String value = m_env.get(name);
      return (value != null) ? value : System.getenv(name);
    }
  }

  public void setEnv(String name, String value)
  {
    synchronized (m_env)
    {
      m_env.put(name, value);
    }
  }

  public String getComputerName()
  {
    try
    {
      return InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
      return "localhost";
    }
  }

  public String getErrorMessage(int code)
  {
    return "error " + code;
  }

  public long createMutex(String name)
  {
    return 0;
  }

  public int waitMutex(long handle, int timeout)
  {
    return 0;
  }

  public void releaseMutex(long handle)
  {
  }

  /** Ends the process; any signal ends it forcibly. */
  public void kill(int pid, int signal)
  {
    ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
  }

  public static final int ERROR_SUCCESS = 0;
  public static final int S_IFREG = 0100000;
  public static final int S_IFLNK = 0120000;
  protected static final int ERROR_FAILED = 1;

  /** The mode and link count of the path, not following a link; 0 on success. */
  public int lstat(String path, PosixStructStat sb)
  {
    java.nio.file.Path p = java.nio.file.Paths.get(path);
    try
    {
      java.util.Map<String, Object> a = java.nio.file.Files.readAttributes(p, "unix:mode,nlink,size",
        java.nio.file.LinkOption.NOFOLLOW_LINKS);
      sb.st_mode = (Integer) a.get("mode");
      sb.st_nlink = (Integer) a.get("nlink");
      sb.st_size = (Long) a.get("size");
      return ERROR_SUCCESS;
    }
    catch (Exception e)
    {
      return ERROR_FAILED;
    }
  }

  /** The free space and files of the file system of the path; 0 on success. */
  public long statfs(String path, StructStatFS fs)
  {
    try
    {
      java.nio.file.FileStore store = java.nio.file.Files.getFileStore(java.nio.file.Paths.get(path));
      fs.f_bsize = store.getBlockSize();
      fs.f_bavail = store.getUsableSpace() / Math.max(1, fs.f_bsize);
      fs.f_files = Long.MAX_VALUE;
      fs.f_ffree = Long.MAX_VALUE;
      return ERROR_SUCCESS;
    }
    catch (Exception e)
    {
      return ERROR_FAILED;
    }
  }

  /** Nothing to load: the calls go through java.nio. */
  public void initNativeOsConstants()
  {
  }

  /** Hard links are made through java.nio where the file system has them (not on Windows here). */
  public boolean isLinkSupported()
  {
    return !isWin32();
  }

  /** A hard link at target to the file at source; 0 on success. */
  public int link(String source, String target)
  {
    try
    {
      java.nio.file.Files.createLink(java.nio.file.Paths.get(target), java.nio.file.Paths.get(source));
      return ERROR_SUCCESS;
    }
    catch (Exception e)
    {
      return ERROR_FAILED;
    }
  }

  public int symlink(String source, String target)
  {
    try
    {
      java.nio.file.Files.createSymbolicLink(java.nio.file.Paths.get(target), java.nio.file.Paths.get(source));
      return ERROR_SUCCESS;
    }
    catch (Exception e)
    {
      return ERROR_FAILED;
    }
  }

  /** Where the link points; null when the path is no link. */
  public String readlink(String path)
  {
    try
    {
      return java.nio.file.Files.readSymbolicLink(java.nio.file.Paths.get(path)).toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  public String getErrorMessage(long code)
  {
    return (code == ERROR_SUCCESS) ? "" : "!syNativeOsCallFailed," + code;
  }

  /** Sets the file's permission bits (as an octal mode such as 0755); 0 on success. */
  public int chmod(String path, int mode)
  {
    java.util.Set<java.nio.file.attribute.PosixFilePermission> perms = new java.util.HashSet<>();
    java.nio.file.attribute.PosixFilePermission[] bits = java.nio.file.attribute.PosixFilePermission.values();
    for (int i = 0; i < 9; i++)
    {
      if ((mode & (0400 >> i)) != 0)
      {
        perms.add(bits[i]);
      }
    }
    try
    {
      java.nio.file.Files.setPosixFilePermissions(java.nio.file.Paths.get(path), perms);
      return 0;
    }
    catch (Exception e)
    {
      return ERROR_FAILED;
    }
  }
}
