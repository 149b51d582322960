/* Stand-in of the host server core: loads resources. The stand-in holds no localized strings: a message reads as its keys. */
package zendatra.resource;

public class ResourceLoader
{
  public static void loadLocalizationStrings(String resDir, String dataDir, Object options)
  {
  }
}
