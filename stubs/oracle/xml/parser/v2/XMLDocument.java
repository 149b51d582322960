/* Stand-in of the XML parser: a parsed document (the JDK's DOM) that prints itself. */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import org.w3c.dom.Document;

public interface XMLDocument extends Document
{
  void print(PrintWriter out) throws IOException;
}
