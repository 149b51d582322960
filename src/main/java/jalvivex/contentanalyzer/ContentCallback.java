/*
 * Receives the pieces of content a content filter finds (references, JavaScript references,
 * script and style bodies, comments) and returns their replacement, or null to keep the original.
 * The filter context tells the callback which file and site the content belongs to.
 */
package jalvivex.contentanalyzer;

public abstract class ContentCallback
{
    protected FilterContext m_filterContext;

    public void setFilterContext(FilterContext context)
    {
        m_filterContext = context;
    }

    public abstract String handleRef(String content);

    public abstract String handleJavaScriptRef(String content);

    public abstract String handleScript(String content);

    public abstract String handleStyle(String content);

    public abstract String handleComment(String content);
}
