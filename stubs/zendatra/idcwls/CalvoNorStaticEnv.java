/* Stand-in of the host server core: the settings of the servlet the server runs in. */
package zendatra.idcwls;

public class CalvoNorStaticEnv
{
  /** The CGI path of the server, in lower case. */
  public static String m_lowerCaseCgiPathRoot = "/cs/idcplg";
}
