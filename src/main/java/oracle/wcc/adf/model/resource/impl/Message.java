/* One message of the component: its number and the level it is logged at. */
package oracle.wcc.adf.model.resource.impl;

import java.util.logging.Level;

public final class Message
{
  private final int m_Number;
  private final Level m_Level;

  public Message(int number, Level level)
  {
    m_Number = number;
    m_Level = level;
  }

  public int getNumber()
  {
    return m_Number;
  }

  public Level getLevel()
  {
    return m_Level;
  }

  public int getIntLevel()
  {
    return m_Level.intValue();
  }
}
