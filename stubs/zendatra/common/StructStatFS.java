/* Stand-in of the host server core: the facts statfs gives of a file system (block size, free blocks, total and free files). */
package zendatra.common;

public class StructStatFS
{
  public long f_bsize;
  public long f_bavail;
  public long f_files;
  public long f_ffree;
}
