/*
 * Stand-in of the proof-reading library: the word list of a language. It is read from the plain
 * word-list file (one word a line) that the system property proofreader.dictionary.LANG, else
 * proofreader.dictionary, else /usr/share/dict/words names; without one the language is
 * unsupported.
 */
package oracle.proofreader.service;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LanguageDictionary
{
  Set<String> m_words = new HashSet<String>();

  public static LanguageDictionary getDictionary(Locale locale, String variant) throws UnsupportedException
  {
    String path = System.getProperty("proofreader.dictionary." + locale.getLanguage(),
      System.getProperty("proofreader.dictionary", "/usr/share/dict/words"));
    if (!new File(path).isFile())
    {
      throw new UnsupportedException("no dictionary for " + locale + " (" + path + ")");
    }
    LanguageDictionary dict = new LanguageDictionary();
    try
    {
      for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8))
      {
        if (!line.trim().isEmpty())
        {
          dict.m_words.add(line.trim());
        }
      }
    }
    catch (IOException e)
    {
      throw new UnsupportedException(e.getMessage());
    }
    return dict;
  }
}
