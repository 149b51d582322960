/*
 * Static, stateless string helpers for file paths. They convert separators to backslashes, split a
 * path at its last forward slash and replace characters a DOS name cannot hold. They also find,
 * strip or change a file extension.
 */
package cymevik.utils;

public class DosFileUtils
{

    public static String switchToOldStyleSlashes(String inPath, boolean isPathDir)
    {
        int length = inPath.length();
        StringBuffer buff = new StringBuffer(length);
        int index = 0;
        for(index = 0; index < length;)
        {
            char ch = inPath.charAt(index);
            // A run of slashes of either kind becomes one backslash, and every other character is
            // copied. Example: C:/dir//sub\f.txt becomes C:\dir\sub\f.txt. The inner loop stops on
            // the first non-slash without consuming it, so the outer loop resumes on that
            // character.
            switch(ch)
            {
            case 47: // '/'
            case 92: // '\\'
                // collapse a run of slashes into a single backslash
                for(;(ch == '\\' || ch == '/') && ++index < length;)
                    ch = inPath.charAt(index);

                buff.append('\\');
                break;

            default:
                buff.append(ch);
                index++;
                break;
            }
        }

        // Appends a backslash unless the converted text already ends with one. Empty input
        // stays empty.
        if(isPathDir)
        {
            length = buff.length();
            if(length > 0)
            {
                char ch = buff.charAt(length - 1);
                if(ch != '\\')
                    buff.append('\\');
            }
        }
        return buff.toString();
    }


    public static String getFileName(String strPath)
    {
        return getFileNameEx(strPath, true);
    }

    public static String getPath(String strPath)
    {
        return getFileNameEx(strPath, false);
    }

    public static String makeCleanDOSName(String raw)
    {
        int count = raw.length();
        // Scanning starts at index 2 to pass over a drive prefix such as C:. Replacement is
        // applied only after the first two characters, so the prefix stays intact.
        // Example: C:a.b becomes C:a_b. The length never changes, so count stays
        // valid.
        for(int i = 2; i < count; i++)
        {
            char c = raw.charAt(i);
            if(c == ':' || c == '*' || c == '"' || c == '<' || c == '>' || c == '|' || c == '.')
                raw = raw.substring(0, 2) + raw.substring(2).replace(c, '_');
        }

        return raw;
    }

  public static String changeFileExt(String fileName, String ext)
  {
    // Example: a/b.txt with pdf gives a/b.pdf, and a name without an extension just gets .pdf
    // appended.
    String base = getBaseFileName(fileName);
    return base + "." + ext;
  }

  public static String getBaseFileName(String fileName)
  {
    int dotindx = getFileDotIndex(fileName);
    if(dotindx > 0)
    {
      return fileName.substring(0, dotindx);
    } else
    {
      return fileName;
    }
  }

  public static String getFileExtension(String fileName)
  {
    int dotindx = getFileDotIndex(fileName);
    if(dotindx > 0)
    {
      return fileName.substring(dotindx + 1);
    } else
    {
      return "";
    }
  }

  // index of the extension dot in the path, or 0 if there is none
  protected static int getFileDotIndex(String fileName)
  {
    // Only the part after the last forward slash is searched, so a dot in a directory name is
    // ignored. Example: dir.v2/name.txt gives fileindx 6 and a dot at 4 in name.txt, so the result
    // is 4 + 7 = 11. A dot at position 0, as in .profile, counts as no extension.
    int dotindx = 0;
    int fileindx = fileName.lastIndexOf('/');
    if(fileindx > 0)
    {
      String filename = fileName.substring(fileindx + 1);
      dotindx = filename.lastIndexOf('.');
      if(dotindx > 0)
        dotindx += fileindx + 1;
    } else
    {
      dotindx = fileName.lastIndexOf('.');
    }
    return dotindx >= 1 ? dotindx : 0;
  }

    protected static String getFileNameEx(String strPath, boolean bNameOnly)
    {
        // Only forward slashes count. With none, lastIndexOf gives -1, so the name is the whole
        // string and the path is empty. A returned path keeps its trailing slash.
        int ichIndex = strPath.lastIndexOf("/");
        if(bNameOnly)
            return strPath.substring(ichIndex + 1);
        else
            return strPath.substring(0, ichIndex + 1);
    }

    public static Object idcVersionInfo(Object o)
    {
        return idcVersion;
    }

    private static final String idcVersion = "releaseInfo=dev,releaseRevision=$Rev: 59949 $";

}
