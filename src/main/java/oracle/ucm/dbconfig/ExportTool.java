/*
 * Command-line tool that reads one entry's binary content from RunTimeConfigData by its dRTFileID,
 * writes it to a local file, and can report its SHA-256. main runs the inherited setup and then
 * run, and always releases the connection and closes the log, exiting with 0 on success and 1 on
 * any failure. run resolves the output path from options and queries the row. It then streams the
 * content in 32 KB chunks through an optional digest and logs results according to the silent and
 * quiet modes.
 */
package oracle.ucm.dbconfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.ucm.dbconfig.i18n.ClientMessages;
import oracle.ucm.dbconfig.utils.ClientUtils;
import oracle.ucm.dbconfig.utils.ProgramOptionsProcessor;

/**
 * The DB Config Export Tool: exports a file stored in RunTimeConfigData.
 */
public class ExportTool extends AbstractTool
{
    private static final String TOOL = "Oracle WebCenter Content DB Config Export Utility";
    private static final String TOOL_DEFAULT_OPTIONS_RESOURCE = "ExportTool.properties";

    public static void main(String[] args)
    {
        try
        {
            ExportTool tool = new ExportTool();
            try
            {
                boolean terminateEarly = tool.setup(args);

                // A version or usage request returns here; the finally block still releases and
                // closes, and the JVM ends without an explicit exit call.
                if (terminateEarly)
                {
                    return;
                }

                tool.run();
            }
            catch (Exception e)
            {
                tool.log();
                tool.log("Error - " + e.getMessage());
                // The error message is always logged, but the stack trace appears only outside
                // silent and quiet modes.
                if (!(tool.isSilent() || tool.isQuiet()))
                {
                    tool.log(e);
                }
                // Rethrowing lets the finally block clean up first, after which the outer catch
                // exits with status 1.
                throw e;
            }
            finally
            {
                tool.releaseDefaultConnection();
                tool.closeLog();
            }
            System.exit(0);
        }
        catch (Exception ineffectual)
        {
            System.exit(1);
        }
    }

    public void run() throws Exception
    {
        ProgramOptionsProcessor op = getOptionsProcessor();

        // Accepts "id" or "dRTFileID"; a blank value comes back as null and is reported as
        // missing.
        String dRTFileID = ClientUtils.getStringIfPostTrimNonEmpty(op.get("id", "dRTFileID"));
        if (dRTFileID == null)
        {
            throw new IllegalStateException(ClientMessages.dbconfig_required_option_error("dRTFileID")
                .toExceptionString());
        }
        if (!ClientUtils.nonEmptyPostTrim(dRTFileID))
        {
            throw new IllegalStateException
                (ClientMessages.dbconfig_invalid_option_value_error("dRTFileID", dRTFileID).toExceptionString());
        }

        // Any of the three sha2 flags turns on the digest; sha2Only also turns it on and skips
        // writing a file entirely.
        boolean performSHA2 = ClientUtils.getBooleanValue(op.get("sha2"), false, true) ||
            ClientUtils.getBooleanValue(op.get("sha2uppercase"), false, true) ||
            ClientUtils.getBooleanValue(op.get("sha2lowercase"), false, true);
        boolean sha2Only = ClientUtils.getBooleanValue(op.get("sha2Only"), false, true);
        if (sha2Only)
        {
        	performSHA2 = true;
        }

        String outputFile = null;
        if (!sha2Only)
        {
	        // create file
	        outputFile = ClientUtils.getStringIfPostTrimNonEmpty(op.get
	            ("outputFile", "output", "destinationFile", "destination"));
	        // The output path is chosen in this order: an explicit file option, then a directory
	        // option, then the JVM's user.dir.
	        if (outputFile == null)
	        {
	            String outputDir = ClientUtils.getStringIfPostTrimNonEmpty(op.get
	                ("directory", "outputDir", "outputDirectory", "destinationDir", "destinationDirectory", "localDir", "localDirectory"));
	            if (outputDir == null)
	            {
	                // default to current working directory
	                outputDir = ClientUtils.getStringIfPostTrimNonEmpty(System.getProperty("user.dir"));
	            }
	            if (outputDir != null)
	            {
	                File localDirectory = ClientUtils.getReadableDirectory(outputDir);
	
	                // Only the part after the last '/' names the file. For example, id "a/b/c.cfg"
	                // in "/tmp" gives "/tmp/c.cfg", and an id with no slash is used whole because
	                // -1 + 1 = 0.
	                outputFile = new File(localDirectory,
	                    //...suppress the path information
	                    dRTFileID.substring(dRTFileID.lastIndexOf('/') + 1)).getAbsolutePath();
	            }
	            else if (!performSHA2)
	            {
	                // Reached only when user.dir is also blank; when SHA-256 was requested, the
	                // run continues and reports only the digest.
	                throw new IllegalStateException
	                    (ClientMessages.dbconfig_required_option_error("outputFile").toExceptionString());
	            }
	        }
        }
        // A null file means nothing is written, and only the byte count and digest are computed.
        File file = (outputFile == null) ? null : ClientUtils.getWriteableFile(outputFile);

        // Process the export.
        long initial = System.currentTimeMillis();

        if(!isSilent() && !isQuiet())
        {
            log(ClientMessages.dbconfig_performing_export().toString());
        }

        PreparedStatement pstmt = null;
        InputStream in = null;
        try
        {
            // Only the first matching row is read; when no row matches, the IllegalStateException
            // names the requested id.
            String querySQL = "SELECT dRTTextObject FROM RunTimeConfigData WHERE dRTFileID = ?";
            pstmt = getDefaultConnection().prepareStatement(querySQL);
            pstmt.setString(1, dRTFileID);
            ResultSet sqlset = pstmt.executeQuery();

            if (sqlset.next())
            {
                in = new BufferedInputStream(sqlset.getBinaryStream(1));;
            }
            else
            {
                throw new IllegalStateException
                    (ClientMessages.dbconfig_export_file_missing_error(dRTFileID).toExceptionString());
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(ClientMessages.dbconfig_sql_exception().toExceptionString(), e);
        }
        finally
        {
            // Errors while closing the statement are ignored.
            try
            {
                if (pstmt != null)
                {
                    pstmt.close();
                    pstmt = null;
                }
            }
            catch (SQLException ineffectual)
            {
                // Do nothing.
            }
        }

        OutputStream out = null;
        long bytesRead = 0L;
        String sha2 = null;
        try
        {
            MessageDigest md = null;

            if (performSHA2)
            {
                // DigestInputStream updates the digest as bytes are read, so the hash covers
                // exactly the bytes that were streamed.
                md = MessageDigest.getInstance("SHA-256");
                in = new DigestInputStream(in, md);
            }

            if (file != null)
            {
                out = new BufferedOutputStream(new FileOutputStream(file));
            }

            byte buffer[] = new byte[32768];
            int read = 0;
            // The loop ends when read returns -1; bytesRead accumulates the total length,
            // including when no file is written.
            while ((read = in.read(buffer, 0, buffer.length)) != -1)
            {
                bytesRead += read;

                if (out != null)
                {
                    out.write(buffer, 0, read);
                }
            }
            if (performSHA2)
            {
                // digest() is called once, after the whole stream has been read, and asHex turns
                // the bytes into a hex string.
                sha2 = ClientUtils.asHex(md.digest());
            }
        }
        finally
        {
            ClientUtils.streamClose(out);
            // Remaining input is drained and then closed, even when the copy failed partway.
            ClientUtils.streamDrain(in);
            ClientUtils.streamClose(in);
        }
        long duration = (System.currentTimeMillis() - initial) / 1000L;

        if (!isSilent())
        {
            log(ClientMessages.dbconfig_export_successful().toString());
        }

        String filePath = (file == null) ? null : file.getAbsolutePath();
        if (!isSilent() && !isQuiet() && (filePath != null))
        {
            log(ClientMessages.dbconfig_export_output_file(filePath).toString());
        }

        if (performSHA2)
        {
            // sha2lowercase gives lowercase output; every other way of enabling the digest gives
            // uppercase. sha2 is non-null here because it is computed whenever performSHA2 is
            // true.
            sha2 = ClientUtils.getBooleanValue(op.get("sha2lowercase"), false, true)
                ? sha2.toLowerCase() : sha2.toUpperCase();

            if (!isSilent())
            {
                log("[SHA-256=" + sha2 + "]");
            }
        }
    }

    /**
     * @see oracle.ucm.dbconfig.AbstractTool#getToolClassAndRevision()
     */
    protected String getToolClassAndRevision()
    {
        // The AbstractTool revision is appended only when this class's own revision is non-empty;
        // otherwise just "ExportTool" is returned.
        String revision = ClientUtils.getRevision(idcVersionInfo(null));
        String parentRevision = ClientUtils.getRevision(AbstractTool.idcVersionInfo(null));
        return "ExportTool" +
            ((revision != null && revision.length() > 0) ? " [r" + revision + "]/[p" + parentRevision + "]" : "");
    }

    /**
     * @see oracle.ucm.dbconfig.AbstractTool#getUsage()
     */
    protected String getUsage()
    {
        return ClientMessages.dbconfig_export_usage().toString();
    }

    /**
     * @see oracle.ucm.dbconfig.AbstractTool#getToolHeader()
     */
    protected String getToolHeader()
    {
        return TOOL;
    }

    /**
     * @see oracle.ucm.dbconfig.AbstractTool#getToolDefaultOptionsResource()
     */
    protected String getToolDefaultOptionsResource()
    {
        return TOOL_DEFAULT_OPTIONS_RESOURCE;
    }
    
    /**
     * Fixed version string whose revision getToolClassAndRevision reads as this tool's own.
     */
    public static Object idcVersionInfo( Object idcFunctionality )
    {
        String releaseInfo = "dev";
        String releaseRevision = "$Rev: 153616 $";
        return "releaseInfo=" + releaseInfo + ",releaseRevision=" + releaseRevision;
    }
}
