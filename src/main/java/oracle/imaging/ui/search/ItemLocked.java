/*
 * The text a results table shows for a locked item, by the user who holds the lock: the localized
 * "locked by" text with the user's name in it (for an EL lookup, itemLocked[user]).
 */
package oracle.imaging.ui.search;

import java.text.MessageFormat;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

public class ItemLocked extends AbstractMap<Object, String> {
    private final String lockedByText;

    public ItemLocked(String lockedByText) {
        this.lockedByText = lockedByText;
    }

    @Override
    public String get(Object user) {
        return (user == null) ? null : MessageFormat.format(lockedByText, user);
    }

    @Override
    public Set<Entry<Object, String>> entrySet() {
        return Collections.emptySet();
    }
}
