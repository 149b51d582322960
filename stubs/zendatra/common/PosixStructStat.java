/* Stand-in of the host server core: the facts lstat gives of a file (mode bits and link count). */
package zendatra.common;

public class PosixStructStat
{
  public int st_mode;
  public int st_nlink;
  public long st_size;
}
