/* Stand-in of the document scrubbing library: an option of a part of a document that can be scrubbed. */
package net.bitform.api.options;

public class ScrubOption
{
  /** What to do with the part. */
  public enum Action { NONE, SCRUB, ANALYZE }

  /** What was found and done. */
  public enum Reaction { DOESNOTEXIST, EXISTS, SCRUBBED }

  public final String m_name;

  public ScrubOption(String name)
  {
    m_name = name;
  }
}
