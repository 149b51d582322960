/*
 * Rule that finds the node whose tag equals its key exactly and turns that node's text, an ISO
 * 8601 timestamp, into a date string in the user's date format. execute asks the document to
 * search, and the document calls checkNode for each node. The shared count field picks which
 * matching tag fires, and value holds the formatted result that the search outcome reports.
 */
package renreno;

import zendatra.common.IdcDateFormat;
import zendatra.common.Report;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SccRuleTagTextAsDate extends SccRule {

   /**
    * Formats the parsed date. It must be set before checkNode fires, because nothing in this class
    * assigns it.
    */
   protected IdcDateFormat m_userDateFormat = null;

   public
   SccRuleTagTextAsDate(String ruleName, String ruleKey)
   {
      this.name = ruleName;
      this.key = ruleKey;
   }

   public int
   execute(SccRequest req, SccDocument doc)
   {
      // A CONTIN_DONE search maps to 1, which also covers a failed parse that left value empty.
      // Any other outcome maps to 104.
      int sts = doc.findNode(this);
      if (sts == SccSearchCallback.CONTIN_DONE)
      {
         return 1;
      }
      else
      {
         return 104;
      }
   }

   public int
   checkNode(String nodeTag, String nodeText)
   {
      if (nodeTag.equals(this.key))
      {
         // count is decremented on every node with this tag, even one with empty text. With count
         // 2 the second such tag fires, and a first tag with no text still uses up one step.
         if (--count <= 0
             && nodeText != null
             && nodeText.length() > 0)
         {
            trace(false, "checkNode", "Rule fired - rawValue = "+nodeText);

            /*
             *  Parse an ISO 8601 value such as 2010-01-19T10:19:16+00:00.
             *  SimpleDateFormat's "Z" expects the offset without a colon, so
             *  a trailing "Z" becomes "+0000" and otherwise the last ":" is dropped.
             */
            String sdfParseGMT = "yyyy-MM-dd'T'HH:mm:ssZ";
            trace(false, "checkNode", "Create SimpleDateFormat with format "+sdfParseGMT);
            SimpleDateFormat sdfISO8601 = new SimpleDateFormat(sdfParseGMT);
            String rawDate = null;
            nodeText = nodeText.trim();

            if (nodeText.endsWith("Z"))
            {
               rawDate = nodeText.substring(0, nodeText.length() - 1) + "+0000";
            }
            else
            {
               // The last colon is the one inside the trailing offset, because the time's colons
               // all come before it.
               int colonIdx = nodeText.lastIndexOf(":");
               rawDate = (colonIdx < 0) ? nodeText
                         : nodeText.substring(0, colonIdx) + nodeText.substring(colonIdx + 1);
            }

            /*
             *  Parse the date string given the format pattern above.
             */
            Date d = null;
            try 
            {
               trace(false, "checkNode", "Parse the date string "+rawDate);
               d = sdfISO8601.parse(rawDate);
            } 
            catch (ParseException pe) 
            {
               trace(false, "checkNode", "Unexpected ParseException "+pe);
               this.value = "";
               return SccSearchCallback.CONTIN_DONE;
            }

            /*
             *  Format the parsed date with the user's date format:
             */
            this.value = m_userDateFormat.format(d);
            trace(false, "checkNode", "Date parsed - value = "+this.value);

            return SccSearchCallback.CONTIN_DONE;
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }

   public int
   allText(String nodeTag, String nodeText)
   {
      return SccSearchCallback.CONTIN_SEQUENCEERROR;
   }

   public static Object
   idcVersionInfo(Object pArg)
   {
      return "releaseInfo=dev,releaseRevision=$Rev: 94171 $";
   }

   protected void
   trace(boolean force, String caller, String msg)
   {
      String origin = this.getClass().getName()+"."+caller+"( )";
      String fullMsg = origin+" - "+msg;
      Report.trace("renreno", fullMsg, null);
      if (force)
      {
         System.out.println(fullMsg);
      }
   }
}
