/* Stand-in of the host server core: a subject (a cached part of the server that changes), its name and expiry. */
package zendatra.server;

public class SubjectData
{
  public String m_name;
  /** How long, in milliseconds, a change of the subject stays pending. */
  public long m_timeout;
}
