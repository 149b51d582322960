/*
 * Makes and compares GMT timestamps in a fixed 14-digit form running from year to second, and
 * treats anything of another length as unknown.
 */
package renreno;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SccTimestamp {

   protected static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

   public static final String TIMESTAMP_UNKNOWN = "TIMESTAMP_UNKNOWN";
   public static final String TIMESTAMP_OLDER = "TIMESTAMP_OLDER";
   public static final String TIMESTAMP_EQUAL = "TIMESTAMP_EQUAL";
   public static final String TIMESTAMP_NEWER = "TIMESTAMP_NEWER";

   public static String
   makeTimestamp()
   {
      /*    
       * Format the current time:
       */ 

      DateFormat df = new SimpleDateFormat(TIMESTAMP_FORMAT);
         // Using GMT keeps stamps made in different time zones comparable.
         df.setTimeZone(TimeZone.getTimeZone("GMT"));

      // generate the timestamp
      return df.format(new Date());
   }

   public static boolean
   isValid(String timestamp)
   {

      // A valid stamp is a 14-character string other than the two sentinels, and its characters
      // are not checked for digits. The sentinels are longer than 14 characters, so the length
      // test alone already rejects them.
      if (timestamp != null
          && timestamp.length() == TIMESTAMP_FORMAT.length()
          && timestamp.equals(TIMESTAMP_UNKNOWN) == false
          && timestamp.equals("TIMESTAMP_NEEDED") == false)
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public static String
   compare(String timestamp1, String timestamp2)
   {
      if (isValid(timestamp1) && isValid(timestamp2))
      {
         // Plain string comparison orders these stamps by time because every field is zero-padded
         // and the fields run from year down to second. A later timestamp1 therefore compares
         // greater and gives TIMESTAMP_NEWER.
         switch (Integer.signum(timestamp1.compareTo(timestamp2)))
         {
            case -1:
               return TIMESTAMP_OLDER;
            case 0:
               return TIMESTAMP_EQUAL;
            case 1:
               return TIMESTAMP_NEWER;
            default:
               return TIMESTAMP_UNKNOWN;
         }
      }
      else
      {
         return TIMESTAMP_UNKNOWN;
      }
   }

   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
