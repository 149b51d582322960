/* Stand-in of the proof-reading library: checks the words a parser gives. */
package oracle.proofreader.service;

public interface SpellCheckSession
{
  /** No further word to check. */
  int END = 1;
  int REPLACE = 2;
  int CAPITALIZATION = 4;
  int DOUBLED_WORD = 8;
  int MISSPELLED = 0x10;

  SpellCheckParser getParser(String text);

  /**
   * Stops at the next word with a fault, from the parser's current word on, and gives its kind
   * (a replacement in suggestion where there is one); END once the text is done.
   */
  int check(SpellCheckParser parser, StringBuffer suggestion);

  SuggestionList suggest(String word, int max);
}
