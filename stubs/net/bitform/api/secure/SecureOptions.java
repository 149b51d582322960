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

  public static final Option<Number> RequestTimeout = new Option<>("RequestTimeout");
  /** Only the document's properties are read or changed. */
  public static final Option<Boolean> PropertiesOnly = new Option<>("PropertiesOnly");
  /** Where an analysis goes: ToHandler, the ElementHandler's calls. */
  public static final Option<OutputTypeOption> OutputType = new Option<>("OutputType");
  public static final Option<net.bitform.api.elements.BaseElementHandler> ElementHandler = new Option<>("ElementHandler");

  public enum OutputTypeOption { ToHandler }
  public static final Option<Boolean> JustAnalyze = new Option<>("JustAnalyze");
  /** The files of AssembleFileList are put together into one document, the ExportDocument. */
  public static final Option<Boolean> JustAssemble = new Option<>("JustAssemble");
  public static final Option<File[]> AssembleFileList = new Option<>("AssembleFileList");
  public static final Option<File> ExportDocument = new Option<>("ExportDocument");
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
    public enum Action { None, Remove, Scrub, AddOrReplace }

    public static final Option<Action> defaultAction = new Option<>("Properties.defaultAction");

    /** A custom text property of the document: what to do with it, and its new value. */
    public static class StringProperty
    {
      public final String m_name;
      public final Option<Action> action;
      public final Option<String> newValue;

      StringProperty(String name)
      {
        m_name = name;
        action = new Option<>("Properties." + name + ".action");
        newValue = new Option<>("Properties." + name + ".newValue");
      }
    }

    /** The property of that name (the description is the library's, unused here). */
    public static StringProperty newStringProperty(String name, String description)
    {
      return new StringProperty(name);
    }
  }
}
