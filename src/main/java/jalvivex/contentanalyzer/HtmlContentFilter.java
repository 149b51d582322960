/*
 * Copies HTML from an input stream or reader to an output stream or writer token by token, letting
 * the inherited content callback replace style attributes, link or onclick values, javascript:
 * URLs, script, style and xml bodies, and HTML comments. A callback result of null always means
 * "keep the original". Tags are rebuilt only when something in them changed, and CDATA sections
 * are run through filterContent again recursively. The return value reports whether any
 * replacement happened. Any exception is printed and ends the copy, leaving what was already
 * written in place.
 */
package jalvivex.contentanalyzer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import jalvivex.contentanalyzer.parser.HtmlException;
import jalvivex.contentanalyzer.parser.HtmlStreamTokenizer;
import jalvivex.contentanalyzer.parser.HtmlTag;
import jalvivex.contentanalyzer.util.SimplePrintStream;
import jalvivex.contentanalyzer.util.SimplePrintWriter;
import jalvivex.contentanalyzer.util.SimpleWriter;

public class HtmlContentFilter extends ContentFilter
{
    // input and output may both be either a stream or a reader
    public boolean filterContent(Object inputSource, Object outputSource)
        throws IOException
    {
        boolean modification = false;
        
        try
        {
            SimpleWriter out = null ;
            if (outputSource instanceof OutputStream)
            {
                out = new SimplePrintStream((OutputStream)outputSource);
            }
            else if (outputSource instanceof Writer)
            {
                out = new SimplePrintWriter((Writer)outputSource);
            }
            else
            {
                throw new IOException("Unknown outputSource type.");
            }
                
            HtmlStreamTokenizer st = null ;
            if (inputSource instanceof InputStream)
            {
              st = new HtmlStreamTokenizer((InputStream)inputSource);
            }
            else if (inputSource instanceof Reader)
            {
                st = new HtmlStreamTokenizer((Reader)inputSource);
            }
            else
            {
                throw new IOException("Unknown inputSource type.");
            }
            
            // A single HtmlTag is filled by parseTag for every tag in the input.
            HtmlTag htmlTag = new HtmlTag();
    
            // -1: end of input
            while (st.nextToken() != HtmlStreamTokenizer.TT_EOF)
            {
              int tt = st.getTokenType();
              if (tt == HtmlStreamTokenizer.TT_TAG)    // tag
              {
                  String ttString = st.getRawString();
                  String newTagString = null ;
                  boolean tagModification = false ;
                  try 
                  {
                      // These closing tags arrive in the raw form "<//style>". Dropping "<//" and
                      // prefixing "</" writes "</style>", and continue skips tag parsing.
                      if (ttString.equalsIgnoreCase("<//script>")
                              || ttString.equalsIgnoreCase("<//style>")
                              || ttString.equalsIgnoreCase("<//xml>"))
                      {
                          out.print("</" + ttString.substring("<//".length()));
                          continue;
                      }
                      st.parseTag(st.getStringValue(), htmlTag);
                      if (htmlTag.getTagType() == HtmlTag.T_UNKNOWN)
                      {
                          // Unknown tags jump to the catch before any attribute handling, so they
                          // are written back unmodified below.
                          throw new HtmlException("unknown tag");
                      }
                      // handle style attribute, if defined
                      String style = htmlTag.getParam("style");
                      if (style != null)
                      {
                          String newStyle = m_contentCallback.handleStyle(style);
                          if (newStyle != null)
                          {
                              htmlTag.setParam("style", newStyle);
                              tagModification = true;
                          }
                      }
                      // handle uri value
                      String link = null;
                      // The tag's own URI attribute is used when present. onclick is consulted
                      // only when that attribute is missing or the tag has none.
                      String uriParamName = htmlTag.getURIParamName();
                      if (uriParamName != null)
                      {
                          link = htmlTag.getParam(uriParamName);
                      }
                      
                      // handle using onclick attribute
                      if (link == null)
                      {
                          uriParamName = "onclick";
                          link = htmlTag.getParam(uriParamName);
                      }
                      
                      if (link != null)
                      {
                          // Unescaped before the javascript: test, so an entity-encoded value is
                          // still compared as plain text.
                          link = HtmlStreamTokenizer.unescape(link);
                      }
                      
                      // Matches the prefix in any case. For example, "JavaScript:go()" is passed
                      // to the callback as "javascript:go()", with the prefix normalised to
                      // lowercase.
                      if ( link != null && link.length() > 0 && (link.startsWith("javascript:") ||
                              ((link.length() > "javascript:".length()) &&
                               link.substring(0, "javascript:".length()).toLowerCase().startsWith("javascript:") )))
                      {
                          String scriptNewLink = m_contentCallback.handleJavaScriptRef(
                                  "javascript:" + link.substring("javascript:".length()));
                          if (scriptNewLink != null)
                          {
                              htmlTag.setParam(uriParamName, scriptNewLink);
                              tagModification = true;
                          }
                      }
                      else if (link != null && link.length() > 0)
                      {
                          // Non-script values, including an onclick that is not a javascript: URL,
                          // are handed to handleRef.
                          String newlink = m_contentCallback.handleRef(link);
                          if (htmlTag.getTagType() == HtmlTag.T_BASE)    // base tag
                          {
                              if (newlink != null)
                              {
                                  if (newlink.charAt(newlink.length() - 1) != '/')
                                  {
                                      int iLastSlash = newlink.lastIndexOf('/');
                                      newlink = newlink.substring(0, iLastSlash+1);
                                  }
                              }
                          }
                          
                          if (newlink != null)
                          {
                              htmlTag.setParam(uriParamName, newlink);
                              tagModification = true;
                          }
                      }
                      
                      // handle embedded content of script (81), style (86) and xml (106) tags
                      if (!htmlTag.isEndTag()
                                  && (htmlTag.getTagType() == HtmlTag.T_SCRIPT
                                      || htmlTag.getTagType() == HtmlTag.T_STYLE
                                      || htmlTag.getTagType() == HtmlTag.T_XML))
                      {
                          // Makes the tokenizer read the body as one block up to the matching
                          // closing tag. The opening tag is written from the rebuilt tag if it
                          // changed, otherwise from its raw text.
                          st.enterCDATAMode(("</" + htmlTag.getTagString()).toCharArray(), true);
                          if (tagModification)
                          {
                              newTagString = htmlTag.toString();
                              modification = true;
                          }
                          else
                          {
                              newTagString = st.getRawString();
                          }
                          int token = -2;
                          // A non-empty body is written as opening tag, then callback result or
                          // raw body, then closing tag. Only the three raw closing forms are
                          // printed after the body.
                          if (st.nextToken() == token && st.isCDATA())
                          {
                              if (st.getStringValue().length() > 0)
                              {
                                  out.print(newTagString);
                                  newTagString = m_contentCallback.handleScript(st.getRawString()); // data var
                                  if (newTagString != null)
                                  {
                                      modification = true;
                                  }
                                  else
                                  {
                                      newTagString = st.getRawString();
                                  }
                                  out.print(newTagString);
                                  st.nextToken();
                                  // make sure we finished properly
                                  // only closing script, style or xml tags are accepted
                                  String scriptTag = st.getRawString();
                                  if (scriptTag.equalsIgnoreCase("<//script>")
                                          || scriptTag.equalsIgnoreCase("<//style>")
                                          || scriptTag.equalsIgnoreCase("<//xml>"))
                                  {
                                      out.print("</" + scriptTag.substring("<//".length()));
                                  }
                                  continue;
                              }
                              else
                              {
                                  // An empty body falls through so the tag is written by the
                                  // common output code below.
                                  tt = st.getTokenType();
                              }
                          }
                          else
                          {
                              tt = st.getTokenType();
                          }
                      }
                      
                  }
                  catch (HtmlException he)
                  {
                  }
                      
                  // Modified tags are regenerated by htmlTag.toString(). Unmodified ones are
                  // rebuilt as "<" + string value + ">" rather than from the raw string, except
                  // script, style and xml opening tags, which keep the raw text saved above.
                  if (tagModification)   // modified
                  {
                    newTagString = htmlTag.toString();
                    modification = true;
                  }
                  else if (newTagString == null) // no modification
                  {
                    newTagString = "<" + st.getStringValue().toString() + ">";
                  }
                  
                  out.print(newTagString);
              }
              else if (tt == HtmlStreamTokenizer.TT_COMMENT)    // html comment. could include js or css
              {
                  String comment = st.getStringValue().toString();
                  // The comment body without its delimiters goes to handleComment, and "<!--" and
                  // "-->" are added back on output.
                  String newComment = m_contentCallback.handleComment(comment);
                  if (newComment != null)
                  {
                      comment = newComment;
                      modification = true;
                  }
                  out.print("<!--" + comment + "-->");
              }
              else if (tt == HtmlStreamTokenizer.TT_TEXT && st.isCDATA())
              {
                  // filter cdata content recursively
                  // rawstring is needed - don't convert tags back from &lt;
                  String tokenVal= st.getRawString();
                  ContentFilter filter = new HtmlContentFilter();
                  filter.setFilterContext(m_filterContext);
                  filter.setContentCallback(m_contentCallback);
                  StringReader src = new StringReader(tokenVal);
                  StringWriter dst = new StringWriter();
                  if (filterContent(src, dst) == true)
                  {
                      tokenVal = dst.toString();
                      modification = true;
                  }
                  out.print("<![CDATA[" + tokenVal + "]]>");
              }
              else
              {
                  // don't modify
                  String tokenVal = st.getRawString();
                  // Text and every other token type pass through exactly as read.
                  out.print(tokenVal);
              }
            }
        }
        catch(Exception e)
        {
            e.getMessage();
            // After a failure, modification still reflects replacements made before it, and the
            // output holds only what was written so far.
            e.printStackTrace();
        }
        
        return modification ;
    }
}
