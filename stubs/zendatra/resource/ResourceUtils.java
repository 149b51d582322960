/*
 * Stand-in of the host server core: reads and writes data binders as .hda files, the text form
 * of the server's data: "@Properties LocalData" with key=value lines, and "@ResultSet NAME" with
 * the number of fields, the field names and then the values, one a line, and "@OptionList NAME"
 * with its values, one a line, each section closed by "@end". Backslash, carriage return and newline are escaped in values. With IsStripPasswords=1
 * a written binder's passwords are encrypted (CryptoPasswordUtils).
 */
package zendatra.resource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.conversion.CryptoPasswordUtils;
import zendatra.conversion.PasswordInfo;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;

public class ResourceUtils
{
  static String path(String dir, String file)
  {
    if (dir == null || dir.isEmpty())
    {
      return file;
    }
    boolean slash = dir.endsWith("/") || file.startsWith("/");
    return dir + (slash ? "" : "/") + file;
  }

  /** The binder of dir/file; null when there is no such file. */
  public static DataBinder readDataBinder(String dir, String file) throws ServiceException
  {
    File f = new File(path(dir, file));
    return f.isFile() ? readDataBinderFromPath(f.getPath()) : null;
  }

  public static DataBinder readDataBinderFromPath(String path) throws ServiceException
  {
    try (Reader r = Files.newBufferedReader(new File(path).toPath(), StandardCharsets.UTF_8))
    {
      DataBinder binder = new DataBinder();
      receive(binder, new BufferedReader(r));
      return binder;
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csResourceUtilsFileReadError", null, path));
    }
  }

  /** As serializeDataBinder(dir, file, ...) for the file given. */
  public static boolean serializeDataBinder(File file, DataBinder binder, boolean isWrite, boolean mustExist)
    throws ServiceException
  {
    return serializeDataBinder(null, file.getPath(), binder, isWrite, mustExist);
  }

  /** Writes the binder to dir/file, or with isWrite false reads it from there into the binder. */
  public static boolean serializeDataBinder(String dir, String file, DataBinder binder,
    boolean isWrite, boolean mustExist) throws ServiceException
  {
    File f = new File(path(dir, file));
    if (!isWrite)
    {
      if (!f.isFile())
      {
        if (mustExist)
        {
          throw new ServiceException(LocaleUtils.encodeMessage("csResourceUtilsFileReadError", null, f.getPath()));
        }
        return false;
      }
      binder.merge(readDataBinderFromPath(f.getPath()));
      return true;
    }
    if ("1".equals(binder.getLocal("IsStripPasswords")))
    {
      // passwords are written encrypted, each password field with its NAMEEncoding
      for (String key : binder.getLocalData().stringPropertyNames())
      {
        String encoding = binder.getLocal(key + "Encoding");
        if (CryptoPasswordUtils.isPasswordField(key, new String[1]) && (encoding == null || encoding.isEmpty() || encoding.equals("ClearText")))
        {
          binder.putLocal(key, CryptoPasswordUtils.encrypt(
            new PasswordInfo(binder.getLocal("PasswordScope"), key, binder.getLocal(key))));
          binder.putLocal(key + "Encoding", "AES");
        }
      }
    }
    f.getAbsoluteFile().getParentFile().mkdirs();
    try (java.io.Writer out = new java.io.OutputStreamWriter(new FileOutputStream(f), java.nio.charset.StandardCharsets.UTF_8))
    {
      // through the binder, so a binder that streams more after its data writes that too
      binder.sendWithEncoding(out, "UTF8");
      return true;
    }
    catch (IOException e)
    {
      throw new ServiceException(e, LocaleUtils.encodeMessage("csResourceUtilsFileWriteError", null, f.getPath()));
    }
  }

  public static DataBinder parse(String text) throws IOException
  {
    DataBinder binder = new DataBinder();
    receive(binder, new BufferedReader(new StringReader(text)));
    return binder;
  }

  public static void receive(DataBinder binder, BufferedReader reader) throws IOException
  {
    String line;
    while ((line = reader.readLine()) != null)
    {
      if (line.startsWith("@Properties"))
      {
        while ((line = reader.readLine()) != null && !line.equals("@end"))
        {
          int eq = line.indexOf('=');
          if (eq > 0)
          {
            binder.putLocal(line.substring(0, eq), unescape(line.substring(eq + 1)));
          }
        }
      }
      else if (line.startsWith("@OptionList "))
      {
        String name = line.substring("@OptionList ".length()).trim();
        Vector list = new Vector();
        while ((line = reader.readLine()) != null && !line.equals("@end"))
        {
          list.add(unescape(line));
        }
        binder.addOptionList(name, list);
      }
      else if (line.startsWith("@ResultSet "))
      {
        String name = line.substring("@ResultSet ".length()).trim();
        int count = Integer.parseInt(reader.readLine().trim());
        String[] fields = new String[count];
        for (int i = 0; i < count; i++)
        {
          fields[i] = reader.readLine().trim().split(" ")[0];
        }
        DataResultSet rset = new DataResultSet(fields);
        Vector row = null;
        while ((line = reader.readLine()) != null && !line.equals("@end"))
        {
          if (row == null)
          {
            row = new Vector();
          }
          row.add(unescape(line));
          if (row.size() == count)
          {
            rset.addRow(row);
            row = null;
          }
        }
        rset.first();
        binder.addResultSet(name, rset);
      }
    }
  }

  public static void writeDataBinderToStream(OutputStream out, DataBinder binder, int flags)
    throws IOException
  {
    Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
    w.write("<?hda version=\"11\" jcharset=UTF8 encoding=utf-8?>\n@Properties LocalData\n");
    for (String key : binder.getLocalData().stringPropertyNames())
    {
      w.write(key + "=" + escape(binder.getLocal(key)) + "\n");
    }
    w.write("@end\n");
    for (Object o : binder.getResultSets().entrySet())
    {
      Map.Entry entry = (Map.Entry) o;
      ResultSet rset = (ResultSet) entry.getValue();
      if (rset == null)
      {
        continue;
      }
      w.write("@ResultSet " + entry.getKey() + "\n" + rset.getNumFields() + "\n");
      for (int i = 0; i < rset.getNumFields(); i++)
      {
        w.write(rset.getFieldName(i) + "\n");
      }
      int current = (rset instanceof DataResultSet) ? ((DataResultSet) rset).getCurrentRow() : 0;
      for (boolean more = rset.first(); more; more = rset.next())
      {
        for (int i = 0; i < rset.getNumFields(); i++)
        {
          w.write(escape(rset.getStringValue(i)) + "\n");
        }
      }
      if (rset instanceof DataResultSet)
      {
        ((DataResultSet) rset).setCurrentRow(current);
      }
      w.write("@end\n");
    }
    for (Object name : java.util.Collections.list(binder.getOptionLists()))
    {
      w.write("@OptionList " + name + "\n");
      for (Object value : binder.getOptionList((String) name))
      {
        w.write(escape(String.valueOf(value)) + "\n");
      }
      w.write("@end\n");
    }
    w.flush();
  }

  static String escape(String value)
  {
    return (value == null) ? "" : value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
  }

  static String unescape(String value)
  {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length())
      {
        char n = value.charAt(++i);
        out.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
      }
      else
      {
        out.append(c);
      }
    }
    return out.toString();
  }
}
