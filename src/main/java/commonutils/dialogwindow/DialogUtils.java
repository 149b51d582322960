/*
 * Splits an HTML string into its non-script text and the joined bodies of its script blocks.
 */
package commonutils.dialogwindow;

import zendatra.common.IdcStringBuilder;

public class DialogUtils
{

	/**
	 * Text before each opening tag goes to the markup, and text between that tag's closing bracket
	 * and the next end tag goes to the script. For example "a<script x>f();</script>b" yields "ab"
	 * and "f();". If a bracket or end tag is missing, scanning stops and everything from that
	 * point stays in the markup.
	 */
	public static String[] parseOutHtmlAndJavascript(String input)
	{
		String[] ret = new String[2];
		IdcStringBuilder html = new IdcStringBuilder();
		IdcStringBuilder js = new IdcStringBuilder();
		int start = 0;
		
		while(true)
		{
			int begin1 = input.indexOf("<script", start);
			int begin2;
			int end;
			if(begin1 != -1)
			{
				begin2 = input.indexOf(">", begin1);
			}
			else
			{
				break;
			}
		
			if(begin2 != -1)
			{
				end = input.indexOf("</script>", begin2);
			}
			else
			{
				break;			
			}
			
			if(end != -1)
			{
				html.append(input.substring(start, begin1));
				js.append(input.substring(begin2+1, end));
				start = end + "</script>".length();
			}
			else
			{
				break;
			}
		}
		
		// make sure there's something left after the scripts
		if(start < input.length())
		{
			html.append(input.substring(start));
		}
		
		ret[0] = html.toString();
		ret[1] = js.toString();
		return ret;
	}

    public static Object idcVersionInfo(Object obj)
    {
        String info = "releaseInfo=" + "dev"   + "," +
                "releaseRevision=" + "$Rev: 63328 $";
        return info;
    }

}
