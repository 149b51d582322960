/*
 * Splits HTML into tokens: text (TT_TEXT), tags (TT_TAG), comments (TT_COMMENT) and the end of
 * the input (TT_EOF). getRawString gives the token exactly as read; getStringValue gives a tag
 * without its angle brackets, a comment without its delimiters, or the text. A <![CDATA[...]]>
 * section, and the body read after enterCDATAMode, come as one text token for which isCDATA is
 * true. The tag that ends a CDATA-mode body is reported as "<//name>". A stream is read as
 * ISO-8859-1, so its bytes come back unchanged.
 */
package jalvivex.contentanalyzer.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class HtmlStreamTokenizer
{
    /**
     * All four are negative; m_tokenType starts at 0, which matches none of them until the first
     * nextToken call.
     */
    public static final int TT_EOF = -1;
    public static final int TT_TEXT = -2;
    public static final int TT_TAG = -3;
    public static final int TT_COMMENT = -4;

    PushbackReader m_in;
    int m_tokenType = 0;
    /**
     * Starting both strings empty makes the getters return "" rather than null before the first
     * token.
     */
    String m_raw = "";
    String m_value = "";
    boolean m_isCDATA = false;
    /**
     * Non-null only from enterCDATAMode until the next nextToken, which consumes it through
     * readCDATABody.
     */
    char[] m_cdataEnd = null;
    boolean m_cdataIgnoreCase = false;
    /**
     * Name of the tag that ended a CDATA-mode body; readCDATABody sets it, and the next nextToken
     * returns it as a token and clears it.
     */
    String m_pendingEndTag = null;

    public HtmlStreamTokenizer(InputStream in)
    {
        this(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
    }

    public HtmlStreamTokenizer(Reader in)
    {
        // startsWith pushes back at most 8 characters (for "![CDATA["), and text reading pushes
        // back one, so a 16-character pushback buffer is enough.
        m_in = new PushbackReader(in, 16);
    }

    public int getTokenType()
    {
        return m_tokenType;
    }

    public String getRawString()
    {
        return m_raw;
    }

    public String getStringValue()
    {
        return m_value;
    }

    public boolean isCDATA()
    {
        return m_isCDATA;
    }

    /**
     * Reads everything up to endMarker (such as "</script") as the next text token. An empty body
     * leaves the string value as it was.
     */
    public void enterCDATAMode(char[] endMarker, boolean ignoreCase)
    {
        m_cdataEnd = endMarker;
        m_cdataIgnoreCase = ignoreCase;
    }

    public int nextToken() throws IOException
    {
        // Cleared on every call, so only the token just returned can report CDATA.
        m_isCDATA = false;
        // The pending end tag is checked first, so it comes straight after its CDATA body and
        // before any further reading.
        if (m_pendingEndTag != null)
        {
            m_raw = "<//" + m_pendingEndTag + ">";
            m_value = "//" + m_pendingEndTag;
            m_pendingEndTag = null;
            return m_tokenType = TT_TAG;
        }
        if (m_cdataEnd != null)
        {
            return readCDATABody();
        }
        int c = m_in.read();
        if (c < 0)
        {
            m_raw = "";
            return m_tokenType = TT_EOF;
        }
        StringBuilder sb = new StringBuilder();
        if (c == '<')
        {
            // After '<', startsWith peeks ahead; when it does not match, it unreads what it read,
            // so the tag branch below sees those characters again.
            if (startsWith("!--"))
            {
                // readUntil consumes the closing "-->" too. When the input ends first, the rest of
                // the input becomes the body.
                String body = readUntil("-->");
                m_raw = "<!--" + body + "-->";
                m_value = body;
                return m_tokenType = TT_COMMENT;
            }
            if (startsWith("![CDATA["))
            {
                String body = readUntil("]]>");
                // Unlike a comment, the raw string of a CDATA section holds only the body, without
                // "<![CDATA[" and "]]>".
                m_raw = body;
                m_value = body;
                m_isCDATA = true;
                return m_tokenType = TT_TEXT;
            }
            // quote holds the open quote character; while it is set, '>' does not end the tag.
            int quote = 0;
            while ((c = m_in.read()) >= 0)
            {
                if (quote != 0)
                {
                    if (c == quote)
                    {
                        quote = 0;
                    }
                }
                else if ((c == '"' || c == '\'') && sb.length() > 0
                    && (sb.charAt(sb.length() - 1) == '=' || Character.isWhitespace(sb.charAt(sb.length() - 1))))
                {
                    // A quote opens only after '=' or whitespace. In <a title="x>y"> the '"'
                    // follows '=', so the inner '>' stays in the value. In <p don't> the
                    // apostrophe follows 'n', so it opens nothing.
                    quote = c;
                }
                else if (c == '>')
                {
                    break;
                }
                // Quote characters are kept in the value; the break above leaves the closing '>'
                // out of it.
                sb.append((char) c);
            }
            m_value = sb.toString();
            // The raw string gets '>' only when the loop stopped on one; a tag cut off by end of
            // input ends without it.
            m_raw = "<" + m_value + ((c == '>') ? ">" : "");
            return m_tokenType = TT_TAG;
        }
        sb.append((char) c);
        while ((c = m_in.read()) >= 0 && c != '<')
        {
            sb.append((char) c);
        }
        if (c >= 0)
        {
            // Pushes back the '<' that ended the text, so the next call starts with a tag.
            m_in.unread(c);
        }
        m_raw = m_value = sb.toString();
        return m_tokenType = TT_TEXT;
    }

    int readCDATABody() throws IOException
    {
        String end = new String(m_cdataEnd);
        // The end marker is cleared before reading, so one enterCDATAMode call covers exactly one
        // body.
        m_cdataEnd = null;
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = m_in.read()) >= 0)
        {
            sb.append((char) c);
            int start = sb.length() - end.length();
            // Checks whether the buffer now ends with the marker, ignoring case when asked; for
            // example, the marker "</script" matches "</SCRIPT".
            if (start >= 0 && sb.substring(start).regionMatches(m_cdataIgnoreCase, 0, end, 0, end.length()))
            {
                // Drops the marker's first two characters (the "</" of "</script"), leaving the
                // name that is reported later.
                String name = sb.substring(start + 2);
                sb.setLength(start);
                // Reads up to and including '>'; the text after the name joins the name, and the
                // '>' belongs to no token.
                while ((c = m_in.read()) >= 0 && c != '>')
                {
                    name += (char) c;
                }
                // Trimmed, so "</script >" becomes "script", and the next call reports it as
                // "<//script>". If the input ends before the marker, the whole rest becomes the
                // body and no end tag is pending.
                m_pendingEndTag = name.trim();
                break;
            }
        }
        m_raw = sb.toString();
        if (m_raw.length() > 0)
        {
            m_value = m_raw;
        }
        m_isCDATA = true;
        return m_tokenType = TT_TEXT;
    }

    boolean startsWith(String s) throws IOException
    {
        char[] buf = new char[s.length()];
        int n = 0;
        while (n < buf.length)
        {
            int c = m_in.read();
            if (c < 0)
            {
                break;
            }
            buf[n++] = (char) c;
        }
        // The match is case-sensitive, so "<!--" and "<![CDATA[" are recognized only as written
        // here; anything else is read as a tag.
        if (n == buf.length && new String(buf).equals(s))
        {
            return true;
        }
        // Unreads all n characters read, at most 8 in this class, within the 16-character pushback
        // buffer.
        m_in.unread(buf, 0, n);
        return false;
    }

    String readUntil(String end) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = m_in.read()) >= 0)
        {
            sb.append((char) c);
            if (sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end))
            {
                // The end marker is consumed from the input but removed from the returned body.
                sb.setLength(sb.length() - end.length());
                break;
            }
        }
        return sb.toString();
    }

    /** Parses a tag's string value (its text without the angle brackets) into tag. */
    public void parseTag(String value, HtmlTag tag) throws HtmlException
    {
        String s = value.trim();
        boolean isEnd = s.startsWith("/");
        if (isEnd)
        {
            s = s.substring(1).trim();
        }
        int i = 0;
        // The name stops at whitespace or '/', so "br/" gives the name "br".
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/')
        {
            i++;
        }
        // An empty value, or "/" alone, has no name and throws.
        if (i == 0)
        {
            throw new HtmlException("no tag name in <" + value + ">");
        }
        tag.reset(s.substring(0, i), isEnd);
        int n = s.length();
        while (i < n)
        {
            while (i < n && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/'))
            {
                // A '/' as the very last character marks an empty element, as in "br/" or "br /".
                if (s.charAt(i) == '/' && i == n - 1)
                {
                    tag.m_isEmpty = true;
                }
                i++;
            }
            int start = i;
            // An attribute name stops at '=', whitespace or '/'.
            while (i < n && s.charAt(i) != '=' && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/')
            {
                i++;
            }
            if (start == i)
            {
                // A stray '=' where a name should start, as in "a =b", ends parsing here, and the
                // rest of the tag is dropped.
                break;
            }
            String name = s.substring(start, i);
            while (i < n && Character.isWhitespace(s.charAt(i)))
            {
                i++;
            }
            // Stays null for a bare attribute such as "checked"; toString later writes it back
            // without a value.
            String val = null;
            if (i < n && s.charAt(i) == '=')
            {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i)))
                {
                    i++;
                }
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\''))
                {
                    char q = s.charAt(i++);
                    // A quoted value runs to the next matching quote; entities are left as
                    // written, for unescape to handle.
                    int endq = s.indexOf(q, i);
                    if (endq < 0)
                    {
                        throw new HtmlException("unterminated value in <" + value + ">");
                    }
                    val = s.substring(i, endq);
                    i = endq + 1;
                }
                else
                {
                    start = i;
                    // An unquoted value runs to the next whitespace.
                    while (i < n && !Character.isWhitespace(s.charAt(i)))
                    {
                        i++;
                    }
                    val = s.substring(start, i);
                }
            }
            // Duplicate names are kept in their order; getParam and setParam use the first one.
            tag.m_params.add(new String[] { name, val });
        }
    }

    /** Replaces the character entities of an attribute value by their characters. */
    public static String unescape(String s)
    {
        if (s.indexOf('&') < 0)
        {
            // Without '&' the same string object is returned, with no copy.
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length())
        {
            char c = s.charAt(i);
            int semi = (c == '&') ? s.indexOf(';', i) : -1;
            // An entity needs at least one character between '&' and ';', with the ';' at most 10
            // characters after '&': "&amp;" has its ';' 4 characters after '&'. "&;" and longer
            // runs are copied as they are.
            if (semi > i + 1 && semi - i <= 10)
            {
                String ent = s.substring(i + 1, semi);
                int ch = -1;
                if (ent.equals("amp")) ch = '&';
                else if (ent.equals("lt")) ch = '<';
                else if (ent.equals("gt")) ch = '>';
                else if (ent.equals("quot")) ch = '"';
                else if (ent.equals("apos")) ch = '\'';
                else if (ent.equals("nbsp")) ch = 160;
                else if (ent.startsWith("#x") || ent.startsWith("#X"))
                {
                    // When the number does not parse, ch stays -1 and the text is copied
                    // literally; a signed number such as "&#-5;" parses to a negative value and is
                    // also kept literally.
                    try { ch = Integer.parseInt(ent.substring(2), 16); } catch (NumberFormatException e) { }
                }
                else if (ent.startsWith("#"))
                {
                    try { ch = Integer.parseInt(ent.substring(1)); } catch (NumberFormatException e) { }
                }
                if (ch >= 0)
                {
                    // Valid code points above U+FFFF are appended as a surrogate pair, so
                    // "&#x1F600;" adds two chars.
                    if (Character.isValidCodePoint(ch)) sb.appendCodePoint(ch); else sb.append((char) ch);
                    i = semi + 1;
                    continue;
                }
            }
            // Text that is not a known entity, such as "&foo;", is copied one character at a time,
            // starting with the '&'.
            sb.append(c);
            i++;
        }
        return sb.toString();
    }
}
