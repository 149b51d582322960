/* Stand-in of the host server core: loads resources. The stand-in holds no localized strings: a message reads as its keys. */
package zendatra.resource;

public class ResourceLoader
{
  public static void loadLocalizationStrings(String resDir, String dataDir, Object options)
  {
  }

  public static void loadResourceFile(zendatra.common.ResourceContainer container, String path)
    throws zendatra.common.ServiceException
  {
    try (java.io.Reader reader = new java.io.InputStreamReader(new java.io.FileInputStream(path),
      java.nio.charset.StandardCharsets.UTF_8))
    {
      container.parseAndAddResources(reader, path);
    }
    catch (java.io.IOException | zendatra.common.ParseSyntaxException e)
    {
      throw new zendatra.common.ServiceException(e);
    }
  }

  public static String createParseErrorMessage(zendatra.common.ParseSyntaxException e)
  {
    return "!csResourceParseError," + e.getMessage();
  }

  /** Opens a resource file as UTF-8 text; the encoding goes into encoding[0]. */
  public static java.io.BufferedReader openResourceReader(java.io.File file, String[] encoding) throws java.io.IOException
  {
    if (encoding != null && encoding.length > 0)
    {
      encoding[0] = "UTF8";
    }
    return new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(file),
      java.nio.charset.StandardCharsets.UTF_8));
  }
}
