/*
 * Builds a command line for a native exporter program, runs it as a child process, and wraps its
 * exit code in an SccExportStatusCode. The constructor finds the directory of the jar that holds
 * this class, which is the default home of the executable. setRuntimeProperties turns the caller's
 * properties into extra arguments kept in execParams from index 4 on. Each convert call then fills
 * slots 0–3 with the executable, Base64-encoded input and output paths and the format, adds the
 * executable's directory to the library path variable, and waits for the process to finish.
 */
package renreno;

import zendatra.common.EnvUtils;
import zendatra.common.FileUtils;
import zendatra.common.OsUtils;
import zendatra.common.Report;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/** 
 * Execute the "Export" program on Windows or UNIX.
 */
public class SccExport
{
	private static final String DEBUG_VER = "20090705";

	private static final String INPUTPATH_U = "inputpath_u";
	private static final String OUTPUTPATH_U = "outputpath_u";
	private static final String OUTPUTFORMAT = "outputid";
	private static final String FORMAT_HTMLWCA = "fi_htmlwca";
	private static final String FORMAT_HTMLAG = "fi_htmlag";
	
	/**
	 * Sixty-four output characters, indexed by a 6-bit value from encode.
	 */
	private static final byte []   BASE64_MAP = {
		'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z',
		'a','b','c','d','e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
		'0','1','2','3','4','5','6','7','8','9','+','/',
	};
	
	private static final String COMMAND_NAME = "exporter.exe";
	private static final String COMMAND_NAME_UNIX = "exporter";
	/**
	 * Passed by the three-argument convert; convert only writes it to the trace.
	 */
	private static final long defaultTimeout = 0;
	private Properties properties = null;
	/**
	 * Slots 0–3 are rewritten by every convert call; slots from 4 on hold the property arguments
	 * built by parseProperties and survive between calls.
	 */
	private String [] execParams = new String [4];
	private String workDir = null;
	/**
	 * Both defaults are replaced in the constructor by the detected OS family and the JVM's
	 * path.separator, which falls back to ":" if the property is unset.
	 */
	private boolean unix = true;
	private String pathSep = ";";

	public SccExport ()
	{
		// The workDir scan below only works for a jar URL such as
		// "jar:file:/opt/lib/x.jar!/renreno/SccExport.class"; with no '!' in the URL,
		// workDir stays null.
		URL classUrl = SccExport.class.getResource( "SccExport.class" );
		// yes that's correct, the URL does use "!", not "!/"
		char [] buf = classUrl.toString().toCharArray();
		unix = OsUtils.isFamily( "unix" );
		pathSep = System.getProperties().getProperty( "path.separator", ":" );
		trace( false, "SccExport( )", "unix = " + unix + "; pathSep = " + pathSep);
		for (int i = 0; i < buf.length; i++)
		{
			if ('!' == buf[i])
			{
				// Steps back from the '!' to the last '/', so after the increment i points just
				// past the jar's directory, e.g. at the 'x' of "x.jar".
				for (; i >= 0 && buf[i] != '/'; i --);
				i ++;
				// Scans left for the ':' that ends the URL scheme; on UNIX the directory starts
				// after it ("/opt/lib/"), while on Windows a path like "file:/C:/lib/x.jar" meets
				// the drive colon first and steps back one to keep the letter ("C:/lib/").
				for (int j = i; j >= 0; j --)
				{
					if (':' == buf[j])
					{
						if (unix)
						{
							j ++;
						}
						else
						{
							j --;
						}
						workDir = new String (buf, j, i - j);
						workDir = URLDecoder.decode( workDir.replace( "+", "%2B" ), StandardCharsets.UTF_8 );
						break;
					}
				}
				break;
			}
		}
	}
	
	public SccExport (Properties properties)
	{
		this();
		setRuntimeProperties (properties);
	}

	/**
	 * Return a copy of the properties array.
	 */
	public Properties getRuntimeProperties ()
	{
		if (properties == null)
			return null;
		return (Properties) properties.clone();
	}

	/**
	 * Store a COPY of the properties array in this object.  Also, parse
	 * the array and save a C-style argument array for later use.
	 */
	public void setRuntimeProperties (Properties properties)
	{
		// Cloning means later changes to the caller's Properties do not reach the arguments built
		// here.
		if (properties != null)
			this.properties = (Properties) properties.clone();
		else
			this.properties = null;
		parseProperties ();
	}

	/**
	 * Convert file text to HTML.
	 *
	 * @param inputPath The full path name of the original file
	 * @param outputPath The full path name of the destination file
	 * @param outputFormat The image format: "fi_htmlag" for WYSIWYG format, or "fi_htmlwca" for TEXT format (no formatting)
	 *
	 * @return the status of the conversion
	 *
	 * this method passes the default timeout value.
 	 * */
	public SccExportStatusCode convert (String inputPath, String outputPath, String outputFormat)
	{
		return convert( inputPath, outputPath, outputFormat, defaultTimeout );
	}
	
	/**
	 * Convert file text to HTML.
	 *
	 * @param inputPath The full path name of the original file
	 * @param outputPath The full path name of the destination file
	 * @param outputFormat The image format: "fi_htmlag" for WYSIWYG format, or "fi_htmlwca" for TEXT format (no formatting)
	 * @param timeout The timeout value; it is only logged
	 *
	 * @return the status of the conversion
	 */
	public SccExportStatusCode convert (String inputPath, String outputPath, String outputFormat, long timeout)
	{
		trace( false, "convert", "Function Entry");
		trace( false, "convert", "inputPath = " + inputPath);
		trace( false, "convert", "outputPath = " + outputPath);
		trace( false, "convert", "outputFormat = " + outputFormat);
		trace( false, "convert", "timeout = " + timeout);
		if (properties != null && properties.getProperty( "exepath" ) != null)
		{
			// An "exepath" property overrides the jar directory; its ".exe" suffix is removed on
			// UNIX and added on Windows, so one setting serves both platforms.
			execParams[0] = properties.getProperty( "exepath" );
			if (unix)
			{
				if (execParams[0].endsWith( ".exe" ))
				{
					execParams[0] = execParams[0].substring( 0, execParams[0].length() - 4 );
				}
			}
			else
			{
				if (!execParams[0].endsWith( ".exe" ))	
				{
					execParams[0] += ".exe";
				}
			}
		}
		else
		{
			if (unix)
			{
				execParams[0] = workDir + COMMAND_NAME_UNIX;
			}
			else
			{
				execParams[0] = workDir + COMMAND_NAME;
			}
		}
		
		// On Windows the whole "key=value" argument is quoted; on UNIX only the Base64 value of
		// each path is quoted and the format is left bare.
		if (!unix)
		{
			execParams[1] = "\"" + INPUTPATH_U + "=" + base64Encode (inputPath) + "\"";
			execParams[2] = "\"" + OUTPUTPATH_U + "=" + base64Encode (outputPath) + "\"";
			execParams[3] = "\"" + OUTPUTFORMAT + "=" + outputFormat + "\"";
		}
		else
		{
			execParams[1] = INPUTPATH_U + "=\"" + base64Encode (inputPath) + "\"";
			execParams[2] = OUTPUTPATH_U + "=\"" + base64Encode (outputPath) + "\"";
			execParams[3] = OUTPUTFORMAT + "=" + outputFormat;
		}
		
		trace( false, "convert", "Got execParams[0] = " + execParams[ 0 ] );
		trace( false, "convert", "Got execParams[1] = " + execParams[ 1 ] );
		trace( false, "convert", "Got execParams[2] = " + execParams[ 2 ] );
		trace( false, "convert", "Got execParams[3] = " + execParams[ 3 ] );
		
		ProcessBuilder pb = null;
		Process p = null;
		int procExitStatus = 0;
		SccExportStatusCode status = null;
		try
		{
			trace( false, "convert", "Final execParams[0] = >>" + execParams[ 0 ] + "<<" );
			trace( false, "convert", "Final execParams[1] = >>" + execParams[ 1 ] + "<<" );
			trace( false, "convert", "Final execParams[2] = >>" + execParams[ 2 ] + "<<" );
			trace( false, "convert", "Final execParams[3] = >>" + execParams[ 3 ] + "<<" );
			trace( false, "convert", "Got " + execParams.length + " execParams" );
			for( int idx=0; idx < execParams.length; ++idx )
			{
				trace( false, "convert", "execParams[" + idx + "] = >> " + execParams[ idx ] + "<<" );
			}
			trace( false, "convert", "Create cmds Vector ...." );
			// Every slot of execParams is passed, so the property arguments from parseProperties
			// follow the four fixed ones.
			Vector< String > cmds = new Vector< String > ( execParams.length );
			for( int cmdIdx = 0; cmdIdx < execParams.length; ++cmdIdx )
			{
				cmds.addElement( execParams[ cmdIdx ] );	
			}
			
			trace( false, "convert", "Creating a ProcessBuilder" );
			pb = new ProcessBuilder( cmds );
			
			trace( false, "convert", "Setup exportLibDir ..." );
		    // The exporter's directory is found from slot 0 and is used both as a library path
		    // entry and as the working directory.
		    String exportLibDir = FileUtils.directorySlashes( FileUtils.getDirectory( execParams[ 0 ] ) );
		    trace( false, "convert", "Found Export library directory " + exportLibDir );
		    
		    // convert "/" into File.separatorChar
		    char [] eld = exportLibDir.toCharArray( );
		    for( int idx=0; idx < eld.length; ++idx )
		    {
		    	if( '/' == eld[ idx ] )
		    	{
		    		eld[ idx ] = File.separatorChar;
		    	}
		    }
		    exportLibDir = new String( eld );
		    trace( false, "convert", "After tweaking we got Export library directory " + exportLibDir );
			      
			// EnvUtils supplies the library path environment variable name for this platform
			String libPathName = EnvUtils.getLibraryPathEnvironmentVariableName();
			trace( false, "convert", "Found libPathName = " + libPathName );
			
			Map< String, String > pbEnv = pb.environment();
			String pbLibPath = pbEnv.get( libPathName );
			trace( false, "convert", "For libPathName = " + libPathName + " found path " + pbLibPath );
			// Environment keys are matched case-insensitively as a fallback, so a variable stored
			// as "Path" still matches a name of "PATH"; the matched key is used for the update and
			// the later trace.
			if( null == pbLibPath )
			{
				// we didn't find an exact match, try a fuzzy match
			    trace( false, "convert", "Fallback - Do Fuzzy Match on libPathName " + libPathName );
			    boolean foundFuzzyMatch = false;
			    Set envKeys = pbEnv.keySet( );
			    Iterator itrKeys = envKeys.iterator( );
			    while( itrKeys.hasNext( ) )
			    {
			    	String key = (String) itrKeys.next( );
			    	if( key.equalsIgnoreCase( libPathName ) )
			    	{
			    		trace( false, "convert", "Found Fuzzy Match on libPathName " + libPathName + " = " + key );
			    		String curEnvPath = pbEnv.get( key );
			    		pbEnv.put( key, addIfNotAlreadyThere( exportLibDir, curEnvPath ) );
			    		libPathName = key;
			    		foundFuzzyMatch = true;
			    		break;
			    	}
			    }
			    
			    // we didn't find a match, so just add the LibPath
			    if( !foundFuzzyMatch )
			    {
			    	trace( false, "convert", "No fuzzy match found for LibPath " + libPathName + " - Forcing to " + pbLibPath );
			    	// With no existing variable of that name, the library path is set to only the
			    	// exporter directory.
			    	pbEnv.put( libPathName, exportLibDir );
			    }
			}
			else
			{
				trace( false, "convert", "Found libPathName " + libPathName + " = " + pbLibPath );
				pbEnv.put( libPathName, addIfNotAlreadyThere( exportLibDir, pbLibPath ) );
			}
			
			trace( false, "convert", "Set ProcessBuilder working directory = " + exportLibDir );
			// The checks below only write traces; the directory is set on the ProcessBuilder
			// whether or not it exists.
			File fLibDir = new File (exportLibDir);
			if (fLibDir == null)
			{
				trace( false, "convert", "Internal Error: " + exportLibDir + " is NULL" );
			}
			else if (fLibDir.exists() == false)
			{
				trace( false, "convert", "Internal Error: " + exportLibDir + " is MISSING" );
			}
			else if (fLibDir.isDirectory() == false)
			{
				trace( false, "convert", "Internal Error: " + exportLibDir + " is NOT A DIRECTORY" );
			}
			else
			{
				trace( false, "convert", "exportLibDir " + exportLibDir + " OK" );
			}
			pb.directory( fLibDir );
			
			trace( false, "convert", "Start the process with libPath = " + pbEnv.get( libPathName ) );
			pb.redirectErrorStream( true );
			pb.redirectOutput( ProcessBuilder.Redirect.DISCARD );
			p = pb.start();
			
			trace( false, "convert", "Process has started - do the waitFor" );
			// Blocks until the exporter exits with no time limit; the raw exit code becomes the
			// status.
			int exitValue = p.waitFor();
			trace( false, "convert", "Process Completed with exitStatus = " + exitValue );
			status = new SccExportStatusCode( exitValue );
		}
		catch (SecurityException ex)
		{
			// Each failure destroys any started process and maps to a fixed status, so convert
			// returns a status rather than throwing for these three exceptions.
			trace( false, "convert", "YIKES!!! Got SecurityException " + ex );
			if (p != null)
			{
				p.destroy();
			}
			status = SccExportStatusCode.SCCERR_JAVA_IO_ERROR;
		}
		catch (IOException ex)
		{
			trace( false, "convert", "YIKES!!! Got IOException " + ex );
			if (p != null)
			{
				p.destroy();
			}
			status = SccExportStatusCode.SCCERR_JAVA_IO_ERROR;
		}
		catch (InterruptedException ex)
		{
			trace( false, "convert", "YIKES!!! Got InterruptedException " + ex );			
			Thread.currentThread().interrupt();
			if (p != null)
			{
				p.destroy();
			}
			status = SccExportStatusCode.SCCERR_JAVA_INTERRUPTED;
		}

		return status;
	}
	
	// the contract of this method is that you pass in a Path that is separated by a separator,
	// and pass in a string path element. that path element will be added to the Path string ONLY if not
	// already part of the Path elements.
	//
	// RULES
	// if the target is null or empty, just return term
	// if the target is defined and the term is defined and the term is not part of the target, then add it to the end.
	// if term is part of target, just return target
	//
	protected String addIfNotAlreadyThere( String term, String target )
	{
		trace( false, "addIfNotAlreadyThere", "Function Entry: Add Term " + term + " to Target " + target );
		String ret = null;
		if( null == target || target.length() == 0 )
		{
			ret = term;
		}
		else
		{
			// Wrapping both strings in separators makes the test match whole path elements: with
			// ":" as separator, target "/a:/b" and term "/b" give ":/a:/b:" containing ":/b:", so
			// the target is returned unchanged, while term "/c" yields "/a:/b:/c".
			String modTarget = pathSep + target + pathSep;
			String modTerm = pathSep + term + pathSep;
			
			if( modTarget.indexOf( modTerm ) == -1 )
			{
				trace( false, "addIfNotAlreadyThere", "Adding Term " + term + " to Target " + target );
				// we've got to add term to target
				ret = target + pathSep + term;
			}
			else
			{
				trace( false, "addIfNotAlreadyThere", "Term " + term + " already part of Target " + target );
				ret = target;
			}
		}
		
		return ret;
	}

	/**
	 * Parse the property list and create a runtime argument list.
	 * On Windows each argument is wrapped in double quotes.
	 */
	private void parseProperties ()
	{
		// Without properties only the four fixed slots remain.
		if (properties == null)
		{
			execParams = new String [4];
			return;
		}
		// The first pass counts the arguments so the array can be sized; both passes must skip the
		// same entries, a value of "default" or the "exepath" key, or the slots would not line up.
		int count = 0;
		Enumeration propertyNames = properties.propertyNames();
		while (propertyNames.hasMoreElements())
		{
			String key = (String) propertyNames.nextElement();
			String value = properties.getProperty (key);
			if ("default".equals(value))
			{
				continue;
			}
			if ("exepath".equals(key))
			{
				continue;
			}
			count ++;
		}
		// Index 4 is the first free slot after the executable, input, output and format arguments.
		execParams = new String [count + 4];
		count = 4;
		propertyNames = properties.propertyNames();
		while (propertyNames.hasMoreElements())
		{
			String key = (String) propertyNames.nextElement();
			String value = properties.getProperty (key);
			if ("default".equals(value))
			{
				continue;
			}
			if ("exepath".equals(key))
			{
				continue;
			}
			// Template and temp directory values are sent Base64-encoded under keys ending in
			// "_u", like the input and output paths; any other property is passed as plain
			// "key=value".
			if ("template".equals(key))
			{
				execParams[count] = "template_u=" + base64Encode (value);
			}
			else
			if ("tempdir".equals(key))
			{
				execParams[count] = "tempdir_u=" + base64Encode (value);
			}
			else
			{
				execParams[count] = key + "=" + value;
			}
			if( !unix )
			{
				// only do this on windows
				execParams[count] = "\"" + execParams[count] + "\"";
			}
			count ++;
		}
	}
	
	/**
	 * Encode a string to Base-64 notation, two bytes per character.
	 * Java's largest native integer size is 32 bits, so we only encode
	 * three bytes at a time.
	 */
	private String base64Encode (String src)
	{
		// convert to actual bytes
		char [] srcChars = src.toCharArray ();
		// Each char becomes two values, high byte then low byte, so a string of n chars yields 2n
		// bytes.
		short [] srcBytes = new short [srcChars.length * 2];
		int index = 0;
		for (int i = 0; i < srcChars.length; i ++)
		{
			srcBytes [index ++] = (short) (srcChars [i] >> 8);
			srcBytes [index ++] = (short) (srcChars [i] & 0xff);
		}
		// Rounds the output length up to a multiple of 4; for "ab" there are 4 bytes, 4*4/3 = 5,
		// which becomes 8.
		int newLength = (srcBytes.length * 4) / 3;
		if (newLength % 4 != 0)	// length must be divisible by 4 (3 bytes in, 3*4/3 = 4 bytes out)
			newLength = (1 + (newLength / 4)) * 4;
		char [] destChars = new char [newLength];
		index = 0;
		int i = 0;
		// Encodes each full group of 3 bytes into 4 characters; for 4 bytes the loop runs once,
		// leaving i = 3 and index = 4.
		while (i + 2 < srcBytes.length)
		{
			encode (srcBytes[i] << 16 |
		                srcBytes[i+1] << 8  |
		                srcBytes[i+2]         , destChars, index);
			i += 3;
			index += 4;
		}
		// With one byte left (4 % 3 = 1), encode writes 4 chars at index 4, then the last two are
		// overwritten with '='; two bytes left keep three chars and one '='.
		switch( srcBytes.length % 3)
		{
		case 1: encode (srcBytes[i] << 16, destChars, index);
			index += 2;
			destChars[index++] = '=';
			destChars[index++] = '=';
			break;
		case 2:encode (srcBytes[i] << 16 |
		                srcBytes[i+1] << 8  ,
		                destChars, index);
			index += 3;
			destChars[index++] = '=';
			break;
		}
		return new String (destChars);
	}

	/**
	 * Splits the low 24 bits of val into four 6-bit indices, most significant first; bytes 0x00
	 * 0x61 0x00 give val 0x006100 and indices 0, 6, 4, 0.
	 */
	private void encode (int val, char [] dest, int index)
	{
		dest[index]   = (char) BASE64_MAP[ (val & 0xFC0000)>> 18];
		dest[index+1] = (char) BASE64_MAP[ (val & 0x03F000)>> 12];
		dest[index+2] = (char) BASE64_MAP[ (val & 0x000FC0)>> 6];
		dest[index+3] = (char) BASE64_MAP[  val & 0x00003F];
	}

	public static Object idcVersionInfo (Object arg)
	{
		// Returns a fixed release string and ignores arg.
		return new String ("releaseInfo=dev,releaseRevision=$Rev: 94555 $");
	}

	protected static void trace( boolean force, String caller, String msg )
	{
		// Prefixes each message with "SccExport.<caller>( )" and sends it to the
		// "renreno" trace section; only force also prints it to standard output, and
		// every call in this class passes false.
		String origin = SccExport.class.getSimpleName( ) + "." + caller + "( )";
		String fullMsg = origin + " - " + msg;
		
		Report.trace( "renreno", fullMsg, null );
		if( force )
		{
			System.out.println( fullMsg );
		}
	}
}
