/*
 * The input editor's sample values for the page's EL (sampleFeed[column]): the value of the
 * column (a NameId) in the sample line shown, as the editor gives it.
 */
package oracle.imaging.ui.backing.input;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

import oracle.imaging.ui.backing.NewInput;

public class SampleItemElFeed extends AbstractMap<Object, Object>
{
    private final NewInput input;

    public SampleItemElFeed(NewInput input)
    {
        this.input = input;
    }

    public Object get(Object column)
    {
        return input.get(column);
    }

    public Set<Entry<Object, Object>> entrySet()
    {
        return Collections.emptySet();
    }
}
