/*
 * Base for taxonomy loaders: doExtract turns a taxonomy name and a match string into top-level
 * category nodes, each holding its subtree.
 */
package renreno;

import java.util.Vector;

public abstract class SccTaxonomyExtractor {
   public abstract Vector<SccTaxonomyNode> doExtract(String taxonomy, String matchString) throws SccException;
   public abstract String getVersion();
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
