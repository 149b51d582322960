/* Stand-in of the document scrubbing library: the options of a request and the results of its response. */
package net.bitform.api.secure;

import java.io.File;
import net.bitform.api.options.ScrubOption;

public class SecureOptions
{
  /** A typed option or result, by name. */
  public static class Option<T>
  {
    public final String m_name;

    public Option(String name)
    {
      m_name = name;
    }
  }

  /** A document format. */
  public static class Format
  {
    protected String m_name;

    public Format(String name)
    {
      m_name = name;
    }

    public String getName()
    {
      return m_name;
    }
  }

  public static final Option<Long> RequestTimeout = new Option<>("RequestTimeout");
  public static final Option<Boolean> JustAnalyze = new Option<>("JustAnalyze");
  public static final Option<File> SourceDocument = new Option<>("SourceDocument");
  public static final Option<File> ScrubbedDocument = new Option<>("ScrubbedDocument");
  public static final Option<ScrubOption.Action> DefaultScrubBehavior = new Option<>("DefaultScrubBehavior");
  public static final Option<Boolean> WasProcessed = new Option<>("WasProcessed");
  public static final Option<Format> SourceFormat = new Option<>("SourceFormat");
  /** Macros and code in the document (the VBA project of an Office file). */
  public static final ScrubOption MacrosAndCode = new ScrubOption("MacrosAndCode");
  /** Weak protections (passwords that protect nothing); none is removed here. */
  public static final ScrubOption WeakProtections = new ScrubOption("WeakProtections");

  /** The document's properties. */
  public static class Properties
  {
    public enum Action { None, Remove }

    public static final Option<Action> defaultAction = new Option<>("Properties.defaultAction");
  }
}
