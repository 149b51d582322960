/* Stand-in of the proof-reading library: walks the words of a text (runs of letters, digits, '.', '\'' and '-'). */
package oracle.proofreader.service;

public class SpellCheckParser
{
  String m_text;
  int m_cursor = -1;
  int m_end = 0;
  String m_previous;

  public SpellCheckParser(String text)
  {
    m_text = text;
    nextWord();
  }

  static boolean isWordChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '\'' || c == '-' || c == '.';
  }

  /** Moves to the next word; getWord is null after the last one. */
  public void nextWord()
  {
    if (m_cursor >= 0 && m_cursor < m_text.length())
    {
      m_previous = getWord();
    }
    int i = m_end;
    while (i < m_text.length() && !Character.isLetterOrDigit(m_text.charAt(i)))
    {
      i++;
    }
    int end = i;
    while (end < m_text.length() && isWordChar(m_text.charAt(end)))
    {
      end++;
    }
    while (end > i && !Character.isLetterOrDigit(m_text.charAt(end - 1)))
    {
      end--;
    }
    m_cursor = i;
    m_end = Math.max(end, i + 1);
  }

  public String getWord()
  {
    return (m_cursor < m_text.length()) ? m_text.substring(m_cursor, Math.min(m_end, m_text.length())) : null;
  }

  /** The offset of the current word in the text. */
  public int getCursor()
  {
    return m_cursor;
  }
}
