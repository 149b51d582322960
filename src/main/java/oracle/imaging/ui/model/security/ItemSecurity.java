/*
 * The security entries of a definition (its members and their rights) while the user edits them:
 * the source entries and the edited copy that is saved.
 */
package oracle.imaging.ui.model.security;

import java.util.ArrayList;
import java.util.List;

public class ItemSecurity<T>
{
    private final Class<T> itemType;
    private List<T> sourceItems;
    private List<T> updatedItems;

    public ItemSecurity(Class<T> itemType, List<T> sourceItems)
    {
        this.itemType = itemType;
        setSourceItems(sourceItems);
    }

    /** Starts the edit again from these entries. */
    public void setSourceItems(List<T> sourceItems)
    {
        this.sourceItems = sourceItems;
        this.updatedItems = sourceItems == null ? new ArrayList<T>() : new ArrayList<T>(sourceItems);
    }

    public List<T> getSourceItems()
    {
        return sourceItems;
    }

    /** The entries as edited. */
    public List<T> getUpdatedSecurityItems()
    {
        return updatedItems;
    }

    public Class<T> getItemType()
    {
        return itemType;
    }
}
