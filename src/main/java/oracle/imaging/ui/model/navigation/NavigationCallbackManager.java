/*
 * The session's navigation callbacks, each wrapped in a SafeNavigationCallback, by name.
 */
package oracle.imaging.ui.model.navigation;

import java.util.HashMap;
import java.util.Map;

public class NavigationCallbackManager extends HashMap<String, SafeNavigationCallback>
{
    private static final long serialVersionUID = 1L;
}
