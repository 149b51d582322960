/*
 * Builds a taxonomy tree from XML files by collecting the category elements whose taxonomy
 * attribute matches the requested name. doExtract splits its path list on semicolons, and
 * doGenericXML treats each entry as a directory, a single file or a file mask. doDirectory
 * recurses through folders, and doFile parses each file into a DOM that traverseDoc walks. Each
 * matching element's category attribute is a slash path, which addStructureNode and addChildNode
 * merge into the shared topLevelCategories list, reusing nodes that have equal names. m_nodeCount
 * counts the paths added and decides whether anything is returned.
 */
package renreno;

import zendatra.common.FileUtils;
import zendatra.common.Parser;
import zendatra.common.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SccTaxonomyExtractorGenericXML extends SccTaxonomyExtractor
{
   protected String version = "V6.0";
   String m_taxonomyName;
   String m_filePaths;
   /**
    * Incremented once per addStructureNode call, so duplicate paths count too. doExtract reads it
    * to tell an empty result from a filled one.
    */
   int m_nodeCount = 0;

   public String
   getVersion()
   {
      return version;
   }

   public Vector<SccTaxonomyNode>
   doExtract(String taxonomyName, String matchString)
   {
      int i;
      
      Vector<SccTaxonomyNode> topLevelCategories = new Vector<SccTaxonomyNode>( );
      m_taxonomyName = taxonomyName;
      m_nodeCount = 0;

      StringUtils.parseArray(matchString, ',', ',');

      m_filePaths = "";
      /**
       * Here you need to define the paths to the taxonomy XML files you want to load into IDC
       */
      m_filePaths = m_filePaths + "C:\\Smartlogik\\structure\\CC_DemoRulebases\\";

      // Empty entries, such as the one after a trailing semicolon, are skipped below after
      // trimming.
      String[] paths = splitString(m_filePaths, ";");
      for (i=0;i<paths.length;i++)
      {
         String path = paths[i].trim();
         if (path.length( ) > 0)
         {
            doGenericXML(m_taxonomyName, path, topLevelCategories);
         }
      }

      // Returning null rather than an empty Vector signals that no category matched, so callers
      // must handle null.
      if (m_nodeCount > 0)
      {
         return topLevelCategories;
      }
      else
      {
         return null;
      }
   }

   protected void
   doGenericXML(String taxonomyName, String path, Vector<SccTaxonomyNode> topLevelCategories)
   {
      System.out.println("GenericXMLImport.doGenericXML( ) - INFO: Called for "+path);

      // The directory check comes first, so a folder name is never taken as a mask. Only paths
      // that are neither a folder nor a file reach the mask branch.
      File dir = new File(path);
      if (dir.isDirectory( ))
      {
         // Process all the files in this directory(recursively):
         doDirectory(taxonomyName, path, "", dir, topLevelCategories);
      }
      else if (dir.isFile( ))
      {
         // Process only this file:
         doFile(taxonomyName, path, topLevelCategories);
      }
      else
      {
         // This may be a filemask; find all the files that match the mask:
         String wc_dir = "";
         String wc_file = "";
         String convertedPath = FileUtils.directorySlashes(path);
         if (convertedPath.lastIndexOf("/") == convertedPath.length( ) - 1)
         {
            convertedPath = convertedPath.substring(0, convertedPath.length( ) - 1);
         }
         int idx = convertedPath.lastIndexOf("/");
         if (idx != -1)
         {
            wc_dir = convertedPath.substring(0, idx);
         }
         wc_file = convertedPath.substring(idx + 1);
         String[] files = FileUtils.getMatchingFileNames(wc_dir, wc_file);
         // A null list is only reported, and no files are read for this entry.
         if (files == null)
         {
            System.out.println("GenericXMLImport.doGenericXML( ) - ERROR: Indeterminate type for file "+path);
         }
         else
         {
            for (int i = 0 ; i < files.length ; i += 1)
            {
               String thisFile = (idx != -1) ? wc_dir + "/"+files[i] : files[i];
               doFile(taxonomyName, thisFile, topLevelCategories);
            }
         }
      }
   }

   protected void
   doDirectory(String taxonomyName, String targetDir, String path, File dir, Vector<SccTaxonomyNode> topLevelCategories)
   {
      // thisPath builds up the extension-stripped folder names from the first folder downward,
      // such as "Base/Sub". It is only logged and handed to subfolders.
      String thisPath = path + stripName(dir);
      System.out.println("GenericXMLImport.doDirectory( ) - INFO: Doing directory "+dir.getName()+" for path "+thisPath);

      BufferedWriter bw = null;
      int count = 0;
      String[] contents = dir.list( );
      if (contents == null)
      {
         System.out.println("GenericXMLImport.doDirectory( ) - ERROR: Cannot list directory "+dir.getName());
         return;
      }
      // Files are parsed in dir.list order, which is not sorted, and subfolders are walked
      // depth-first as they come. Anything that is neither a file nor a folder is only logged.
      for (int i = 0 ; i < contents.length ; i += 1)
      {
         String newName = dir.getAbsolutePath( ) + "/"+contents[i];
         File f = new File(newName);
         if (f.isFile( ))
         {
            doFile(taxonomyName, newName, topLevelCategories);
            count += 1;
         }
         else if (f.isDirectory( ))
         {
            doDirectory(taxonomyName, targetDir, thisPath , f, topLevelCategories);
         }
         else
         {
            System.out.println("GenericXMLImport.doDirectory( ) - ERROR: Indeterminate type for file "+contents[i]);
         }
      }
   }

   protected void
   doFile(String taxonomyName, String filePath, Vector<SccTaxonomyNode> topLevelCategories)
   {
      System.out.println("GenericXMLImport.doFile( ) - INFO: Doing file "+filePath);

      Document doc = null;
      try
      {
         /*
          * Use the DocumentBuilder class from JAXP to load the tree.
          */

         DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );

         Parser.setXMLParserFeatures(dbf, false, true);
         
         DocumentBuilder dp = dbf.newDocumentBuilder( );
         // If any of the exceptions below is caught, doc stays null and traverseDoc returns at
         // once. A bad file therefore adds nothing, and the remaining files are still read.
         doc = dp.parse(filePath);

      }
      catch (ParserConfigurationException pce)
      {
         System.out.println("GenericXMLImport.doFile( ) - ParserConfigurationException "+pce +" processing "+filePath);
      }
      catch (SAXParseException spe)
      {
         System.out.println("GenericXMLImport.doFile( ) - SAXParseException "+spe +" processing "+filePath);
      }
      catch (SAXException se)
      {
         System.out.println("GenericXMLImport.doFile( ) - SAXException "+se +" processing "+filePath);
      }
      catch (IOException ioe)
      {
         System.out.println("GenericXMLImport.doFile( ) - IOException "+ioe +" processing "+filePath);
      }

      /* Use the traverseDoc( ) method to walk the DOM tree */
      traverseDoc(taxonomyName, doc, topLevelCategories);
   }

   /**
    *  <p>Traverse the Document tree recursively, adding the categories found for the taxonomy.</p>
    */
   protected void traverseDoc(String taxonomyName, Node n, Vector<SccTaxonomyNode> topLevelCategories) {
      String name;

      if (n == null) {
         return;
      }

      name = n.getNodeName( );
      int type = n.getNodeType( );

      // Attribute, text and CDATA nodes carry no categories and are skipped. The structural types
      // listed next are only descended into.
      switch (type) {
         case Node.ATTRIBUTE_NODE:
            break;
         case Node.PROCESSING_INSTRUCTION_NODE:
         case Node.ENTITY_REFERENCE_NODE:
         case Node.DOCUMENT_FRAGMENT_NODE:
         case Node.ENTITY_NODE:
         case Node.NOTATION_NODE:
         case Node.DOCUMENT_TYPE_NODE:
         case Node.COMMENT_NODE:
         {
            NodeList children = n.getChildNodes( );
            if (children != null) {
               int len = children.getLength( );
               for (int i = 0 ; i < len ; i++) {
                  Node child = children.item(i);
                  traverseDoc(taxonomyName, child, topLevelCategories);
               }
            }
            break;
         }
         case Node.CDATA_SECTION_NODE:
            break;
         case Node.TEXT_NODE:
            break;
         case Node.ELEMENT_NODE:
         {
            NodeList children = n.getChildNodes( );

            // A category element is a leaf for the walk: its children are never visited, whether
            // or not its taxonomy matches.
            if (name.equals("category"))
            {
               NamedNodeMap classMap = n.getAttributes( );
               Node classAttr = classMap.getNamedItem("taxonomy");
               // A category with no taxonomy attribute is logged and ends only this branch,
               // because the caller's loop still visits its siblings.
               if (classAttr == null)
               {
                  System.out.println("GenericXMLImport.traverse( ) - ERROR - Malformed category element missing class attribute");
                  return;
               }
               else
               {
                  String className = classAttr.getNodeValue( );
                  // The match is exact and case-sensitive. Elements of other taxonomies fall
                  // through to the break and are ignored.
                  if (className.equals(taxonomyName))
                  {
                     Node nameAttr = classMap.getNamedItem("category");
                     if (nameAttr == null)
                     {
                        System.out.println("GenericXMLImport.traverse( ) - ERROR - Malformed category element missing name attribute");
                        return;
                     }
                     else
                     {
                        String taxonomyPath = nameAttr.getNodeValue( );
                        addStructureNode(taxonomyPath , topLevelCategories);
                        return;
                     }
                  }
               }
            }
            else
            {
               if (children != null) {
                  int len = children.getLength( );
                  for (int i = 0 ; i < len ; i++) {
                     Node child = children.item(i);
                     traverseDoc(taxonomyName, child, topLevelCategories);
                  }
               }
            }
            break;
         }
         case Node.DOCUMENT_NODE: {
            // The root element is reached only through this case. Control then falls into default,
            // which just breaks.
            traverseDoc(taxonomyName, ((Document) n).getDocumentElement( ), topLevelCategories);
         }
         default:
            break;
      }
   }

   protected void addStructureNode(String nodeName, Vector<SccTaxonomyNode> topLevelCategories)
   {
      // catPath[0] names the root. For example, "Sport/Football/Clubs" reuses or creates root
      // Sport at level 0, then Football at level 1, and then Clubs at level 2 with path
      // "Sport/Football/Clubs".
      String[] catPath = splitString(nodeName, "/");
      SccTaxonomyNode pnode = null;

      // The linear search keeps one root per name, so repeated paths share nodes instead of
      // duplicating them.
      for (int i=0; i<topLevelCategories.size( ); i++)
      {
         SccTaxonomyNode root = topLevelCategories.elementAt(i);
         if (root.m_catName.equals(catPath[0]))
         {
            pnode = root;
            break;
         }
      }
      if (pnode == null)
      {
         pnode = new SccTaxonomyNode( );
         pnode.m_level = 0;
         pnode.m_catName = catPath[0];
         pnode.m_catPath = catPath[0];
         topLevelCategories.addElement(pnode);
      }
      int idx;
      for (idx=1; idx<catPath.length; idx++)
      {
         pnode = addChildNode(pnode, catPath[idx]);
      }
      m_nodeCount += 1;
   }


   /**
    * Returns the existing child with this exact name, or appends a new one whose path, parent and
    * level come from pnode. Through this method, a name therefore appears at most once under
    * pnode.
    */
   protected SccTaxonomyNode addChildNode(SccTaxonomyNode pnode, String nodeName)
   {
      int count = pnode.m_children.size( );
      int idx;
      for (idx=0; idx<count; idx++)
      {
         SccTaxonomyNode c = pnode.m_children.elementAt(idx);
         if (c.m_catName.equals(nodeName))
         {
            return c;
         }
      }
      SccTaxonomyNode newChild = new SccTaxonomyNode( );
      newChild.m_catName = nodeName;
      newChild.m_catPath = pnode.m_catPath + "/"+nodeName;
      newChild.m_parent = pnode;
      newChild.m_level = pnode.m_level + 1;
      pnode.m_children.addElement(newChild);
      return newChild;
   }

   /**
    * Splits on each occurrence of delim and keeps empty pieces: "a//b" gives a, empty and b, a
    * trailing delimiter gives a trailing empty term, and "" gives one empty term. startIdx
    * advances by one, so delim must be a single character.
    */
   protected String[] splitString(String nodeName, String delim)
   {
      Vector<String> terms = new Vector<String>( );
      int startIdx = 0;
      int endIdx = -1;
      endIdx = nodeName.indexOf(delim, 0);
      while (endIdx != -1)
      {
         String t = nodeName.substring(startIdx, endIdx);
         terms.addElement(t);
         startIdx = endIdx + 1;
         endIdx = nodeName.indexOf(delim, startIdx);
      }
      String t = nodeName.substring(startIdx);
      terms.addElement(t);
      int count = terms.size( );
      String[] list = new String[count];
      int idx = 0;
      for (idx=0; idx<count; idx++)
      {
         list[idx] = terms.elementAt(idx);
      }
      return list;
   }

   /**
    * Drops the text after the last dot of the file's name, so "rules.v2.xml" becomes "rules.v2". A
    * name without a dot is returned whole.
    */
   protected String stripName(File f) {
      String path = f.getName( );
      int i = path.lastIndexOf("/");
      String name;
      if (i == -1) {
         name = path;
      } else {
         name = path.substring(i+1);
      }

      int j = name.lastIndexOf(".");
      String strippedName;
      if (j == -1) {
         strippedName = name;
      } else {
         strippedName = name.substring(0, j);
      }
      return strippedName;
   }

   protected String normalizeFilename(File f) {
      String name = f.getName( );

      String normalName = name;
      // Each pass rebuilds the name from the start with one "%" replaced by "Pct.", so "50%off"
      // becomes "50Pct.off". The loop ends because the replacement contains no "%".
      int idx = name.indexOf("%");
      while (idx != -1) {
         normalName = name.substring(0,idx) + "Pct." + name.substring(idx+1);
         name = normalName;
         idx = name.indexOf("%");
      }

      if (!normalName.equals(f.getName( ))) {
         System.out.println("GenericXMLImport.normalizeFilename( ) - INFO: Normalizing " + f.getName( ) + " to " + normalName);
      }
      return normalName;
   }

   /**
    * Maps each character through mapSpecialChars and joins the results. With the mapping below,
    * which returns each character as a one-character string, the output equals the input unless a
    * subclass overrides it.
    */
   protected String normalizeString(String data) {
      String newData = "";
      char c;
      for (int i = 0; i < data.length( ); i++ ) {
         c = data.charAt(i);
         String s = mapSpecialChars(c);
         newData += s;
      }
      return newData;
   }

   protected String mapSpecialChars(char c) {

      return new String(""+c);
   }

   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 119740 $";
   }
}
