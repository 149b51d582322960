/*
 * Stand-in of the host server core: the content server's handling of a conversion job returned by
 * the refinery; the filters of processRefineryConversionResults get it with the job's directory.
 */
package zendatra.refinery;

public class PostConversionActions
{
  /** The directory the returned job's files were unpacked to. */
  public String m_tempDir;
}
