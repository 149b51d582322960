/* Stand-in of the proof-reading library: the words suggested for a misspelled word, best first. */
package oracle.proofreader.service;

import java.util.ArrayList;
import java.util.List;

public class SuggestionList
{
  List<String> m_words = new ArrayList<String>();

  public int size()
  {
    return m_words.size();
  }

  public String wordAt(int i)
  {
    return m_words.get(i);
  }
}
