/*
 * One parsed HTML tag: its name, whether it closes an element, and its attributes in their
 * original order. getTagType gives the tag's number (0 for a tag that is not known), and
 * toString writes the tag back with its current attribute values.
 */
package jalvivex.contentanalyzer.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlTag
{
    /**
     * getTagType returns this for any name missing from TAG_TYPES.
     */
    public static final int T_UNKNOWN = 0;
    public static final int T_BASE = 10;
    public static final int T_SCRIPT = 81;
    public static final int T_STYLE = 86;
    public static final int T_XML = 106;

    static final Map<String, Integer> TAG_TYPES = new HashMap<String, Integer>();
    static final Map<String, String> URI_PARAMS = new HashMap<String, String>();
    static
    {
        // The four fixed numbers go in first, so the loop below skips them.
        TAG_TYPES.put("base", T_BASE);
        TAG_TYPES.put("script", T_SCRIPT);
        TAG_TYPES.put("style", T_STYLE);
        TAG_TYPES.put("xml", T_XML);
        String[] others = { "a", "abbr", "acronym", "address", "applet", "area", "b", "basefont",
            "bdo", "bgsound", "big", "blink", "blockquote", "body", "br", "button", "caption",
            "center", "cite", "code", "col", "colgroup", "dd", "del", "dfn", "dir", "div", "dl",
            "dt", "em", "embed", "fieldset", "font", "form", "frame", "frameset", "h1", "h2", "h3",
            "h4", "h5", "h6", "head", "hr", "html", "i", "iframe", "img", "input", "ins",
            "isindex", "kbd", "label", "layer", "legend", "li", "link", "map", "marquee", "menu",
            "meta", "nobr", "noembed", "noframes", "noscript", "object", "ol", "optgroup",
            "option", "p", "param", "pre", "q", "s", "samp", "select", "small", "span", "strike",
            "strong", "sub", "sup", "table", "tbody", "td", "textarea", "tfoot", "th", "thead",
            "title", "tr", "tt", "u", "ul", "var", "wbr" };
        // The remaining names are numbered from 1 in array order, skipping numbers already used.
        // For example, "bgsound" is tenth but gets 11, because 10 belongs to base. Inserting a
        // name renumbers every later name.
        int id = 1;
        for (String name : others)
        {
            while (TAG_TYPES.containsValue(id))
            {
                id++;
            }
            TAG_TYPES.put(name, id++);
        }
        // One URI attribute per tag name; put would replace an earlier pair for the same tag.
        String[][] uris = { { "a", "href" }, { "area", "href" }, { "link", "href" },
            { "base", "href" }, { "img", "src" }, { "script", "src" }, { "frame", "src" },
            { "iframe", "src" }, { "input", "src" }, { "embed", "src" }, { "bgsound", "src" },
            { "form", "action" }, { "object", "data" }, { "body", "background" },
            { "table", "background" }, { "td", "background" }, { "th", "background" },
            { "blockquote", "cite" }, { "q", "cite" }, { "del", "cite" }, { "ins", "cite" } };
        for (String[] uri : uris)
        {
            URI_PARAMS.put(uri[0], uri[1]);
        }
    }

    /**
     * Keeps the name's case as parsed: lookups lower-case it, and toString writes it as it is.
     */
    String m_name = "";
    boolean m_isEndTag;
    boolean m_isEmpty;
    List<String[]> m_params = new ArrayList<String[]>();

    /**
     * Lets one HtmlTag be reused across parseTag calls; the attributes and the empty flag of the
     * previous tag are cleared.
     */
    void reset(String name, boolean isEndTag)
    {
        m_name = name;
        m_isEndTag = isEndTag;
        m_isEmpty = false;
        m_params.clear();
    }

    public int getTagType()
    {
        // Lookup ignores case, so "SCRIPT" gives T_SCRIPT (81).
        Integer type = TAG_TYPES.get(m_name.toLowerCase());
        return (type == null) ? T_UNKNOWN : type;
    }

    public String getTagString()
    {
        return m_name.toLowerCase();
    }

    public boolean isEndTag()
    {
        return m_isEndTag;
    }

    /** The attribute holding this tag's URI (href, src, action, ...), or null when it has none. */
    public String getURIParamName()
    {
        return URI_PARAMS.get(m_name.toLowerCase());
    }

    public String getParam(String name)
    {
        for (String[] p : m_params)
        {
            if (p[0].equalsIgnoreCase(name))
            {
                // A bare attribute gives "", so callers can tell an attribute present without a
                // value ("") from an absent one (null).
                return (p[1] == null) ? "" : p[1];
            }
        }
        return null;
    }

    public void setParam(String name, String value)
    {
        for (String[] p : m_params)
        {
            if (p[0].equalsIgnoreCase(name))
            {
                // Changes the first match in place, keeping its position; a new name is added at
                // the end.
                p[1] = value;
                return;
            }
        }
        m_params.add(new String[] { name, value });
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder("<");
        if (m_isEndTag)
        {
            sb.append('/');
        }
        sb.append(m_name);
        for (String[] p : m_params)
        {
            sb.append(' ').append(p[0]);
            if (p[1] != null)
            {
                // Uses single quotes when the value contains '"'. For example, a value holding a"b
                // is written as 'a"b'. Values are written without escaping.
                char quote = (p[1].indexOf('"') >= 0) ? '\'' : '"';
                sb.append('=').append(quote).append(p[1]).append(quote);
            }
        }
        if (m_isEmpty)
        {
            // A tag parsed from "br/" is written back as "<br />".
            sb.append(" /");
        }
        return sb.append('>').toString();
    }
}
