/*
 * A menu model over a plain list of items (a menu of one level, such as the viewer's tabs of its
 * documents): its rows are the list's items.
 */
package oracle.imaging.ui.common;

import java.util.List;

import org.apache.myfaces.trinidad.model.ChildPropertyMenuModel;

public class SimpleMenuModel extends ChildPropertyMenuModel
{
    public SimpleMenuModel(List<?> items)
    {
        super(items, null, null);
    }
}
