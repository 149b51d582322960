/*
 * One category in a taxonomy tree: m_catPath holds the slash-joined names from the root, m_level
 * counts depth from zero, and m_children holds subcategories in insertion order.
 */
package renreno;

import java.util.Vector;

public class SccTaxonomyNode {
      public String m_catName;
      public String m_catPath;
      public SccTaxonomyNode m_parent;
      public Vector<SccTaxonomyNode> m_children = new Vector<SccTaxonomyNode>( );
      public String m_dirPath;
      public String m_pagePath;
      public int m_level;

      public static Object idcVersionInfo(Object pArg) {
         return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
      }
}
