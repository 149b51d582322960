/*
 * A tag that the HTML tokenizer cannot parse or does not know.
 */
package jalvivex.contentanalyzer.parser;

public class HtmlException extends Exception
{
    public HtmlException(String msg)
    {
        super(msg);
    }
}
