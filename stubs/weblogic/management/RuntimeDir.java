/* Stand-in of the application server's runtime directories: the current one is the domain's (-Dweblogic.RootDirectory, else the working directory). */
package weblogic.management;

public interface RuntimeDir
{
  String getRootDir();

  class Current
  {
    public static RuntimeDir get()
    {
      return new PartitionDir(System.getProperty("weblogic.RootDirectory", System.getProperty("user.dir")));
    }
  }
}
