/*
 * Stand-in of the application framework's part for the web views' model: one request of a user
 * (its context made current, as the framework does for a page) runs one job of a model manager
 * against the content server named by -Dadf.connection.WccAdfServerConnection.url, and prints
 * what it answered.
 *
 *   WccModelExample USER user|version|groups|accounts|aliases|profiles|classes|search TEXT|doc DOCNAME|folder PATH|children GUID
 *     |mkdir PARENTGUID NAME|favorite PATH NAME|favorites|can PATH|libraries|instant TEXT|uploadprofiles
 *     |basket [DOCNAME RENDITION]|form upload PROFILE|form properties DOCNAME
 *     |workflows|queue|workflow DOCNAME|approve DOCNAME|reject DOCNAME MESSAGE|history DOCNAME
 *     |cgiurl|profile LOCALE TIMEZONE|toggle
 */
package oracle.adf.share;

import oracle.adf.share.security.SecurityContext;
import oracle.wcc.adf.model.AccountQuery;
import oracle.wcc.adf.model.AliasQuery;
import oracle.wcc.adf.model.CapabilitiesManager;
import oracle.wcc.adf.model.ChildFolderQuery;
import oracle.wcc.adf.model.FavoriteManager;
import oracle.wcc.adf.model.FavoriteQuery;
import oracle.wcc.adf.model.LibraryQuery;
import oracle.wcc.adf.model.Folder;
import oracle.wcc.adf.model.FolderManager;
import oracle.wcc.adf.model.AssetBasketManager;
import oracle.wcc.adf.model.AssetQuery;
import oracle.wcc.adf.model.Rendition;
import oracle.wcc.adf.model.InstantSearchResultQuery;
import oracle.wcc.adf.model.ConfigurationManager;
import oracle.wcc.adf.model.DocumentClassQuery;
import oracle.wcc.adf.model.DocumentQuery;
import oracle.wcc.adf.model.ProfileQuery;
import oracle.wcc.adf.model.SecurityGroupQuery;
import oracle.wcc.adf.model.UserManager;
import oracle.wcc.adf.model.WccContext;
import oracle.wcc.adf.model.WccInstance;

public class WccModelExample
{
  public static void main(String[] args)
  {
    ADFContext context = new ADFContext();
    context.setSecurityContext(new SecurityContext(args[0]));
    ADFContext previous = context.setAsCurrent();
    try
    {
      System.out.println(run(args[1], args.length > 2 ? args[2] : null, args.length > 3 ? args[3] : null));
    }
    finally
    {
      ADFContext.resetADFContext(previous);
    }
  }

  /** Runs the job in the current context and gives what it answered. */
  public static Object run(String job, String text, String name)
  {
    WccInstance wccInstance = WccContext.getWccInstance(null);
    switch (job)
    {
      case "user":
        return UserManager.getInstance().getCurrentUser(wccInstance);
      case "version":
        return ConfigurationManager.getInstance().getWccInstanceVersion(wccInstance);
      case "cgiurl":
        return ConfigurationManager.getInstance().getHttpAbsoluteCgiUrl(wccInstance);
      case "toggle":
        ConfigurationManager.getInstance().enableWccInstanceMandatoryFeatures(wccInstance);
        return null;
      case "profile":
        // the preferences' general tab: the user's locale and time zone saved, then the user read again
        oracle.wcc.adf.model.User user = (oracle.wcc.adf.model.User)
          UserManager.getInstance().getCurrentUserForUpdate(wccInstance).createWritableCopy();
        user.setDUserLocale(text);
        user.setDUserTimeZone(name);
        UserManager.getInstance().update(user);
        user = UserManager.getInstance().getCurrentUserForUpdate(wccInstance);
        return user.getDUserLocale() + " " + user.getDUserTimeZone() + ", own locale: "
          + user.getExtendedInfo().isPreferenceOverridden("dUserLocale") + ", locales: " + user.getExtendedInfo().getAvailableLocales().size();
      case "groups":
        SecurityGroupQuery groups = new SecurityGroupQuery();
        groups.executeQuery();
        return groups.getSecurityGroups();
      case "accounts":
        AccountQuery accounts = new AccountQuery();
        accounts.executeQuery();
        return accounts.getAccounts();
      case "aliases":
        AliasQuery aliases = new AliasQuery();
        aliases.executeQuery();
        return aliases.getAliases();
      case "profiles":
        ProfileQuery profiles = new ProfileQuery();
        profiles.executeQuery();
        return profiles.getProfiles();
      case "classes":
        DocumentClassQuery classes = new DocumentClassQuery();
        classes.executeQuery();
        return classes.getDocumentClasses();
      case "search":
        DocumentQuery documents = new DocumentQuery();
        documents.setSearchText(text);
        documents.executeQuery();
        return documents.getLinks();
      case "doc":
        return oracle.wcc.adf.model.DocumentManager.getInstance().findByDDocName(null, text, false);
      case "folder":
        return FolderManager.getInstance().findByPath(null, text);
      case "children":
        ChildFolderQuery children = new ChildFolderQuery();
        children.setFFolderGUID(text);
        children.executeQuery();
        return children.getFolders();
      case "mkdir":
        Folder folder = new Folder();
        folder.getProperties().put("fParentGUID", text);
        folder.getProperties().put("fFolderName", name);
        return FolderManager.getInstance().create(folder);
      case "favorite":
        FavoriteManager.getInstance().favorite(FolderManager.getInstance().findByPath(null, text), name);
        return "favorite " + name;
      case "favorites":
        FavoriteQuery favorites = new FavoriteQuery();
        favorites.executeQuery();
        return favorites.getFavorites();
      case "can":
        return CapabilitiesManager.getInstance().getCapabilities(
          java.util.Collections.singletonList(FolderManager.getInstance().findByPath(null, text)),
          java.util.EnumSet.allOf(CapabilitiesManager.Capability.class));
      case "libraries":
        LibraryQuery libraries = new LibraryQuery();
        libraries.executeQuery();
        return libraries.getLibraries();
      case "instant":
        InstantSearchResultQuery instant = new InstantSearchResultQuery();
        instant.setSearchText(text);
        instant.setRevisionSearch(true);
        instant.setFolderSearch(true);
        instant.setMaxItemCount(10);
        instant.executeQuery();
        return java.util.Arrays.asList(instant.getRevisions(), instant.getFolders());
      case "uploadprofiles":
        return oracle.wcc.adf.model.form.FormManager.getInstance().getUploadProfiles(wccInstance.getName());
      case "form":
        // a profile's upload form, or a document's properties, as the pages show them: each field's name and value
        oracle.wcc.adf.model.form.FormManager forms = oracle.wcc.adf.model.form.FormManager.getInstance();
        oracle.wcc.adf.model.form.Form form = text.equals("upload")
          ? forms.getUploadForm(forms.getUploadProfiles(wccInstance.getName()).stream()
            .filter(p -> name.equals(p.getDpName())).findFirst().get(), null, null, null)
          : forms.getDisplayPropertiesForm(oracle.wcc.adf.model.DocumentManager.getInstance().findByDDocName(null, name, false), true);
        java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();
        for (oracle.wcc.adf.model.form.Item item : form.getItems())
        {
          fields.put(item.getName(), item instanceof oracle.wcc.adf.model.form.Field
            ? ((oracle.wcc.adf.model.form.Field)item).getValue() : item.getLabel());
        }
        return form.getDisplayName() + " " + fields;
      case "workflows":
        return oracle.wcc.adf.model.WorkflowManager.getInstance().getActiveWorkflows(wccInstance);
      case "queue":
        return oracle.wcc.adf.model.WorkflowManager.getInstance().getAssignedToMeCount(wccInstance);
      case "workflow":
      case "approve":
      case "reject":
      case "history":
        oracle.wcc.adf.model.WorkflowManager workflows = oracle.wcc.adf.model.WorkflowManager.getInstance();
        oracle.wcc.adf.model.Revision revision = oracle.wcc.adf.model.DocumentManager.getInstance().findByDDocName(null, text, false);
        if (job.equals("approve"))
        {
          workflows.approve(revision);
        }
        else if (job.equals("reject"))
        {
          workflows.reject(revision, name);
        }
        return job.equals("workflow") ? workflows.getWorkflowDetail(revision) : workflows.getWorkflowHistory(revision);
      case "basket":
        if (text != null)
        {
          // the user picks a rendition of an item the search lists, as the page offers it
          DocumentQuery found = new DocumentQuery();
          found.setSearchText(text);
          found.executeQuery();
          java.util.Map<String, java.io.Serializable> picked = new java.util.HashMap<>();
          picked.put("revision", found.getLinks().get(0).getRevision());
          picked.put("rendName", name);
          Rendition rendition = new Rendition();
          rendition.setProperties(wccInstance.getName(), picked, true);
          AssetBasketManager.getInstance().addToBasket(new java.util.ArrayList<>(java.util.Collections.singletonList(rendition)));
        }
        AssetQuery assets = new AssetQuery();
        assets.executeQuery();
        return assets.getAssets();
      default:
        throw new IllegalArgumentException("Unknown job " + job);
    }
  }
}
