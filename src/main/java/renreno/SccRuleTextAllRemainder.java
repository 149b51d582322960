/*
 * Rule that, once the key is seen in the count-th matching node, asks for that node's full text
 * and keeps only the part after the key.
 */
package renreno;

public class SccRuleTextAllRemainder extends SccRule {
   public SccRuleTextAllRemainder(String ruleName, String ruleKey) {
      name = ruleName;
      key = ruleKey.toLowerCase();
   }
   public int execute(SccRequest req, SccDocument doc) {
      int sts = doc.findNode(this);
      if (sts == SccSearchCallback.CONTIN_DONE) {
         return 1;
      } else {
         return 104;
      }
   }
   public int checkNode(String tagName, String text) {
      int idx;
      String lc = (text != null) ? text.toLowerCase() : null;
      if (text != null && (idx=lc.indexOf(key)) != -1) {
         if (--count <= 0) {
            return SccSearchCallback.CONTIN_GETALLTEXT;
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }
   public int allText(String tagName, String text) {
      int idx;
      String lc = text.toLowerCase();
      if ((idx=lc.indexOf(key)) != -1) {
         // idx comes from the lowercased copy and is applied to the original text. With key
         // "subject:" and text "Subject: Budget", value is " Budget", with the leading space kept.
         value = text.substring(idx+key.length());
         return SccSearchCallback.CONTIN_DONE;
      }
      return SccSearchCallback.CONTIN_SEQUENCEERROR;
   }
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
