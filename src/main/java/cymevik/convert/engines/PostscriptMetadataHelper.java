/*
 * Appends a PDF DOCINFO pdfmark block to the end of an existing PostScript job, so the resulting
 * PDF carries title, subject, author and keyword entries. The public entry point first works out
 * the four values and then writes them. The values come from the conversion properties, or from
 * pdf keys in the serialized additional data of earlier steps when that data is present. Each
 * value is trimmed and then either escaped as plain text or turned into octal-escaped UTF-16. The
 * shared flag m_includeSignatureBit is set by each encoding call and read right after it, so
 * cleaning and writing must stay interleaved per field.
 */
package cymevik.convert.engines;

import zendatra.common.FileUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.shared.SharedObjects;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PostscriptMetadataHelper
{
  /**
   * Path of the PostScript job; the block is appended to it and the existing content is kept.
   */
  protected String m_psFile;
  protected Properties m_convProps;
  /**
   * Serialized data binder text from earlier steps; when null, the conversion properties alone
   * supply the values.
   */
  protected String m_prevAdditionalData;

  protected String m_docTitle;
  protected String m_docSubject;
  protected String m_docAuthor;
  protected String m_docKeyword;

  /**
   * Set by every cleanForPostscript call and describing only the value that call returned: true
   * means that value is octal UTF-16 and needs the signature bytes in front of it.
   */
  protected boolean m_includeSignatureBit;
  protected final String PS_CREATOR_NAME = "Oracle IBR";


  PostscriptMetadataHelper(String psFile, Properties convProps, String prevAdditionalData)
  {
    m_psFile = psFile;
    m_convProps = convProps;
    m_prevAdditionalData = prevAdditionalData;
  }

  public void appendDocInfoPdfMarkToPsJob() throws IOException
  {
    // The values must be computed first, since the writer reads the four fields directly.
    computeDocInfo();
    appendDocInfoPdfMark();
  }

  /**
   * Gather doc info required for pdfmark
   * The values taken from dDocTitle, dDocName and dDocAuthor are replaced
   * by the pdf values found in the additional data of previous steps.
   *
   * @throws IOException
   *
   */
  protected void computeDocInfo() throws IOException
  {
    // Reset first so that, with the environment flag off, every field is empty; the cleaner turns
    // empty into null and the writer then emits only the creator entry.
    m_docTitle = "";
    m_docSubject = "";
    m_docAuthor = "";
    m_docKeyword = "";

    boolean insertData = SharedObjects.getEnvValueAsBoolean("PutDocInfoInPDFHeader", true);

    if(insertData)
    {
      m_docTitle = m_convProps.getProperty("dDocTitle");
      m_docSubject = m_convProps.getProperty("dDocName");
      m_docAuthor = m_convProps.getProperty("dDocAuthor");
      m_docKeyword = "";

      if(m_prevAdditionalData != null)
      {
        // retrieve additional data from previous steps
        BufferedReader br = new BufferedReader(new StringReader(m_prevAdditionalData));
        DataBinder data = new DataBinder();
        // Parses the binder text; its local data is where the pdf keys are looked up.
        data.receive(br);
        Properties p = data.getLocalData();

        if(p != null)
        {
          String title = p.getProperty("pdfTitle");
          String subject = p.getProperty("pdfSubject");
          String author = p.getProperty("pdfAuthor");
          String keyword = p.getProperty("pdfKeywords");

          // When local data exists, all four fields are replaced outright, even by null, so a
          // missing pdf key drops that entry rather than falling back to the dDoc value.
          m_docTitle = title;
          m_docSubject = subject;
          m_docAuthor = author;
          m_docKeyword = keyword;
        }
      }
    }
  }

  /**
   * Write pdfmark
   *
   * @throws IOException
   */
  protected void appendDocInfoPdfMark() throws IOException
  {
    // Opened in append mode; the whole block is built in memory and written in one call at the
    // end.
    FileOutputStream fos = new FileOutputStream(m_psFile, true);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    PrintStream ps = new PrintStream(baos);
    // The leading empty line keeps the block from joining the last line of the existing job.
    ps.println("");
    ps.println("[");
    ps.println("/Creator (Oracle IBR)");

    // The signature flag must be read right after cleaning this value; reordering the calls would
    // pair a value with another field's flag.
    String cleanParam = cleanForPostscript(m_docTitle);
    if(cleanParam != null)
    {
      ps.print("/Title (");

      if(m_includeSignatureBit)
      {
        // Written straight into the byte buffer so the signature sits between the opening
        // parenthesis and the octal text.
        baos.write(FileUtils.UNICODE_BIG_SIGNATURE);
      }

      ps.print(cleanParam);
      ps.println(")");
    }

    cleanParam = cleanForPostscript(m_docSubject);
    if(cleanParam != null)
    {
      ps.print("/Subject (");

      if(m_includeSignatureBit)
      {
        baos.write(FileUtils.UNICODE_BIG_SIGNATURE);
      }

      ps.print(cleanParam);
      ps.println(")");
    }

    cleanParam = cleanForPostscript(m_docAuthor);
    if(cleanParam != null)
    {
      ps.print("/Author (");

      if(m_includeSignatureBit)
      {
        baos.write(FileUtils.UNICODE_BIG_SIGNATURE);
      }

      ps.print(cleanParam);
      ps.println(")");
    }

    cleanParam = cleanForPostscript(m_docKeyword);
    if(cleanParam != null)
    {
      ps.print("/Keywords (");

      if(m_includeSignatureBit)
      {
        baos.write(FileUtils.UNICODE_BIG_SIGNATURE);
      }

      ps.print(cleanParam);
      ps.println(")");
    }

    // Closes the array opened by the bracket above; for example, a title "A(B)" ends up as "/Title
    // (A\(B\))".
    ps.println("/DOCINFO pdfmark");

    try
    {
      baos.writeTo(fos);
    }
    finally
    {
      fos.close();
    }
  }

  /**
   * clean the string in order to control Postscript' special characters and
   * check character encoding. String is trimmed and converted.
   *
   * Strings with characters above 0x80 (or all strings, if octal encoding is
   * forced) are encoded as UTF-16 bytes written as octal escapes, without
   * the byte order mark; the caller writes the big endian signature in front.
   * The generated String will then be as \000T\000h\000i\000s...
   */
  protected String cleanForPostscript(String str)
  {
    // check blank and null string
    if (str != null)
    {
      str = str.trim();
    }
    if ((str != null) && (str.length() != 0))
    {
      // When forced, every non-empty value takes the octal path, plain ASCII included, and so also
      // gets the signature.
      boolean forceOctal = SharedObjects.getEnvValueAsBoolean("ForceOctalEncodedPDFMark", false);
      boolean isClean = false;
      if(!forceOctal)
      {
        isClean = is7bitClean(str);
      }

      if (isClean)
      {
        // no double byte chars
        m_includeSignatureBit = false;
        // Backslash is escaped first, so the backslashes added for the later characters are not
        // escaped a second time.
        char[] CHARS_TO_ESCAPE =
        {'\\', '(', ')', '"', '\''};
        for (int i = 0; i < CHARS_TO_ESCAPE.length; i++)
        {
          // should be escaped
          str = escape(CHARS_TO_ESCAPE[i], str);
        }
      }
      else
      {
        m_includeSignatureBit = true;
        try
        {
          // escape all bytes
          byte[] byteBuf = str.getBytes("UTF16");
          StringBuffer encoded = new StringBuffer();
          // skip leading 2 bytes (the big signature)
          for (int i = 2; i < byteBuf.length; i++)
          {
            byte b = byteBuf[i];
            // Masking with 0xff maps the signed byte to 0..255, so 0xE9 becomes 233, octal "351",
            // instead of a negative value; "é" therefore encodes as "\000\351".
            StringBuffer octal = new StringBuffer(Integer
              .toOctalString((char)b & 0xff));
            int strLength = octal.length();
            if (strLength < 3) // fewer than 3 octal digits, pad with zeros
            {
              // Inserts 3 - strLength zeros, so every escape is a backslash followed by exactly
              // three digits; for example, "0" becomes "000".
              for (int j = 0; j <= 3; j++)
              {
                if (j < 3 - strLength)
                {
                  octal.insert(0, '0');
                }
              }
            }
            octal.insert(0, '\\');
            encoded.append(octal);
          }
          str = encoded.toString();
        }
        catch (UnsupportedEncodingException encErr)
        {
          SystemUtils.dumpException("refinery", encErr);
          // On failure the empty string is still returned with the flag set, so the writer emits
          // an empty entry that carries only the signature.
          str = "";
        }
      }
      return str;
    }
    else
    {
      // nothing to write
      m_includeSignatureBit = false;
      // Null tells the writer to omit this entry entirely.
      return null;
    }
  }

  /**
   * return true if there's no char above 0x80
   *
   * @param str
   * @return
   */
  protected boolean is7bitClean(String str)
  {
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (ch < 0 || ch > 0x80)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Escape the special characters, which in this case, is like backslash
   * and parentheses.
   */
  protected String escape(char espChar, String str)
  {
    // Rebuilds the string one char at a time, putting a backslash before each occurrence of
    // espChar; for example, escape('(', "a(b") gives "a\(b".
    String espStr = new String();
    for (int i = 0; i < str.length(); i++)
    {
      char ch = str.charAt(i);
      if (ch == espChar)
      {
        espStr += "\\" + ch;
      }
      else
      {
        espStr += ch;
      }
    }
    return espStr;
  }

  public static Object idcVersionInfo(Object thisIsDuplicator)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 70035 $";
  }
}
