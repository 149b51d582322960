/*
 * The one output operation a content filter needs, over a stream or a writer.
 */
package jalvivex.contentanalyzer.util;

import java.io.IOException;

public interface SimpleWriter
{
    public void print(String s) throws IOException;
}
