/*
 * The names the imaging security gives its resource types and resources in the policy store: a
 * definition type's resource type is named after the type, a definition's resource after its
 * type and id ("Application_42"), and the documents of an application after the application's id.
 */
package oracle.imaging.security.opss;

import java.util.Arrays;
import java.util.List;

public class ResourceConstants
{
  public static final String RESOURCE_PERM_CLASS = "oracle.security.jps.ResourcePermission";

  /** The id of a definition from its resource's name. */
  public static long getDefinitionId(String resourceName)
  {
    return Long.parseLong(resourceName.substring(resourceName.lastIndexOf('_') + 1));
  }

  /** The resource type of a kind of definition: args {type}. */
  public static class DefinitionResourceType
  {
    public static String formatName(String[] args)
    {
      return args[0];
    }

    public static String formatDisplayName(String[] args)
    {
      return args[0] + " definitions";
    }

    public static String formatDescription(String[] args)
    {
      return "Rights on " + args[0] + " definitions";
    }

    public static List<String> getActions()
    {
      return Arrays.asList("view", "modify", "delete", "grantAccess");
    }
  }

  /** The resource of one definition: args {type, id} for its name, {type, name} for its texts. */
  public static class DefinitionResource
  {
    public static String formatName(String[] args)
    {
      return args[0] + "_" + args[1];
    }

    public static String formatDisplayName(String[] args)
    {
      return args[0] + " " + args[1];
    }

    public static String formatDescription(String[] args)
    {
      return "Rights on " + args[0] + " " + args[1];
    }
  }

  /** The resource type of the applications' documents: no args. */
  public static class DocumentResourceType
  {
    public static String formatName(String[] args)
    {
      return "Document";
    }

    public static String formatDisplayName(String[] args)
    {
      return "Documents";
    }

    public static String formatDescription(String[] args)
    {
      return "Rights on the documents of an application";
    }

    public static List<String> getActions()
    {
      return Arrays.asList("view", "write", "delete", "grantAccess", "lockAdministrator", "annotateStandard",
        "annotateRestricted", "annotateHidden");
    }
  }

  /** The resource of one application's documents: args {application id} for its name, {application, group} for its texts. */
  public static class DocumentResource
  {
    public static String formatName(String[] args)
    {
      return "Document_" + args[0];
    }

    public static String formatDisplayName(String[] args)
    {
      return "Documents of " + args[0] + " (" + args[1] + ")";
    }

    public static String formatDescription(String[] args)
    {
      return "Rights on the documents of " + args[0] + " (" + args[1] + ")";
    }
  }
}
