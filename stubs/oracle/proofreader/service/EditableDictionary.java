/*
 * Stand-in of the proof-reading library: a user's own dictionary, kept as XML
 * (<dictionary locale="..."><word>...</word>...</dictionary>), with the words added and deleted
 * since it was loaded.
 */
package oracle.proofreader.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class EditableDictionary
{
  Locale m_locale;
  Set<String> m_words = new LinkedHashSet<String>();
  List<String> m_added = new ArrayList<String>();
  List<String> m_deleted = new ArrayList<String>();

  public EditableDictionary(Locale locale, String[] words)
  {
    m_locale = locale;
    for (String w : words)
    {
      m_words.add(w);
    }
  }

  public EditableDictionary(InputStream in) throws Exception
  {
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    m_locale = Locale.forLanguageTag(doc.getDocumentElement().getAttribute("locale"));
    NodeList words = doc.getElementsByTagName("word");
    for (int i = 0; i < words.getLength(); i++)
    {
      m_words.add(words.item(i).getTextContent());
    }
  }

  public void addWord(String word)
  {
    if (m_words.add(word))
    {
      m_added.add(word);
    }
  }

  public void deleteWord(String word)
  {
    if (m_words.remove(word))
    {
      m_deleted.add(word);
    }
  }

  public List<String> getAddedWords()
  {
    return m_added;
  }

  public List<String> getDeletedWords()
  {
    return m_deleted;
  }

  public void save(OutputStream out) throws java.io.IOException
  {
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dictionary locale=\"")
      .append(m_locale == null ? "" : m_locale.toLanguageTag()).append("\">\n");
    for (String w : m_words)
    {
      sb.append("  <word>").append(w.replace("&", "&amp;").replace("<", "&lt;")).append("</word>\n");
    }
    out.write(sb.append("</dictionary>\n").toString().getBytes(StandardCharsets.UTF_8));
    m_added.clear();
    m_deleted.clear();
  }

  boolean contains(String word)
  {
    return m_words.contains(word);
  }
}
