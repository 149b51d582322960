/*
 * The UI's strings: each family of screens has its resource bundle in this package's admin and user
 * folders, looked up in the locale of the current page request (else the JVM's).
 */
package oracle.imaging.ui.resources;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import oracle.imaging.common.ProductDetails;
import oracle.imaging.ui.resources.admin.ApplicationStrings;
import oracle.imaging.ui.resources.admin.ConnectionStrings;
import oracle.imaging.ui.resources.admin.SearchStrings;
import oracle.imaging.ui.resources.user.UserCommonStrings;
import oracle.imaging.ui.resources.user.UserDocumentStrings;

public class ResourceStrings
{
  /** The string of the key in the bundle of that base name; null where there is none. */
  public String getString(String baseName, String key)
  {
    FacesContext context = FacesContext.getCurrentInstance();
    Locale locale = context == null || context.getExternalContext().getRequestLocale() == null
      ? Locale.getDefault() : context.getExternalContext().getRequestLocale();
    try
    {
      return ResourceBundle.getBundle(baseName, locale).getString(key);
    }
    catch (MissingResourceException e)
    {
      return null;
    }
  }

  /** The string of the key with its {n} places filled from the arguments. */
  public String getString(String baseName, String key, Object[] arguments)
  {
    String text = getString(baseName, key);
    return text == null || arguments == null ? text : MessageFormat.format(text, arguments);
  }

  /** The product's name in the UI's texts. */
  private static final String PRODUCT_NAME = "Imaging";

  /** Bundles of the viewer's, the user search's, the administration's common, input and
   * import/export texts and of texts kept untranslated; the sources hold none of them, so their
   * keys find no text. */
  private static final String PACKAGE = ResourceStrings.class.getPackage().getName();
  private static final String USER_VIEWER = PACKAGE + ".user.UserViewerStrings";
  private static final String USER_SEARCH = PACKAGE + ".user.UserSearchStrings";
  private static final String COMMON = PACKAGE + ".admin.CommonStrings";
  private static final String INPUT = PACKAGE + ".admin.InputStrings";
  private static final String IMPORT_EXPORT = PACKAGE + ".admin.ImportExportStrings";
  private static final String UNTRANSLATED = PACKAGE + ".UntranslatedStrings";

  public String getUserCommonString(String key)
  {
    return getString(UserCommonStrings.class.getName(), key);
  }

  public String getUserCommonString(String key, Object[] arguments)
  {
    return getString(UserCommonStrings.class.getName(), key, arguments);
  }

  public String getUserDocumentString(String key)
  {
    return getString(UserDocumentStrings.class.getName(), key);
  }

  public String getApplicationString(String key)
  {
    return getString(ApplicationStrings.class.getName(), key);
  }

  public String getApplicationString(String key, Object[] arguments)
  {
    return getString(ApplicationStrings.class.getName(), key, arguments);
  }

  public String getConnectionString(String key)
  {
    return getString(ConnectionStrings.class.getName(), key);
  }

  public String getSearchString(String key)
  {
    return getString(SearchStrings.class.getName(), key);
  }

  public String getSearchString(String key, Object[] arguments)
  {
    return getString(SearchStrings.class.getName(), key, arguments);
  }

  public String getUserViewerString(String key)
  {
    return getString(USER_VIEWER, key);
  }

  public String getUserSearchString(String key)
  {
    return getString(USER_SEARCH, key);
  }

  public String getCommonString(String key)
  {
    return getString(COMMON, key);
  }

  public String getCommonString(String key, Object[] arguments)
  {
    return getString(COMMON, key, arguments);
  }

  public String getInputString(String key)
  {
    return getString(INPUT, key);
  }

  public String getInputString(String key, Object[] arguments)
  {
    return getString(INPUT, key, arguments);
  }

  public String getImportExportString(String key)
  {
    return getString(IMPORT_EXPORT, key);
  }

  public String getUntranslatedString(String key)
  {
    return getString(UNTRANSLATED, key);
  }

  public String getProductNameLong()
  {
    return PRODUCT_NAME;
  }

  public String getViewerNameLong()
  {
    return PRODUCT_NAME;
  }

  public String getProductNameVersion()
  {
    return getUserCommonString("VERSION_NUMBER", new Object[] { PRODUCT_NAME, ProductDetails.getInstance().getIpmVersion() });
  }

  public String getProductVersionOnly()
  {
    return getUserCommonString("VERSION_NUMBER_ONLY", new Object[] { ProductDetails.getInstance().getIpmVersion() });
  }

  public String getAboutIPM()
  {
    return getUserCommonString("ABOUT_IPM", new Object[] { PRODUCT_NAME });
  }

  public String getWelcomePageTitle()
  {
    return getUserCommonString("TITLE_WELCOME_PAGE", new Object[] { PRODUCT_NAME });
  }

  public String getWelcomePageText()
  {
    return getUserCommonString("TEXT_WELCOME_PAGE", new Object[] { PRODUCT_NAME });
  }

  public String getHello(String userName)
  {
    return getUserCommonString("TEXT_HELLO_USER", new Object[] { userName });
  }

  public String getLoggedIn(String userName)
  {
    return getUserCommonString("TEXT_LOGGED_IN_USER", new Object[] { userName });
  }
}
