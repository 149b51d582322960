/*
 * Writes merged XML by emitting each top-level node from a list held privately by XmlDataMerger,
 * reached through reflection. Pending output is copied and cleared before the nodes are written
 * and written out after them.
 */
package cymevik.dam.utils;

import zendatra.common.ParseOutput;
import zendatra.common.PropertiesTreeNode;
import zendatra.common.Report;
import zendatra.resource.XmlDataMerger;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Overrides the write method from XmlDataMerger to write the top level
 * nodes, which are read reflectively from the parent class.
 * 
 */
public class ExtendedXmlDataMerger extends XmlDataMerger
{

  @SuppressWarnings("deprecation")
  public void write(ParseOutput parseOutput) throws IOException{

    parseOutput.copyToPending(false,false);
    parseOutput.clearPending();

    List nodes = null;
    try
    {
      Class clazz = Class.forName("zendatra.resource.XmlDataMerger");
      Field[] fields = clazz.getDeclaredFields();
      // Depends on the second declared field of XmlDataMerger being that node list; any reflection
      // failure is traced and leaves nodes null, so no nodes are written.
      fields[1].setAccessible(true);
      nodes = (List) fields[1].get(this);
    }
    catch(Exception e)
    {
       Report.trace(null, null, e);
    }
    if (nodes != null)
    {
      int num = nodes.size();
      for (int i = 0; i < num; ++i)
      {
        PropertiesTreeNode node = (PropertiesTreeNode) nodes.get(i);
        writeNode(parseOutput, node, 1);
      }
    }

    parseOutput.writePending();
  }

  public static Object idcVersionInfo(Object obj)
  {
    String rev = "$Rev: 82631 $";
    return "releaseInfo=dev,releaseRevision=" + rev;
  }
}
