/*
 * The context menus of a results table by MIME type, for the page's EL (contextMenus[type]): the
 * menu file named after the menu name.
 */
package oracle.imaging.ui.model.menu;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public class ImgMenuMap extends AbstractMap<String, ImgMenu>
{
    private String menuName;

    public String getMenuName()
    {
        return menuName;
    }

    public void setMenuName(String menuName)
    {
        this.menuName = menuName;
    }

    public ImgMenu get(Object mimeType)
    {
        return menuName == null ? null : ImgMenu.loadMenus(menuName);
    }

    public Set<Entry<String, ImgMenu>> entrySet()
    {
        return Collections.emptySet();
    }
}
