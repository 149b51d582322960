/* Stand-in of the host server core: a resource or script that does not parse. */
package zendatra.common;

public class ParseSyntaxException extends Exception
{
  /** Where the parse failed, when known. */
  public ParseLocationInfo m_parseInfo;

  public ParseSyntaxException(String msg)
  {
    super(msg);
  }

  public ParseSyntaxException(ParseLocationInfo info, String msg)
  {
    super(msg + ((info == null) ? "" : " (" + info.m_fileName + ", line " + info.m_parseLine + ")"));
    m_parseInfo = info;
  }
}
