/* Stand-in of the application server's runtime directories: a partition's root directory. */
package weblogic.management;

public class PartitionDir implements RuntimeDir
{
  private final String root;

  public PartitionDir(String root)
  {
    this.root = root;
  }

  public String getRootDir()
  {
    return root;
  }
}
