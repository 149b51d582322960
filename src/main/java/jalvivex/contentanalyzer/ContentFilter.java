/*
 * Copies content from an input to an output, handing the pieces it recognizes to a content
 * callback; filterContent returns whether the callback replaced anything.
 */
package jalvivex.contentanalyzer;

import java.io.IOException;

public abstract class ContentFilter
{
    protected ContentCallback m_contentCallback;
    protected FilterContext m_filterContext;

    public void setContentCallback(ContentCallback callback)
    {
        m_contentCallback = callback;
    }

    public void setFilterContext(FilterContext context)
    {
        m_filterContext = context;
    }

    public abstract boolean filterContent(Object inputSource, Object outputSource)
        throws IOException;
}
