/*
 * Stand-in of the PostScript distiller (stubs/bin/distiller POSTSCRIPT PDF): a PDF of the text the
 * PostScript shows, its string literals a line each.
 */
package converters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Distiller
{
  public static void main(String[] args) throws Exception
  {
    String ps = new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.ISO_8859_1);
    List<String> lines = new ArrayList<>();
    Matcher m = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*show").matcher(ps);
    while (m.find())
    {
      lines.add(m.group(1).replaceAll("\\\\(.)", "$1"));
    }
    ToolFiles.writeTextPdf(lines, new File(args[1]));
  }
}
