/*
 * Reads, writes and edits two text formats: key=value config files whose first line is a <?cfg
 * jcharset="..."?> header, and HDA files with a <?hda ...?> header followed by an @Properties
 * LocalData section and @ResultSet sections, each closed by @end. Every reader first opens the
 * file through Utf8Reader to see whether it starts with the UTF8_BOM bytes; if so the text is
 * decoded as UTF-8, otherwise the charset named in the header line is used. All writers emit UTF-8
 * preceded by the UTF8_BOM bytes and a header naming UTF8, so any file rewritten here takes the
 * UTF-8 branch when read again. The in-place updaters build the whole new content in memory, close
 * the source, then overwrite the file and return a fresh read of it. Config values pass through
 * encodeLiteralStringEscapeSequence on write and decodeLiteralStringEscapeSequence on read, while
 * HDA values are stored as given.
 */
package oracle.ucm.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and two nested adapter classes; no state is kept between calls, and
 * every method opens and closes its own files.
 */
public class OfflineConfigUtils
{
    /**
     * Written raw in front of the buffered UTF-8 bytes by the in-place updaters, because those
     * bytes come from a plain OutputStreamWriter that adds no prefix; Utf8Reader compares against
     * the same three bytes and Utf8Writer writes them.
     */
    public static final byte[] UTF8_BOM = new byte[] { (byte) 0xefL, (byte) 0xbbL, (byte) 0xbfL };

    /*
     * Read the key/value pairs present in the given configuration file into a map
     */
    public static Map<String, String> readConfigFile(String configFile) throws IOException
    {
        // Delegates with a File built from the path; a relative path resolves against the working
        // directory.
        return readConfigFile(new File(configFile));
    }

    /*
     * Read the key/value pairs present in the given configuration file into a map
     */
    public static Map<String, String> readConfigFile(File configFile) throws IOException
    {
        // A LinkedHashMap keeps keys in the order they first appear in the file, which
        // writeConfigFile then reproduces; a key repeated later in the file takes its last value
        // but keeps its first position.
        Map<String, String> values = new LinkedHashMap<String, String>();

        readConfigFile(configFile, values);

        return values;
    }

    /*
     * Read the key/value pairs present in the given configuration file into a map
     */
    public static void readConfigFile(File configFile, Map<String, String> values) throws IOException
    {
        BufferedReader reader = null;

        try
        {
            // In both encodings the returned reader starts at the header line, so the header must
            // be consumed before the key loop or it would be parsed as data.
            reader = getBufferedReaderForConfigFile(configFile);

            // Skip the first line of the file
            reader.readLine();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Only a '#' in the very first column marks a comment; a line indented before '#'
                // that holds '=' is parsed as a property, for example '  # a=b' gives the key '#
                // a'.
                if (line.startsWith("#"))
                {
                    // Skip the comments
                    continue;
                }
                // The split is at the first '=', so a value may itself contain '='; the i > 0 test
                // drops lines with no '=' and lines that begin with it. Example: 'a = x=y' gives
                // key 'a' and value 'x=y'.
                int i = line.indexOf("=");
                if (i > 0)
                {
                    String property = line.substring(0, i).trim();
                    // Trimming comes before decoding, so escaped tabs and line breaks at either
                    // end survive, while plain spaces at either end are removed.
                    String value = line.substring(i + 1).trim();
                    // Only the value is unescaped; keys are taken as written.
                    value = decodeLiteralStringEscapeSequence(value);
                    values.put(property, value);
                }
            }
        }
        finally
        {
            // Runs on every exit path; closeReader ignores null, which covers a failure inside
            // getBufferedReaderForConfigFile before reader is set.
            closeReader(reader);
        }
    }

    /**
     * Chooses the charset for a config file and returns a fresh reader positioned at the header
     * line, after any UTF8_BOM bytes. A file with those bytes must have a first line starting with
     * '<?cfg'; any other file must have a header holding jcharset="name", and that name goes to
     * InputStreamReader, which throws UnsupportedEncodingException for a name the runtime does not
     * know. A missing or malformed header throws IllegalStateException.
     */
    public static BufferedReader getBufferedReaderForConfigFile(File configFile) throws IOException
    {
        BufferedReader reader = null;

        Reader input = new Utf8Reader(configFile);
        if (((Utf8Reader) input).isBomFound())
        {
            // BOM found, so the file is read as UTF-8
            reader = new BufferedReader(input);
            // The header is read here only to validate it; the file is then reopened so the caller
            // receives a reader that still starts at the header, the same starting point the other
            // branch gives.
            String line = reader.readLine();
            closeReader(reader);
            if (line == null || !line.matches("^<\\?cfg.*$"))
            {
                throw new IllegalStateException("Configuration file invalid");
            }
            input = new Utf8Reader(configFile);
            reader = new BufferedReader(input);
        } else
        {
            // No BOM, so the encoding is taken from the jcharset attribute of the first line
            closeReader(input);
            // Without the prefix the charset is not yet known, so the header line is read with the
            // platform default charset just to find the jcharset value.
            input = new InputStreamReader(new FileInputStream(configFile));
            reader = new BufferedReader(input);
            String line = reader.readLine();
            closeReader(reader);
            // The header may be preceded by other text on the line, jcharset must follow '<?cfg'
            // after whitespace, and the line must end with '?>' and optional spaces.
            if (line == null || !line.matches("^.*<\\?cfg\\s+jcharset\\s*=\\s*\".*\"\\s*\\?>\\s*$"))
            {
                throw new IllegalStateException("Configuration file invalid");
            }
            // The charset is the text between the first two double quotes on the line. Example:
            // for <?cfg jcharset="UTF8"?> the first quote is at index 15 and the second at 20, so
            // substring(16, 20) yields UTF8.
            int i = line.indexOf('"');
            int j = line.indexOf('"', i+1);
            String charset = line.substring(i+1, j);
            // Reopening restarts at byte zero, so the caller reads the header line again, now
            // under the named charset.
            input = new InputStreamReader(new FileInputStream(configFile), charset);
            reader = new BufferedReader(input);
        }

        return reader;
    }

    /*
     * Writes the given key/value pairs to the configuration file, replacing its content, in UTF-8 encoding with a BOM
     */
    public static void writeConfigFile(String configFile, Map<String, String> values) throws IOException
    {
        writeConfigFile(new File(configFile), values);
    }

    /*
     * Writes the given key/value pairs to the configuration file, replacing its content, in UTF-8 encoding with a BOM
     */
    public static void writeConfigFile(File configFile, Map<String,String> values) throws IOException
    {
        // The old content is discarded before writing; nothing is read from it.
        configFile.delete();
        BufferedWriter writer = null;

        try 
        {
            // Passing true puts the UTF8_BOM bytes at the start, which together with the UTF8
            // header makes the next read take the prefix branch of getBufferedReaderForConfigFile.
            Writer output = new Utf8Writer(configFile, true);
            writer = new BufferedWriter(output);
            // Write out the first line with encoding
            writer.write("<?cfg jcharset=\"UTF8\"?>");
            writer.newLine();
            for (Map.Entry<String, String> entry : values.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                // Values are escaped so tabs and line breaks stay on one line and read back
                // unchanged; keys are written raw, so a key holding '=' or a line break reads back
                // as something else. A null value throws NullPointerException inside the encoder.
                value = encodeLiteralStringEscapeSequence(value);
                writer.write(key + "=" + value);
                writer.newLine();
            }
        }
        finally
        {
            // Closing the BufferedWriter flushes it and closes the Utf8Writer and its file stream.
            closeWriter(writer);
        }
    }

    /*
     * Updates the configuration file by removing the keys specified in the list "keysToRemove" and then adding the value update
     * or adding the ones passed in the third parameter
     */
    public static Map<String, String> updateConfigFile(String configFile, List<String> keysToRemove,
            Map<String, String> keypairsToAddOrEdit) throws IOException
    {
        return updateConfigFile(new File(configFile), keysToRemove, keypairsToAddOrEdit);
    }
    /*
     * Updates the configuration file by removing the keys specified in the list "keysToRemove" and then adding the value update
     * or adding the ones passed in the third parameter
     */
    public static Map<String, String> updateConfigFile(File configFile, List<String> keysToRemove,
            Map<String, String> keypairsToAddOrEdit) throws IOException
    {
        // This path rewrites the whole file from the parsed map, so comment lines and lines
        // without '=' are not kept; updateConfigFileInPlace keeps them.
        Map<String, String> values = readConfigFile(configFile);

        // Perform the removal operation
        if (keysToRemove != null && keysToRemove.size() > 0)
        {
            // Removing a key that is not present leaves the map unchanged.
            for (String key : keysToRemove)
            {
                values.remove(key);
            }
        }

        // Perform the edit and additon operation
        if (keypairsToAddOrEdit != null)
        {
            // Removal runs first, so a key in both arguments ends with its new value. An existing
            // key keeps its position in the LinkedHashMap and a new key is appended at the end;
            // values are stored raw here and escaped by writeConfigFile.
            for (Map.Entry<String, String> entry : keypairsToAddOrEdit.entrySet())
            {
                String key = entry.getKey();
                String value = entry.getValue();
                values.put(key, value);
            }
        }

        writeConfigFile(configFile, values);
        // Re-reading returns what is actually on disk after encoding and decoding, not the map
        // built above.
        return readConfigFile(configFile);
    }

    /*
     * Updates the configuration file by removing the keys specified in the list "keysToRemove" and then adding the value update
     * or adding the ones passed in the third parameter in place
     */
    public static Map<String, String> updateConfigFileInPlace(String configFile, List<String> keysToRemove,
            Map<String, String> keypairsToAddOrEdit) throws IOException
    {
        return updateConfigFileInPlace(new File(configFile), keysToRemove, keypairsToAddOrEdit);
    }
    /*
     * Updates the configuration file by removing the keys specified in the list "keysToRemove" and then adding the value update
     * or adding the ones passed in the third parameter in place
     */
    public static Map<String, String> updateConfigFileInPlace(File configFile, List<String> keysToRemove,
            Map<String, String> keypairsToAddOrEdit) throws IOException
    {
        // Unlike updateConfigFile, every line is copied unless it is a property being removed or
        // edited, so comments, other text and key order are kept. The caller's keypairsToAddOrEdit
        // is changed: each key matched in the file is removed from it, so afterwards it holds only
        // the keys that were appended, and an unmodifiable map throws as soon as a key matches.
        BufferedReader reader = null;
        BufferedWriter writer = null;
        byte[] data = null;
        try
        {
            reader = getBufferedReaderForConfigFile(configFile);

            // Write new config file to output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The new content is built in memory as UTF-8 with no prefix; the UTF8_BOM bytes are
            // added when the file is overwritten below.
            OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
            writer = new BufferedWriter(osw);

            // Skip the first line of the file
            reader.readLine();
            // The header always names UTF8 whatever charset the source named, because the body is
            // re-encoded as UTF-8 here.
            writer.write("<?cfg jcharset=\"UTF8\"?>");
            writer.newLine();
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                if (!line.startsWith("#"))
                {
                    // Lines are matched by the trimmed text before the first '=', exactly as
                    // readConfigFile splits them; comment lines and lines without a usable '=' are
                    // copied verbatim.
                    int i = line.indexOf("=");
                    if (i > 0)
                    {
                        String property = line.substring(0, i).trim();

                        // Do not write properties to the output stream that will be removed
                        if (keysToRemove != null && keysToRemove.contains(property))
                        {
                            // A key in both arguments is dropped here and, because it stays in
                            // keypairsToAddOrEdit, is appended at the end with its new value.
                            continue;
                        }

                        // Write properties that need to be editted from the
                        // existing values
                        if (keypairsToAddOrEdit != null && keypairsToAddOrEdit.containsKey(property))
                        {
                            // The new line replaces the old one in the same position, losing any
                            // original spacing around '='.
                            String value = keypairsToAddOrEdit.get(property);
                            value = encodeLiteralStringEscapeSequence(value);
                            line = property + "=" + value;
                            // Removing the key stops it from being appended again at the end; a
                            // later line in the file with the same key is therefore copied
                            // unchanged.
                            keypairsToAddOrEdit.remove(property);
                        }
                    }
                }
                writer.write(line);
                writer.newLine();
            }

            // Now write out any remaining properties remaining in map to be
            // added
            if (keypairsToAddOrEdit != null)
            {
                // Keys not found in the file are appended after its last line, in the map's
                // iteration order.
                for (Map.Entry<String, String> entry : keypairsToAddOrEdit.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    value = encodeLiteralStringEscapeSequence(value);
                    writer.write(key + "=" + value);
                    writer.newLine();
                }
            }
            // Flushing pushes the BufferedWriter and OutputStreamWriter contents into baos before
            // its bytes are taken; without it the tail would be missing.
            writer.flush();
            data = baos.toByteArray();
        }
        finally
        {
            // The source reader is closed before the file is reopened for writing; both closes
            // ignore null.
            closeReader(reader);
            closeWriter(writer);
        }

        // Now overwrite original file with new data
        if (data == null)
        {
            throw new IllegalStateException("Failed to update config file in place");
        }

        FileOutputStream fos = null;
        try
        {
            // Opening the stream truncates the file, which is why all reading finished above. The
            // raw UTF8_BOM bytes go first so the next read takes the UTF-8 branch.
            fos = new FileOutputStream(configFile);
            fos.write(UTF8_BOM);
            fos.write(data);
            fos.flush();
        }
        finally
        {
            closeStream(fos);
        }

        // Returns the decoded contents as now stored.
        return readConfigFile(configFile);
    }

    /*
     * Read the key/value pairs present in the LocalData section of the given HDA file into a map
     */
    public static Map<String, String> readHdaFileLocalData(String hdaFile) throws IOException
    {
        return readHdaFileLocalData(new File(hdaFile));
    }

    /*
     * Read the key/value pairs present in the LocalData section of the given HDA file into a map
     */
    public static Map<String, String> readHdaFileLocalData(File hdaFile) throws IOException
    {
        // Insertion order follows the LocalData section, as in readConfigFile.
        Map<String, String> values = new LinkedHashMap<String, String>();

        readHdaFileLocalData(hdaFile, values);

        return values;
    }

    /*
     * Read the key/value pairs present in the LocalData section of the given HDA file into a map
     */
    public static void readHdaFileLocalData(File hdaFile, Map<String, String> values) throws IOException
    {
        BufferedReader reader = null;

        try
        {
            // Uses the HDA charset detection; the returned reader starts at the <?hda header line,
            // which is skipped next.
            reader = getBufferedReaderForHdaFile(hdaFile);

            // Skip the first line of the file
            reader.readLine();
            boolean localDataFound = false;
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Lines before the LocalData header, such as other sections, are skipped; the
                // header must match exactly apart from whitespace between the words and at the
                // end.
                if (line.matches("^@Properties\\s+LocalData\\s*$"))
                {
                    localDataFound = true;
                    break;
                }
            }
            if (!localDataFound)
            {
                throw new IllegalStateException("HDA file missing LocalData");
            }

            // Reading stops at a line of '@end' with optional trailing whitespace, or at end of
            // file, so result sets after LocalData are never read.
            while ((line = reader.readLine()) != null && !line.matches("^@end\\s*$"))
            {
                // Skip the comments
                if (line.startsWith("#"))
                {
                    continue;
                }
                // Values are not unescaped here, unlike readConfigFile; a backslash sequence stays
                // as written.
                int i = line.indexOf("=");
                if (i > 0)
                {
                    String property = line.substring(0, i).trim();
                    String value = line.substring(i + 1).trim();
                    // Guards keys that are empty after trimming, such as the line '  =x', where
                    // '=' is at index 2 so i > 0 passes but the trimmed key is empty.
                    if (!property.equals("")) {
                        values.put(property, value);
                    }
                }
            }
        }
        finally
        {
            closeReader(reader);
        }
    }

    /**
     * Read the rows of the named result set in the given HDA file into a list of maps; the first map holds the attribute
     * names mapped to the result set name
     * 
     * @throws IOException
     */
    public static List<Map<String, String>> readHdaFileResultSet(String hdaFile, String resultSetName) throws IOException
    {
        return readHdaFileResultSet(new File(hdaFile), resultSetName);
    }

    /**
     * Read the rows of the named result set in the given HDA file into a list of maps; the first map holds the attribute
     * names mapped to the result set name
     * 
     * @throws IOException
     */
    public static List<Map<String, String>> readHdaFileResultSet(File hdaFile, String resultSetName) throws IOException
    {
        // An ArrayList keeps the definition map first and the rows in file order.
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        readHdaFileResultSet(hdaFile, resultSetName, values);
        return values;
    }

    public static void readHdaFileResultSet(File hdaFile, String resultSetName, List<Map<String, String>> values) throws IOException
    {
        BufferedReader reader = null;
        try
        {
            reader = getBufferedReaderForHdaFile(hdaFile);
            // Skip the first line of the file
            reader.readLine();
            String line = null;
            boolean resultSetFound = false;
            while ((line = reader.readLine()) != null)
            {
                // resultSetName becomes part of the pattern, so the header must read '@ResultSet',
                // whitespace, then text matching the name, with optional trailing whitespace.
                if (line.matches("^@ResultSet\\s+" + resultSetName + "\\s*$"))
                {
                    resultSetFound = true;
                    break;
                }
            }
            if (!resultSetFound)
            {
                // Unlike the LocalData reader, a missing set raises a plain RuntimeException
                // rather than IllegalStateException.
                throw new RuntimeException("HDA file missing specified ResultSet");
            }
            // The line after the header is the column count; a non-numeric line throws
            // NumberFormatException. The next n lines are the column names, trimmed.
            int n = Integer.parseInt(reader.readLine());
            // First row is set of attribute names
            Map<String, String> definitionMap = new LinkedHashMap<String, String>();
            values.add(definitionMap);
            String attrs[] = new String[n];
            for (int i = 0; i < n; i++)
            {
                attrs[i] = reader.readLine().trim();
                // Every column name maps to the set's name, which lets writeHdaFile recover the
                // set name from the first map.
                definitionMap.put(attrs[i], resultSetName);
            }

            line = reader.readLine();
            // Each row spans exactly n lines, one value per column in the order of attrs, and the
            // '@end' check runs only between rows. Example: with n = 2, columns dName and dType,
            // and lines a, b, c, d, @end, the list becomes the definition map, {dName=a, dType=b}
            // and {dName=c, dType=d}.
            while (line != null && !line.trim().equals("@end"))
            {
                Map<String, String> row = new LinkedHashMap<String, String>();
                values.add(row);
                for (int i = 0; i < n; i++)
                {
                    row.put(attrs[i], line.trim());
                    line = reader.readLine();
                }
            }
        }
        finally
        {
            closeReader(reader);
        }
    }

    /**
     * Same detection as getBufferedReaderForConfigFile but for the <?hda header; the reader is
     * reopened so it starts at the header line.
     */
    public static BufferedReader getBufferedReaderForHdaFile(File hdaFile) throws IOException
    {
        BufferedReader reader = null;

        Reader input = new Utf8Reader(hdaFile);
        if (((Utf8Reader) input).isBomFound())
        {
            // BOM found, so the file is read as UTF-8
            //  <?hda version="12" jcharset="UTF8" encoding="utf8"?>
            reader = new BufferedReader(input);
            String line = reader.readLine();
            closeReader(reader);
            // With the prefix present only the '<?hda' start is checked; the jcharset attribute is
            // not read because UTF-8 is assumed.
            if (line == null || !line.matches("^<\\?hda.*$"))
            {
                throw new IllegalStateException("HDA file invalid");
            }
            input = new Utf8Reader(hdaFile);
            reader = new BufferedReader(input);
        } else
        {
            // Hand written HDA files could be in non ASCII/UTF-8 encoding
            //  <?hda version="12" jcharset="WE8MSWIN1252" encoding="windows-1252"?>
            closeReader(input);
            input = new InputStreamReader(new FileInputStream(hdaFile));
            reader = new BufferedReader(input);
            String line = reader.readLine();
            closeReader(reader);
            // The header must contain whitespace, then jcharset="...", and end with '?>' and
            // optional trailing whitespace; version and encoding attributes may sit around it.
            if (line == null || !line.matches("^.*<\\?hda\\s+.*\\sjcharset\\s*=\\s*\".*\"\\.*\\?>\\s*$"))
            {
                throw new IllegalStateException("HDA file invalid");
            }
            // The quote search starts at the word jcharset so an earlier attribute such as version
            // is skipped. Example: in <?hda version="12" jcharset="WE8MSWIN1252"
            // encoding="windows-1252"?> the charset taken is WE8MSWIN1252, the text between the
            // first two quotes after jcharset.
            int p = line.indexOf("jcharset");
            int i = line.indexOf('\"', p);
            int j = line.indexOf('\"', i+1);
            String charset = line.substring(i+1, j);
            input = new InputStreamReader(new FileInputStream(hdaFile), charset);
            reader = new BufferedReader(input);
        }

        return reader;    	
    }

    /* Writes the properties and resultsets into Hda format */
    public static void writeHdaFile(String hdaFile, String version, Map<String,String> localdataValues, List<Map<String, String>>... resultSets) throws IOException
    {
        writeHdaFile(new File(hdaFile), version, localdataValues, resultSets);
    }

    /* Writes the properties and resultsets into Hda format */
    public static void writeHdaFile(File hdaFile, String version, Map<String,String> localdataValues, List<Map<String, String>>... resultSets) throws IOException
    {
        // As in writeConfigFile, the old file is removed and the new one starts with the UTF8_BOM
        // bytes; version is copied into the header as given.
        hdaFile.delete();
        BufferedWriter writer = null;
        try
        {
            Writer output = new Utf8Writer(hdaFile, true);
            writer = new BufferedWriter(output);
            // Write out the first line with encoding
            writer.write("<?hda version=\"" + version + "\" jcharset=\"UTF8\" encoding=\"utf-8\"?>");
            writer.newLine();
            // A null map omits the LocalData section entirely, and readHdaFileLocalData on such a
            // file then throws; keys and values are written without escaping.
            if (localdataValues != null)
            {
                writer.write("@Properties LocalData");
                writer.newLine();
                for (Map.Entry<String, String> entry : localdataValues.entrySet())
                {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    writer.write(key + "=" + value);
                    writer.newLine();
                }
                writer.write("@end");
                writer.newLine();
            }

            // Each list is expected in the shape readHdaFileResultSet returns: the first map
            // defines the columns and its values hold the set name, and every later map is one
            // row.
            for (List<Map<String, String>> resultSet : resultSets) 
            {
                String[] keys = null;
                for (Map<String, String> row : resultSet) 
                {
                    if (keys == null) 
                    {
                        // first row is the attribute definitions
                        keys = row.keySet().toArray(new String[0]);
                        // The set name is the value under the first column, and the column order
                        // is that map's key order; a LinkedHashMap gives a stable order, while a
                        // HashMap gives an arbitrary one.
                        writer.write("@ResultSet "+row.get(keys[0]));
                        writer.newLine();
                        writer.write(String.valueOf(keys.length));
                        writer.newLine();
                        for (String key : keys) 
                        {
                            writer.write(key);
                            writer.newLine();
                        }
                    } else 
                    {
                        // Row values are written in the first map's column order, one per line,
                        // matching how the reader consumes n lines per row; keys present only in a
                        // row are ignored.
                        for (String key : keys) 
                        {
                            String value = row.get(key);
                            writer.write(value);
                            writer.newLine();
                        }
                    }
                }
                // Each set is closed with '@end', which the reader's row loop stops on.
                writer.write("@end");
                writer.newLine();
            }
        }
        finally
        {
            closeWriter(writer);
        }
    }

    /**
     * Updates the LocalData section of the HDA file by removing the keys specified in the list "keysToRemove" and then
     * adding the value update or adding the ones passed in the third parameter in place
     * @throws IOException 
     */
    public static Map<String, String> updateHdaFileLocalDataInPlace(String hdaFile, List<String> keysToRemove,
            Map<String, String> keypairsToAddOrEdit) throws IOException
    {
        return updateHdaFileLocalDataInPlace(new File(hdaFile), keysToRemove, keypairsToAddOrEdit);
    }

    /**
     * Updates the LocalData section of the HDA file by removing the keys specified in the list "keysToRemove" and then
     * adding the value update or adding the ones passed in the third parameter in place
     * @throws IOException 
     */
    public static Map<String, String> updateHdaFileLocalDataInPlace(File hdaFile, List<String> keysToRemove,
            Map<String, String> keypairsToAddOrEdit) throws IOException
    {
        // Keeps every line outside the LocalData section and re-encodes the whole file as UTF-8
        // with the UTF8_BOM prefix. Like updateConfigFileInPlace it removes matched keys from the
        // caller's keypairsToAddOrEdit, but values are neither escaped on write nor unescaped on
        // read, matching readHdaFileLocalData.
        BufferedReader reader = null;
        BufferedWriter writer = null;
        byte[] data = null;
        try
        {
            reader = getBufferedReaderForHdaFile(hdaFile); 

            // Write new config file to output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(baos, "UTF-8");
            writer = new BufferedWriter(osw);

            // Copy version attribute from the source file
            //  <?hda version="12" jcharset="WE8MSWIN1252"?>
            String hdaLine = reader.readLine();
            // The version is the text between the first two quotes after the word version.
            // Example: from <?hda version="12" jcharset="WE8MSWIN1252"?> it takes 12, so the
            // rewritten header reads version="12" with jcharset UTF8.
            int p = hdaLine.indexOf("version");
            int i = hdaLine.indexOf('"', p);
            int j = hdaLine.indexOf('"', i+1);
            String version = hdaLine.substring(i+1, j);
            writer.write("<?hda version=\"" + version + "\" jcharset=\"UTF8\" encoding=\"utf-8\"?>");
            writer.newLine();

            boolean localDataFound = false;
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                // Lines up to and including the LocalData header are copied unchanged before the
                // check; a file without LocalData fails after the whole file is scanned and is
                // left untouched, since writing happens only later.
                writer.write(line);
                writer.newLine();
                if (line.matches("^@Properties\\s+LocalData\\s*$"))
                {
                    localDataFound = true;
                    break;
                }
            }
            if (!localDataFound)
            {
                throw new IllegalStateException("HDA file missing LocalData");
            }

            // The original '@end' is consumed by this condition and not copied; it is written
            // again after the appended keys so new keys land inside the section.
            while ((line = reader.readLine()) != null && !line.matches("^@end\\s*$"))
            {
                if (!line.startsWith("#"))
                {
                    int idx = line.indexOf("=");
                    if (idx > 0)
                    {
                        String property = line.substring(0, idx).trim();

                        // Do not write properties to the output stream that will be removed
                        if (keysToRemove != null && keysToRemove.contains(property))
                        {
                            continue;
                        }

                        // Write properties that need to be editted from the
                        // existing values
                        if (keypairsToAddOrEdit != null && keypairsToAddOrEdit.containsKey(property))
                        {
                            String value = keypairsToAddOrEdit.get(property);
                            // HDA values are written as given, so a value containing a line break
                            // would split across lines.
                            line = property + "=" + value;
                            keypairsToAddOrEdit.remove(property);
                        }
                    }
                }
                writer.write(line);
                writer.newLine();
            }

            // Now write out any remaining properties remaining in map to be added
            if (keypairsToAddOrEdit != null)
            {
                for (Map.Entry<String, String> entry : keypairsToAddOrEdit.entrySet())
                {
                    writer.write(entry.getKey() + "=" + entry.getValue());
                    writer.newLine();
                }
            }
            // If the section had no '@end' before end of file this still closes it, and the copy
            // loop below then finds nothing.
            writer.write("@end");
            writer.newLine();

            // Copy the rest of the file
            while ((line = reader.readLine()) != null)
            {
                // Everything after LocalData, such as result sets, is copied line by line; line
                // endings become the platform separator, as with every newLine call here.
                writer.write(line);
                writer.newLine();
            }

            writer.flush();
            data = baos.toByteArray();
        }
        finally
        {
            closeReader(reader);
            closeWriter(writer);
        }

        // Now overwrite original file with new data
        if (data == null)
        {
            throw new IllegalStateException("Failed to update hda file in place");
        }

        FileOutputStream fos = null;
        try
        {
            // Reading is complete and the reader closed, so the file can now be truncated; the
            // prefix goes first, then the buffered UTF-8 bytes.
            fos = new FileOutputStream(hdaFile);
            fos.write(UTF8_BOM);
            fos.write(data);
            fos.flush();
        }
        finally
        {
            closeStream(fos);
        }

        // The returned map is the LocalData read back from the rewritten file.
        return readHdaFileLocalData(hdaFile);
    }

    /*
     * Utility method to encode a string which has special characters (like newline character etc.,) to a literal representation
     * of the string. This method is used for the purpose of reversibly encoding special characters in configuration files
     * whilst updating them
     */
    public static String encodeLiteralStringEscapeSequence(String str)
    {
        // A null str throws NullPointerException here.
        int len = str.length();
        StringBuilder convStr = new StringBuilder();
        // The extra capacity is only a starting size; the builder grows when many characters need
        // escaping.
        convStr.ensureCapacity(len + 8);
        for (int i = 0; i < len; i++)
        {
            char ch = str.charAt(i);
            // Six characters get a backslash escape; everything else, including spaces and other
            // control characters, is copied unchanged. Example: the three characters a, line feed,
            // " become the five characters a \ n \ ".
            switch (ch)
            {
                case '"':
                    convStr.append("\\\"");
                    break;
                case '\'':
                    convStr.append("\\'");
                    break;
                case '\\':
                    convStr.append("\\\\");
                    break;
                case '\t':
                    convStr.append("\\t");
                    break;
                case '\n':
                    convStr.append("\\n");
                    break;
                case '\r':
                    convStr.append("\\r");
                    break;
                default:
                    convStr.append(ch);
                    break;
            }
        }
        return convStr.toString();
    }

    /*
     * Utility method to decode a string which has the literal representation of special characters to the actual special
     * characters. This method is used for the purpose of reversibly recovering special characters whilst reading
     * configuration files
     */
    public static String decodeLiteralStringEscapeSequence(String str)
    {
        // decodeLiteralStringEscapeSequence(encodeLiteralStringEscapeSequence(s)) returns s for
        // every s, since each escape the encoder produces maps back to its character here.
        int len = str.length();
        // Created only when the first backslash appears; if none appears the input instance itself
        // is returned.
        StringBuilder decodeStr = null;
        boolean translateChar = false;
        for (int i = 0; i < len; i++)
        {
            char ch = str.charAt(i);
            if (translateChar)
            {
                // t, n and r become tab, line feed and carriage return; any other escaped
                // character stands for itself, which covers the quote, apostrophe and backslash
                // escapes. Example: a\tb decodes to a, tab, b, and x\qy decodes to xqy.
                switch (ch)
                {
                    case 't':
                        decodeStr.append("\t");
                        break;
                    case 'n':
                        decodeStr.append("\n");
                        break;
                    case 'r':
                        decodeStr.append("\r");
                        break;
                    default:
                        decodeStr.append(ch);
                }
                translateChar = false;
            } else if (ch == '\\')
            {
                if (decodeStr == null)
                {
                    // The text before the first backslash is copied once so later plain characters
                    // can be appended after it.
                    decodeStr = new StringBuilder(str.substring(0, i));
                }
                translateChar = true;
            } else if (decodeStr != null)
            {
                decodeStr.append(ch);
            }
        }
        // A trailing lone backslash leaves translateChar set at the end and is dropped: ab\
        // decodes to ab.
        if (decodeStr != null) 
        {
            return decodeStr.toString();
        }
        return str;
    }

    public static boolean isReadableFile(File src) 
    {
        // False for a directory, a missing path, or a file the process may not read.
        return src.exists() && src.isFile() && src.canRead(); 
    }

    public static void copy(File src, File dest) throws IOException
    {
        FileInputStream is = null;
        FileOutputStream os = null;
        try
        {
            is = new FileInputStream(src);

            // If dest is a directory the copy goes inside it under src's name; otherwise dest
            // itself is created or overwritten.
            if (dest.isDirectory())
            {
                os = new FileOutputStream(new File(dest, src.getName()));
            } else
            {
                os = new FileOutputStream(dest);
            }

            // Copies in 32768-byte chunks; each write passes only the count actually read, since
            // read may fill the buffer partly.
            byte[] buffer = new byte[32 * 1024];
            int read = 0;
            while ((read = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, read);
            }
        }
        finally
        {
            // Both streams are closed even when opening dest or copying fails; closeStream ignores
            // null and close errors.
            closeStream(is);
            closeStream(os);
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream, boolean closeInput, boolean closeOutput)
            throws IOException
    {
        try
        {
            // The streams are closed only when the flags ask for it, and then even if copying
            // fails; nothing here flushes an output that is left open.
            byte[] buffer = new byte[512];
            int read = 0;
            while ((read = inputStream.read(buffer)) != -1)
            {
                outputStream.write(buffer, 0, read);
            }
        }
        finally
        {
            if(closeInput) {
                closeStream(inputStream);
            }
            if(closeOutput) {
                closeStream(outputStream);
            }
        }
    }

    public static void copyReader(Reader reader, Writer writer, boolean closeInput, boolean closeOutput)
            throws IOException
    {
        try
        {
            // Same loop as copyStream, on characters instead of bytes.
            char[] buffer = new char[512];
            int read = 0;
            while ((read = reader.read(buffer)) != -1)
            {
                writer.write(buffer, 0, read);
            }
        }
        finally
        {
            if(closeInput) {
                closeReader(reader);
            }
            if(closeOutput) {
                closeWriter(writer);
            }
        }
    }
    /**
     * Close failures are swallowed so a close in a finally block never replaces the exception that
     * ended the try block; a null argument does nothing.
     */
    public static void closeStream(InputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }

    /**
     * Same rule as the InputStream overload: null is ignored and close errors are dropped.
     */
    public static void closeStream(OutputStream stream)
    {
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }

    /**
     * Used in every finally block of the readers above, so it must tolerate a reader that was
     * never opened.
     */
    public static void closeReader(Reader reader)
    {
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }

    /**
     * Closing a BufferedWriter here also flushes it, so buffered text reaches the stream before it
     * closes.
     */
    public static void closeWriter(Writer writer)
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                // Ignore
            }
        }
    }

    /**
     * Wraps a stream so the UTF8_BOM bytes, if present at the very start, are consumed and
     * recorded; the rest is always decoded as UTF-8 whether or not they were found. Callers ask
     * isBomFound right after construction to choose how to read the file.
     */
    public static class Utf8Reader extends Reader
    {
        private static final byte[] UTF8_BOM = new byte[] { (byte) 0xefL, (byte) 0xbbL, (byte) 0xbfL };
        private static final int UTF8_BOM_LENGTH = UTF8_BOM.length;

        private final InputStreamReader m_reader;
        private boolean m_utf8BomFound = false;

        public Utf8Reader(String sourceFile) throws IOException
        {
            this(new FileInputStream(sourceFile));
        }

        public Utf8Reader(File sourceFile) throws IOException
        {
            this(new FileInputStream(sourceFile));
        }

        public Utf8Reader(InputStream is) throws IOException
        {
            // The pushback capacity equals the prefix length so every peeked byte can be returned
            // to the stream.
            PushbackInputStream pushback = new PushbackInputStream(is, UTF8_BOM_LENGTH);

            byte[] buf = new byte[UTF8_BOM_LENGTH];
            int totalRead = 0;
            int read = 0;
            // read may return fewer bytes than asked, so this loops until the prefix length is
            // filled or the stream ends.
            while (totalRead < UTF8_BOM.length)
            {
                read = pushback.read(buf, totalRead, (UTF8_BOM_LENGTH - totalRead));
                if(read < 0)
                {
                    break;
                }
                totalRead += read;
            }

            // A full match is not pushed back, so decoding starts after the prefix. A shorter
            // file, such as one of two bytes, is pushed back unchanged and reported as having no
            // prefix.
            if (totalRead == UTF8_BOM_LENGTH)
            {
                m_utf8BomFound = Arrays.equals(buf, UTF8_BOM);
                if(!m_utf8BomFound)
                {
                    // Not BOM, so unread buffer
                    pushback.unread(buf);
                }
            }
            else
            {
                // Not BOM, so unread buffer
                pushback.unread(buf, 0, totalRead);
            }

            // Decoding is fixed to UTF-8; a caller that found no prefix closes this reader and
            // opens the file again with another charset.
            m_reader = new InputStreamReader(pushback, "UTF-8");
        }

        @Override
        public int read() throws IOException
        {
            return m_reader.read();
        }

        @Override
        public int read(char[] cbuf, int offset, int length) throws IOException
        {
            return m_reader.read(cbuf, offset, length);
        }

        @Override
        public void close() throws IOException
        {
            m_reader.close();
        }

        /**
         * Set once in the constructor; it reflects only the first bytes of the stream.
         */
        public boolean isBomFound()
        {
            return m_utf8BomFound;
        }
    }

    /**
     * Encodes characters as UTF-8 onto a stream; only the three-argument write is delegated, and
     * Writer routes its other write methods through it.
     */
    public static class Utf8Writer extends Writer
    {
        private static final byte[] UTF8_BOM = new byte[] { (byte) 0xefL, (byte) 0xbbL, (byte) 0xbfL };
        private final OutputStreamWriter m_writer;

        public Utf8Writer(String targetFile, boolean writeBom) throws IOException
        {
            this(new FileOutputStream(targetFile), writeBom);
        }

        public Utf8Writer(File targetFile, boolean writeBom) throws IOException
        {
            this(new FileOutputStream(targetFile), writeBom);
        }

        public Utf8Writer(OutputStream os, boolean writeBom) throws IOException
        {
            // The wrapped writer is created first but has written nothing yet, so the prefix
            // written straight to os below is the first thing in the output.
            m_writer = new OutputStreamWriter(os, "UTF-8");
            if (writeBom)
            {
                os.write(UTF8_BOM);
            }
        }

        @Override
        public void flush() throws IOException
        {
            m_writer.flush();
        }

        @Override
        public void write(char[] cbuf, int off, int len) throws IOException
        {
            m_writer.write(cbuf, off, len);
        }

        @Override
        public void close() throws IOException
        {
            // Closing m_writer flushes it and closes the underlying stream as well.
            m_writer.close();
        }
    }

    /**
     * Returns the same fixed string for every argument, including null.
     */
    public static Object idcVersionInfo(Object arg)  
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 136781 $";
    }
}
