/*
 * Stand-in of the proof-reading library: spell checking against a language dictionary and a
 * user's dictionary, under the session options. Words are matched as written or, unless the
 * session is case sensitive, in lower case; a word found only capitalized is a capitalization
 * fault; a word repeated right after itself is a doubled word (REPORT_DOUBLED_WORD_OPT).
 * Suggestions are the dictionary words one or two edits away, nearest first.
 */
package oracle.proofreader.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProofReaderSession implements SpellCheckSession
{
  public static final Object ALLOW_ACCENTED_CAPS_OPT = "ALLOW_ACCENTED_CAPS_OPT";
  public static final Object CASE_SENSTIVE_OPT = "CASE_SENSTIVE_OPT";
  public static final Object IGNORE_ALL_CAPS_WORD_OPT = "IGNORE_ALL_CAPS_WORD_OPT";
  public static final Object IGNORE_DOMAIN_NAMES_OPT = "IGNORE_DOMAIN_NAMES_OPT";
  public static final Object IGNORE_HTML_TAGS_OPT = "IGNORE_HTML_TAGS_OPT";
  public static final Object IGNORE_MIXED_CASE_OPT = "IGNORE_MIXED_CASE_OPT";
  public static final Object IGNORE_MIXED_DIGITS_OPT = "IGNORE_MIXED_DIGITS_OPT";
  public static final Object IGNORE_NON_ALPHA_WORD_OPT = "IGNORE_NON_ALPHA_WORD_OPT";
  public static final Object REPORT_DOUBLED_WORD_OPT = "REPORT_DOUBLED_WORD_OPT";
  public static final Object SPLIT_CONTRACTED_WORDS_OPT = "SPLIT_CONTRACTED_WORDS_OPT";
  public static final Object SPLIT_WORDS_OPT = "SPLIT_WORDS_OPT";
  public static final Object STRIP_POSSESSIVES_OPT = "STRIP_POSSESSIVES_OPT";
  public static final Object SUGGEST_SPLIT_WORDS_OPT = "SUGGEST_SPLIT_WORDS_OPT";

  LanguageDictionary m_language;
  EditableDictionary m_user;
  Map m_options;

  public ProofReaderSession(LanguageDictionary language, EditableDictionary user, Map options)
  {
    m_language = language;
    m_user = user;
    m_options = options;
  }

  boolean option(Object opt)
  {
    return m_options != null && Boolean.TRUE.equals(m_options.get(opt));
  }

  public SpellCheckParser getParser(String text)
  {
    return new SpellCheckParser(text);
  }

  boolean known(String word)
  {
    return m_language.m_words.contains(word) || (m_user != null && m_user.contains(word));
  }

  boolean ignored(String word)
  {
    boolean hasDigit = !word.equals(word.replaceAll("[0-9]", ""));
    boolean hasLetter = !word.equals(word.replaceAll("\\p{L}", ""));
    return (option(IGNORE_ALL_CAPS_WORD_OPT) && word.equals(word.toUpperCase()) && hasLetter)
      || (option(IGNORE_MIXED_DIGITS_OPT) && hasDigit && hasLetter)
      || (option(IGNORE_NON_ALPHA_WORD_OPT) && !hasLetter)
      || (option(IGNORE_DOMAIN_NAMES_OPT) && word.indexOf('.') > 0)
      || (option(IGNORE_MIXED_CASE_OPT) && word.length() > 1
        && !word.substring(1).equals(word.substring(1).toLowerCase()));
  }

  public int check(SpellCheckParser parser, StringBuffer suggestion)
  {
    suggestion.setLength(0);
    for (String word; (word = parser.getWord()) != null; parser.nextWord())
    {
      if (option(REPORT_DOUBLED_WORD_OPT) && word.equalsIgnoreCase(parser.m_previous))
      {
        return DOUBLED_WORD;
      }
      if (known(word) || ignored(word))
      {
        continue;
      }
      String lower = word.toLowerCase();
      String capital = lower.isEmpty() ? lower : Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
      if (!option(CASE_SENSTIVE_OPT) && known(lower))
      {
        continue;
      }
      if (!word.equals(capital) && known(capital))
      {
        suggestion.append(capital);
        return CAPITALIZATION;
      }
      return MISSPELLED;
    }
    return END;
  }

  public SuggestionList suggest(String word, int max)
  {
    SuggestionList list = new SuggestionList();
    String w = word.toLowerCase();
    List<List<String>> byDistance = new ArrayList<List<String>>();
    byDistance.add(new ArrayList<String>());
    byDistance.add(new ArrayList<String>());
    for (String candidate : m_language.m_words)
    {
      if (Math.abs(candidate.length() - w.length()) <= 2)
      {
        int d = distance(w, candidate.toLowerCase());
        if (d >= 1 && d <= 2)
        {
          byDistance.get(d - 1).add(candidate);
        }
      }
    }
    for (List<String> words : byDistance)
    {
      java.util.Collections.sort(words);
      for (String s : words)
      {
        if (list.size() < max)
        {
          list.m_words.add(s);
        }
      }
    }
    return list;
  }

  static int distance(String a, String b)
  {
    int[] prev = new int[b.length() + 1];
    int[] cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++)
    {
      prev[j] = j;
    }
    for (int i = 1; i <= a.length(); i++)
    {
      cur[0] = i;
      for (int j = 1; j <= b.length(); j++)
      {
        cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
      }
      int[] t = prev;
      prev = cur;
      cur = t;
    }
    return prev[b.length()];
  }
}
