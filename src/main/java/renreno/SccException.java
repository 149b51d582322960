/*
 * Checked exception whose text lives in the public msg field rather than in the Exception
 * superclass; getMessage is overridden to return it, so both routes give the same text.
 */
package renreno;

/**
 *   SccException
 *
 *   Exception carrying a message for the content categorizer.
 */

public class SccException extends Exception
{
        public String msg;

        public SccException (String m)
        {
                msg = m;
        }

        @Override
        public String getMessage()
        {
                return msg;
        }

	public static Object idcVersionInfo( Object obj )
        {
                return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
        }
}
