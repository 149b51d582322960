/*
 * Gathers static helpers: checked conversion of path strings into readable or writable File
 * objects, reading a password line, lexical path normalisation, regex-filtered and optionally
 * recursive file listing, forgiving string, boolean and integer parsing, fixed-width padding, hex
 * encoding, quiet stream cleanup and extraction of a $Rev: value. The recursive listing runs
 * through getNormalizedDirectoryFiles. The public overload validates the root, compiles the
 * pattern strings once and seeds a set of canonical paths. The private overload then lists
 * filtered files with getDirectoryFiles and descends into each unseen subdirectory, appending
 * everything to the caller's list. Most helpers trim input through getStringIfPostTrimNonEmpty,
 * and no state is kept between calls apart from the constants.
 */
package oracle.ucm.dbconfig.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import oracle.ucm.dbconfig.i18n.ClientMessages;

/**
 * This class holds various utility methods and classes.
 */
public class ClientUtils {
  
  /**
   * Marker strings that getRevision looks for; the revision is the text between the first
   * REVISION_PRE and the next REVISION_POST after it.
   */
  private static final String REVISION_PRE = "$Rev: ";
  private static final String REVISION_POST = " $";
  
  /**
   * Path components that normalizeAbsolutePath either drops (".") or resolves by popping the
   * previous component ("..").
   */
  private static final String CUR_DIR = ".";
  private static final String UP_DIR = "..";
  
  private static final char UNIX_SEPARATOR = '/';
  private static final char WIN_SEPARATOR = '\\';
  
  /**
   * The platform is chosen by comparing File.separatorChar with the two literal separators; on a
   * platform matching neither, both flags are false and normalizeAbsolutePath returns an empty
   * string.
   */
  private static final boolean IS_WINDOWS = WIN_SEPARATOR == File.separatorChar;
  private static final boolean IS_UNIX = UNIX_SEPARATOR == File.separatorChar;
  /**
   * On Windows the literal yields a regex of two backslashes, which matches a single backslash; a
   * lone backslash would be an incomplete regex escape.
   */
  private static final String PATH_SPLIT_REGEX = (IS_WINDOWS) ? "\\\\" : "/";
  /**
   * Read a password from a password file.
   * 
   * @param passwordFile The password file.
   * 
   * @return The password read from the password file (first line).
   * 
   * @throws IllegalArgumentException If the password file value is null or trims to empty
   * @throws IllegalStateException If the password file cannot be read
   */
  public static String readPasswordFromFile(String passwordFile) {
    
    // The name is trimmed before opening, so a name padded with spaces still opens the trimmed
    // file, while the read-error message below quotes the untrimmed argument.
    String file = getStringIfPostTrimNonEmpty(passwordFile);
    if(file == null) {
      throw new IllegalArgumentException("passwordFile value invalid '" + passwordFile + "'");
    }
    
    BufferedReader br = null;
    // Only the first line is read: BufferedReader.readLine strips the line terminator and returns
    // null for an empty file, so callers may get null back. A missing file surfaces as
    // FileNotFoundException, which is an IOException, and is rethrown as IllegalStateException
    // with the cause attached.
    try { // read password from password file first line
      br = new BufferedReader(new FileReader(file));
      return br.readLine();
    }
    catch(IOException e) {
      throw new IllegalStateException(ClientMessages.dbconfig_password_file_read_error(passwordFile).toExceptionString(),
                                      e);
    }
    finally { // close the reader
      // br stays null when the FileReader constructor fails, hence the check; a failure while
      // closing is swallowed so it cannot replace the returned password or the original exception.
      if(br != null) {
        try { br.close(); } catch(IOException e) {}
      }
    }
  }
  
  /**
   * Gets a <code>File</code> reference to a 'file' which can be read from. Validates that input
   * string can be trimmed to a non-empty string with which a <code>File</code> can be created that
   * exists, is a file and is readable.
   * 
   * @param inputFile The file to read.
   * @return the file
   */
  public static File getReadableFile(String inputFile) {
    
    // Null, empty and whitespace-only names are rejected with IllegalArgumentException before any
    // filesystem access; the later checks raise IllegalStateException instead, so callers can tell
    // bad input from an unusable path.
    inputFile = getStringIfPostTrimNonEmpty(inputFile);
    if(inputFile == null) {
      throw new IllegalArgumentException("'inputFile' '" + inputFile + "' is null/invalid.");
    }
    
    File file = (new File(inputFile));
    // Each condition fails for a different case, e.g. a directory path passes exists() but fails
    // isFile(); all three share one error message.
    if(!file.exists() || !file.isFile() || !file.canRead()) {
      throw new IllegalStateException(ClientMessages.dbconfig_file_read_error(inputFile).toExceptionString());
    }
    return file;
  }
  
  /**
   * Gets a <code>File</code> reference to a 'directory' which can be read from. Validates that input
   * string can be trimmed to a non-empty string with which a <code>File</code> can be created that
   * exists, is a directory and is readable.
   * 
   * @param localDirectory The directory to read.
   * @return the directory
   */
  public static File getReadableDirectory(String localDirectory) {
    
    // Mirrors getReadableFile with isDirectory in place of isFile; every listing helper below
    // starts here, so an unusable root stops a listing with an exception rather than returning an
    // empty result.
    localDirectory = ClientUtils.getStringIfPostTrimNonEmpty(localDirectory);
    if(localDirectory == null) {
      throw new IllegalArgumentException("'localDirectory' '" + localDirectory + "' is null/invalid.");
    }
    
    File file = (new File(localDirectory));
    if(!file.exists() || !file.isDirectory() || !file.canRead()) {
      throw new IllegalStateException(ClientMessages.dbconfig_file_read_error(localDirectory).toExceptionString());
    }
    return file;
  }
  
  /**
   * Resolves "." and ".." purely by string handling with a stack, without touching the filesystem
   * or following links. Example on Unix: "/a/./b/../c/" splits into "", "a", ".", "b", "..", "c";
   * the empty string and "." are skipped, ".." pops "b", leaving [a, c], which is rebuilt as
   * "/a/c". The path must not climb above its first component, because a ".." with an empty stack
   * makes Stack.pop throw EmptyStackException. A null path throws NullPointerException at split.
   */
  public static String normalizeAbsolutePath(String path) {
    
    Stack<String> stack = new Stack<String>();
    
    for(String component : path.split(PATH_SPLIT_REGEX)) {
      
      if("".equals(component) || CUR_DIR.equals(component)) { continue; }
      
      if(UP_DIR.equals(component)) { stack.pop(); } else { stack.push(component); }
    }
    
    String normalizedPath = "";
    // Windows output joins components with backslashes and has no leading separator, since the
    // leading empty component was dropped; a lone remaining component gets a trailing backslash,
    // so "C:\a\.." becomes "C:\" rather than a bare drive.
    if(IS_WINDOWS) {
      boolean first = true;
      for(String component : stack) {
        if(first) {
          normalizedPath = component;
          first = false;
        } else {
          normalizedPath += WIN_SEPARATOR + component;
        }
      }
      if(stack.size() == 1) {
        normalizedPath += WIN_SEPARATOR;
      }
    } else if(IS_UNIX) {
      // Unix output prefixes every component with "/", so it is always absolute; when nothing
      // remains, as for "/" (which splits into no components) or "/a/..", the result is "/".
      for(String component : stack) {
        normalizedPath += UNIX_SEPARATOR + component;
      }
      if(normalizedPath.length() == 0) {
        normalizedPath = String.valueOf(UNIX_SEPARATOR);
      }
    }
    return normalizedPath;
  }
  
  /**
   * Lists the readable plain files directly inside the directory with no pattern filtering; as
   * with File.listFiles, the result may be null if the directory cannot be listed.
   */
  public static File[] getDirectoryFiles(String localDirectory) {
    return getDirectoryFiles(localDirectory, null, null, null, null);
  }
  
  /**
   * A file is kept only if it passes every non-empty rule in order. No exclude-file pattern may
   * match its name, and no exclude-directory pattern may match its parent path. When
   * include-directory patterns are given, at least one must match the parent path; when
   * include-file patterns are given, at least one must match the name. File patterns see only the
   * name, e.g. "a.txt". Directory patterns see the parent's absolute path plus a trailing
   * separator, e.g. "/data/in/", and must match it in full, because matches() is used rather than
   * find().
   */
  private static File[] getDirectoryFiles(String localDirectory,
                                         final List<Pattern> exFiles,
                                         final List<Pattern> incFiles,
                                         final List<Pattern> exDirs,
                                         final List<Pattern> incDirs) {
    
    File file = getReadableDirectory(localDirectory);
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File f) {
        
        if(f.exists() && f.isFile() && f.canRead()) {
          
          // perform exclude file filtering
          if(exFiles != null && exFiles.size() > 0) {
            for(Pattern p : exFiles) {
              if(p != null) {
                if(p.matcher(f.getName()).matches()) {
                  return false; // file excluded by file pattern
                }
              }
            }
          }
          
          // perform exclude directory filtering (parent directory of file)
          // (the parent is matched with a trailing File.separator in order to
          // prevent /parent_directory/ -vs- /parent_directory_name/ comparisons)
          if(exDirs != null && exDirs.size() > 0) {
            for(Pattern p : exDirs) {
              if(p != null) {
                if(p.matcher(f.getParentFile().getAbsolutePath() + File.separator).matches()) {
                  return false; // file excluded by parent directory pattern
                }
              }
            }
          }
          
          // perform include file and include directory filtering
          if((incFiles != null && incFiles.size() != 0) || (incDirs != null && incDirs.size() != 0)) {
            
            // perform include directory filtering
            boolean atLeastOneDirIncludePatternTested = false;
            boolean fileMatchedDirIncludePattern = false;
            if(incDirs != null && incDirs.size() > 0) {
              for(Pattern p : incDirs) {
                // Null entries are skipped; if every entry is null the flag stays false, and the
                // include-directory rule is treated as absent rather than failing every file.
                if(p != null && !atLeastOneDirIncludePatternTested) {
                  atLeastOneDirIncludePatternTested = true; // if no patterns, default is include
                }
                if(p != null) {
                  // (the parent is matched with a trailing File.separator in order to
                  // prevent /parent_directory/ -vs- /parent_directory_name/ comparisons)
                  if(p.matcher(f.getParentFile().getAbsolutePath() + File.separator).matches()) {
                    fileMatchedDirIncludePattern = true;
                    break;
                  }
                }
              }
            }
            if(atLeastOneDirIncludePatternTested && !fileMatchedDirIncludePattern) {
              return false; // file never matched include directory pattern 
            }
            
            // perform include file pattern matching
            boolean atLeastOneFileIncludePatternTested = false;
            boolean fileMatchedFileIncludePattern = false;
            if(incFiles != null && incFiles.size() > 0) {
              for(Pattern p : incFiles) {
                if(p != null && !atLeastOneFileIncludePatternTested) {
                  atLeastOneFileIncludePatternTested = true; // if no patterns, default is include
                }
                if(p != null) {
                  if(p.matcher(f.getName()).matches()) {
                    fileMatchedFileIncludePattern = true;
                    break;
                  }
                }
              }
            }
            // The same rule applies to names: with include-file patterns ".*\.xml" and ".*\.txt",
            // "b.csv" is rejected while "a.txt" passes.
            if(atLeastOneFileIncludePatternTested && !fileMatchedFileIncludePattern) {
              return false; // file never matched include file pattern 
            }
          }
          
          // the only way to get here is when all include/exclude logic passed
          return true;
        }
        return false;
      }
    };
    
    return file.listFiles(filter);
  }
  
  /**
   * Lists the readable subdirectories directly inside the directory with no name filtering; this
   * is the overload the recursive walk calls.
   */
  public static File[] getDirectorySubDirectories(String localDirectory) {
    return getDirectorySubDirectories(localDirectory, null, null);
  }
  
  /**
   * Unlike getDirectoryFiles, these directory patterns are matched against the subdirectory's
   * simple name, e.g. "logs", not against an absolute path.
   */
  private static File[] getDirectorySubDirectories(String localDirectory,
                                                     final List<Pattern> exDirs,
                                                     final List<Pattern> incDirs) {
    
    File file = getReadableDirectory(localDirectory);
    FileFilter filter = new FileFilter() {
      @Override
      public boolean accept(File f) {
        
        if(f.exists() && f.isDirectory() && f.canRead()) {
          
          // perform exclude directory filtering
          if(exDirs != null && exDirs.size() > 0) {
            for(Pattern p : exDirs) {
              if(p != null) {
                if(p.matcher(f.getName()).matches()) {
                  return false; // excluded by pattern
                }
              }
            }
          }
          
          // perform include directory filtering
          if(incDirs != null && incDirs.size() != 0) {
            
            // With include patterns present, a directory is kept on the first name match; if the
            // loop ends without a match, it is kept only when every include entry was null.
            boolean atLeastOneIncludePatternTested = false;
            for(Pattern p : incDirs) {
              if(p != null && !atLeastOneIncludePatternTested) {
                atLeastOneIncludePatternTested = true; // if no patterns, default is include
              }
              if(p != null) {
                if(p.matcher(f.getName()).matches()) {
                  return true; // matched
                }
              }
            }
            // if there is still at least one include pattern and the 
            // end of the loop was reached without a positive pattern match
            // then 'false' (not included) is returned, otherwise 'true'
            return (!atLeastOneIncludePatternTested);
          }
          
          // the only way to get here is when all include/exclude logic passed
          return true;
        }
        return false;
      }
    };
    
    return file.listFiles(filter);
  }
  
  // wraps getDirectoryFiles() and getDirectorySubDirectories()
  public static void getNormalizedDirectoryFiles(String localDirectory, 
                                                 boolean recurse,
                                                 List<File> results) {
    // Passing null for all four pattern lists lets every readable file through, so this collects
    // either the top-level files or, with recurse true, the whole tree.
    getNormalizedDirectoryFiles(localDirectory, recurse, 
      results, null, null, null, null);
  }
  
  // wraps getDirectoryFiles() and getDirectorySubDirectories()
  public static void getNormalizedDirectoryFiles(String localDirectory, 
                                                 boolean recurse,
                                                 List<File> results,
                                                 List<String> excludedFiles,
                                                 List<String> includedFiles,
                                                 List<String> excludedDirs,
                                                 List<String> includedDirs) {
    
    // The root is validated first, so a bad path throws here before results is touched; results
    // must be non-null and is only appended to, never cleared, so repeated calls accumulate.
    File dir = getReadableDirectory(localDirectory);
    HashSet<String> visitedDirectories = new HashSet<String>();
    String canonPath = null;
    try { 
      // The canonical path resolves links and relative segments, giving one key per real
      // directory; failing to compute it for the root is fatal, unlike for subdirectories further
      // down.
      canonPath = dir.getCanonicalPath(); 
    } catch(IOException e) {
      throw new IllegalStateException(e);
    }
    
    visitedDirectories.add(canonPath);
    // The walk continues from the normalised absolute form of the root, so relative or dotted
    // input still yields File entries with absolute parents.
    localDirectory = normalizeAbsolutePath(dir.getAbsolutePath());
    
    // compile any and all include file, include directory, exclude file and 
    // exclude directory regular expression lists to normalized Pattern objects.
    // The same visitedDirectories and pattern objects are passed through
    // every recursion.
    List<Pattern> exFiles = compileRegexList(excludedFiles);
    // Pattern strings are compiled once here and shared by every recursion; null or empty strings
    // are dropped, and an invalid regex throws PatternSyntaxException before any listing starts.
    List<Pattern> incFiles = compileRegexList(includedFiles);
    List<Pattern> exDirs = compileRegexList(excludedDirs);
    List<Pattern> incDirs = compileRegexList(includedDirs);
    
    // make initial recursive call
    getNormalizedDirectoryFiles(localDirectory, recurse, results, 
      visitedDirectories, exFiles, incFiles, exDirs, incDirs);
  }
  
  /**
   * Depth-first walk: the files of the current directory are appended before any subdirectory is
   * entered, so each directory's files precede those of its subdirectories in results.
   */
  private static void getNormalizedDirectoryFiles(String localDirectory, 
                                                 boolean recurse,
                                                 List<File> results,
                                                 HashSet<String> visitedDirectories,
                                                 List<Pattern> excludedFiles,
                                                 List<Pattern> includedFiles,
                                                 List<Pattern> excludedDirs,
                                                 List<Pattern> includedDirs) {
    
    // get all (filtered) files
    File[] files = getDirectoryFiles(localDirectory, 
                                     excludedFiles,
                                     includedFiles,
                                     excludedDirs,
                                     includedDirs);
    if(files != null && files.length > 0) {
      results.addAll(Arrays.asList(files));
    }
    if(!recurse) { return; }
    
    // get all sub-directories then run method for each sub-directory
    // using this same filtering (as passed) and same visitedDirectories object.
    File[] directories = getDirectorySubDirectories(localDirectory);
    // The subdirectory list takes no patterns, so the walk enters every readable subdirectory; the
    // directory patterns act only on files, through their parent paths.
    if(directories != null) {
      for(File dir : directories) {
        String canonPath = null;
        // A subdirectory whose canonical path cannot be computed is skipped, along with everything
        // below it.
        try { 
          canonPath = dir.getCanonicalPath(); 
        } catch(IOException e) { /* ignore */ }
        if(canonPath != null) {
          // never recurse through a directory visited before
          if(!visitedDirectories.contains(canonPath)) {
            // The canonical path is marked before descending, which stops cycles: a link back to
            // an ancestor resolves to a path already in the set, so the walk cannot loop and no
            // real directory is listed twice.
            visitedDirectories.add(canonPath);
            getNormalizedDirectoryFiles(dir.getAbsolutePath(), recurse, results, 
              visitedDirectories, excludedFiles, includedFiles, 
              excludedDirs, includedDirs);
          }
        }
      }
    }
  }
  
  /**
   * Returns null, not an empty list, when the input is null, empty or holds only null or empty
   * strings; the filters treat null and empty alike, so either means no rule.
   */
  private static List<Pattern> compileRegexList(List<String> regexList) {
    List<Pattern> patternList = null;
    if(regexList != null && regexList.size() > 0) {
      for(String regex : regexList) {
        if(regex != null && regex.length() > 0) {
          if(patternList == null) {
            patternList = new ArrayList<Pattern>();
          }
          patternList.add(Pattern.compile(regex));
        }
      }
    }
    return patternList;
  }
  
  /**
   * Gets a <code>File</code> reference to a 'file' which can be written to. Validates that input
   * string can be trimmed to a non-empty string with which a <code>File</code> can be created that
   * either does not yet exist, or exists and is a writable file.
   * 
   * @param outputFile The file to write to.
   * @return the file
   */
  public static File getWriteableFile(String outputFile) {
    
    // A path that does not exist yet is accepted without checking that its parent directory exists
    // or is writable, so creating the file can still fail later.
    outputFile = ClientUtils.getStringIfPostTrimNonEmpty(outputFile);
    if(outputFile == null) {
      throw new IllegalArgumentException("'outputFile' '" + outputFile + "' is null/invalid.");
    }
    
    File file = (new File(outputFile));
    // An existing path must be a writable regular file; an existing directory or a read-only file
    // throws IllegalStateException.
    if(file.exists() && !(file.isFile() && file.canWrite())) {
      throw new IllegalStateException(ClientMessages.dbconfig_file_write_error(outputFile).toExceptionString());
    }
    return file;
  }
  
  /**
   * Validates that the input string is not null and is composed of one or more characters.
   * 
   * @param string The string to validate.
   * @return <code>true</code> if the string is not null and has at least one character,
   * <code>false</code> otherwise.
   */
  public static boolean nonEmpty(String string) {
    return (string != null) && (string.length() > 0);
  }
  
  /**
   * Validates that the input string is not null, trims the string and validates that it is composed
   * of one or more characters.
   * 
   * @param string The string to validate.
   * @return <code>true</code> if the string is not null and trims to having at least one character,
   * <code>false</code> otherwise.
   */
  public static boolean nonEmptyPostTrim(String string) {
    // Whitespace-only input counts as empty here: "  " gives false, while nonEmpty("  ") gives
    // true.
    return (string != null) && (string.trim().length() > 0);
  }
  
  /**
   * Gets the string value trimmed if (post trim) it is not empty, otherwise returns null.
   * 
   * @param string The string input.
   * @return The string value trimmed if post trim non-empty, otherwise null.
   */
  public static String getStringIfPostTrimNonEmpty(String string) {
    // Example: "  abc " gives "abc"; null, "" and "   " all give null, so callers need only one
    // null check.
    return (nonEmptyPostTrim(string)) ? string.trim() : null;
  }
  
  /**
   * Gets the string value (via input string test parameters). If the input string is null, returns
   * null. If <code>trimValue == true</code> the input string is trimmed. If the string (maybe
   * trimmed) is empty, but <code>emptyValid == true</code>, an empty string is returned. Otherwise
   * null is returned.
   * 
   * @param string The input string.
   * @param trimValue True if the input string should be trimmed, false otherwise.
   * @param emptyValid True if the output value can be empty string, false otherwise.
   * @return The processed value.
   */
  public static String getStringProcessed(String string, boolean trimValue, boolean emptyValid) {
    // Examples: ("  ", true, false) gives null, ("  ", true, true) gives "", and ("  ", false,
    // false) gives "  " because the untrimmed length is 2.
    String result = null;
    if(string != null) {
      if(trimValue) {
        string = string.trim();
      }
      if(emptyValid || string.length() > 0) {
        result = string;
      }
    }
    return result;
  }
  
  /**
   * Gets the boolean value (via <code>Boolean.parseBoolean(String)</code>) of the input string
   * (after the input string is trimmed). If the input string is null, returns false. If the input
   * string after trim is empty, returns false.
   * 
   * @param string The input string.
   * @return The boolean value of the trimmed input string, or false (null / post trim empty value).
   */
  public static boolean getTrimmedStringBooleanValue(String string) {
    // Boolean.valueOf ignores case and gives false for anything but "true", so " TRUE " gives true
    // while "yes" or "1" give false.
    return (nonEmptyPostTrim(string)) ? Boolean.valueOf(string.trim()).booleanValue() : false;
  }
  
  /**
   * Gets the boolean value (via <code>Boolean.parseBoolean(String)</code>) of the input string
   * (after the input string is trimmed). If the input string is null, returns 
   * <code>ifNullDefault</code> value, and if the trimmed string length is zero this method returns 
   * <code>ifTrimEmptyDefault</code> value.
   * 
   * @param string The input string.
   * @param ifNullDefault Return value if string is null.
   * @param ifTrimEmptyDefault Return value if string trims to empty.
   * @return The parsed boolean value.
   */
  public static boolean getBooleanValue(String string, boolean ifNullDefault, boolean ifTrimEmptyDefault) {
    boolean result = ifNullDefault;
    if(string != null) {
      String trimmed = string.trim();
      // Null and whitespace-only input get separate defaults; any other text parses as in
      // getTrimmedStringBooleanValue, so ("x", true, true) gives false.
      result = (trimmed.length() == 0) ? ifTrimEmptyDefault : Boolean.valueOf(trimmed).booleanValue();
    }
    return result;
  }
  
  /**
   * Returns a string, of length at least <code>maxSize</code>, consisting of space padding followed
   * by the input string, the leading padding being of the smallest size such that the final string
   * has the length withpad.length() + n = maxSize. If null is input then maxSize spaces are
   * returned. If a non-null input exceeds the maxSize value the first maxSize characters are
   * returned.
   * 
   * @param s string for which to produce padded string.
   * @param maxSize String length to be padded.
   * @return Right justified string.
   */
  public static String leftPad(String s, int maxSize) {
    
    // Null is treated as "", so with a positive size the result is all spaces.
    if(s == null) {
      s = "";
    }
    
    // A zero or negative size returns the input unchanged, with no padding and no truncation.
    if(maxSize <= 0) {
      return s;
    }
    
    StringBuilder b = new StringBuilder(maxSize);
    
    // Example: ("ab", 5) gives "   ab", while ("abcdef", 3) is cut to its leftmost three
    // characters, "abc"; either way the result has exactly maxSize characters.
    if(s.length() <= maxSize) {
      for(int i = 0; i < maxSize - s.length(); i++) {
        b.append(" ");
      }
      b.append(s);
    } else {
      b.append(s.substring(0, maxSize));
    }
    
    return b.toString();
  }
  
  /**
   * Returns a string, of length at least <code>maxSize</code>, consisting of the input string
   * followed by space padding, the trailing padding being of the smallest size such that the final
   * string has the length s.length() + withpad = maxSize. If null is input then maxSize spaces are
   * returned. If a non-null input exceeds the maxSize value the first maxSize characters are
   * returned.
   * 
   * @param s string for which to produce padded string.
   * @param maxSize String length to be padded.
   * @return Left justified string.
   */
  public static String rightPad(String s, int maxSize) {
    
    if(s == null) {
      s = "";
    }
    
    if(maxSize <= 0) {
      return s;
    }
    
    StringBuilder b = new StringBuilder(maxSize);
    
    // Example: ("ab", 5) gives "ab   "; an overlong input is cut to its first maxSize characters,
    // exactly as in leftPad.
    if(s.length() <= maxSize) {
      b.append(s);
      for(int i = 0; i < maxSize - s.length(); i++) {
        b.append(" ");
      }
    } else {
      b.append(s.substring(0, maxSize));
    }
    
    return b.toString();
  }
  
  /**
   * Converts a binary (byte array) hash to hex string.
   * 
   * @param hash The hash to convert.
   * @return The hex string.
   */
  public static String asHex(byte[] hash) {
    // Each byte becomes exactly two hex digits, so the output is twice the array length; a null
    // array throws NullPointerException.
    StringBuilder buf = new StringBuilder(hash.length * 2);
    int i;
    for(i = 0; i < hash.length; i++) {
      // Masking with 0xff turns a signed byte such as -1 into 255. Values below 0x10 give a single
      // digit from toHexString, so a leading zero is added: byte 10 becomes "0a", then "0A" after
      // upper-casing.
      if(((int) hash[i] & 0xff) < 0x10) {
        buf.append("0");
      }
      buf.append(byteToHex(hash[i]));
    }
    return buf.toString().toUpperCase();
  }
  
  /**
   * Converts a byte to its hex string value.
   * 
   * @param b The byte value.
   * @return The hex string.
   */
  public static String byteToHex(byte b) {
    // Output is lower case with no leading zero, e.g. 5 gives "5" and -1 gives "ff"; asHex
    // supplies the padding and the upper case.
    return Integer.toHexString((int) b & 0xff);
  }
  
  /**
   * Parses an input string into its integer value. If the string is null, empty or not parsable,
   * returns the default integer value. Does not throw exception for parsing errors.
   * 
   * @param string the string to parse.
   * @param defaultIntValue The default integer value if the string is null, empty or not parsable.
   * 
   * @return The parsed integer value.
   */
  public static int getIntValue(String string, int defaultIntValue) {
    // Never throws for bad text: " 42 " gives 42, while "", null and "4x" all give the default.
    return getIntValue(string, defaultIntValue, false);
  }
  
  /**
   * Parses an input string into its integer value. If the string is null, empty returns the default
   * integer value. If not parsable throws number format exception (if boolean flag is true).
   * 
   * @param string The string to parse.
   * @param defaultIntValue The default integer value if the string is null, empty or not parsable
   *        (and boolean flag is false).
   * @param throwIfNFE True if any number format exception should be thrown, otherwise false and
   *        default value is returned on exception.
   * 
   * @return The parsed integer value.
   * @throws NumberFormatException If the input string (non-null / post trim empty) cannot be parsed
   *         as an integer and the boolean flag is true.
   */
  public static int getIntValue(String string, int defaultIntValue, boolean throwIfNFE) {
    // Input is trimmed before parsing; values outside the int range also raise
    // NumberFormatException, so they follow the same default-or-throw rule.
    int result = defaultIntValue;
    String input = getStringIfPostTrimNonEmpty(string);
    if(input != null) {
      try {
        result = Integer.parseInt(input);
      } catch(NumberFormatException nfe) {
        if(throwIfNFE) {
          throw nfe;
        }
      }
    }
    return result;
  }
  
  /**
   * Parses an input string into its (positive) integer value. If the string is null, empty or not
   * parsable, or the parsed value is not positive, returns the default integer value. Does not
   * throw exception for parsing errors.
   * 
   * @param string the string to parse.
   * @param defaultIntValue The default integer value if the string is null, empty or not parsable
   *        to a positive integer.
   * 
   * @return The parsed integer value.
   */
  public static int getPositiveIntValue(String string, int defaultIntValue) {
    int value = getIntValue(string, defaultIntValue);
    // Zero and negative results fall back to the default, so "-5" with default 10 gives 10; the
    // default itself is returned unchecked even if it is not positive.
    return ((value > 0) ? value : defaultIntValue);
  }
  
  /**
   * Parses an input string into its (positive) integer value. If the string is null, empty or not
   * parsable or the value is not positive, returns the default integer value. If not parsable
   * throws number format exception (if boolean flag is true).
   * 
   * @param string The string to parse.
   * @param defaultIntValue The default integer value if the string is null, empty or not parsable
   *        to a positive integer (unless boolean flag is true then exception thrown).
   * @param throwIfNFE True if any number format exception should be thrown, otherwise false and
   *        default value is returned on exception or on non-positive result.
   * 
   * @return The parsed integer value.
   * @throws NumberFormatException If the input string (non-null / post trim empty) cannot be parsed
   *         as an integer and the boolean flag was true.
   */
  public static int getPositiveIntValue(String string, int defaultIntValue, boolean throwIfNFE) {
    // With the flag true, unparsable text still throws, but a parsable non-positive value such as
    // "0" quietly returns the default.
    int value = getIntValue(string, defaultIntValue, throwIfNFE);
    return ((value > 0) ? value : defaultIntValue);
  }
  
  /**
   * Simple class to provide container for space pad property.
   */
  public static class Pad {
    /**
     * Package-visible so the subclass constructors can set it; a Pad built with its implicit
     * constructor reports 0.
     */
    int size;
    public int getSize() { return this.size; }
  }
  /**
   * Leftpad and Rightpad hold the same size and differ only by type, which is the only thing that
   * tells the intended alignment apart.
   */
  public static class Leftpad extends Pad {
    public Leftpad(int size) { this.size = size; }
  }
  public static class Rightpad extends Pad {
    public Rightpad(int size) { this.size = size; }
  }
  /**
   * The Plus variants keep a header string alongside the size; the constructor accepts any value,
   * including null.
   */
  public static class LeftpadPlus extends Leftpad {
    String header;
    public LeftpadPlus(int size, String header) {
      super(size);
      this.header = header;
    }
    public String getHeader() { return header; }
  }
  public static class RightpadPlus extends Rightpad {
    String header;
    public RightpadPlus(int size, String header) {
      super(size);
      this.header = header;
    }
    public String getHeader() { return header; }
  }
  
  /**
   * Reads all remaining available input bytes from the input stream and
   * attempts to skip an arbitrary number of bytes. Essentially ignoring
   * all remaining/available input bytes, skipping as many as possible.
   * 
   * Any exceptions are ignored. 
   * 
   * @param in The input stream to drain.
   */
  public static void streamDrain(InputStream in) {
    // Loops until read returns -1: each pass consumes one byte and then asks skip to pass over up
    // to 65536 more, which it may not fully do. The stream is left open, and an IOException just
    // ends the drain early.
    if(in != null) {
      int n = -1;
      try {
        n = in.read();
        while(n >= 0) {
          in.skip((1<<16));
          n = in.read();
        }
      }
      catch(IOException e) { /* ignore */ }
    }
  }
  
  /**
   * Closes an input stream if the stream is not null.
   * 
   * Any exceptions are ignored. 
   * @param in The input stream to close.
   */
  public static void streamClose(InputStream in) {
    // Any IOException from close is discarded, so this can run in a finally block without masking
    // an earlier exception.
    if(in != null) {
      try { in.close(); } catch(IOException e) { /* ignore */ }
    }
  }
  
  /**
   * Flushes and closes an output stream if the stream is not null. 
   * If not null, attempts to flush and close the stream.
   * 
   * Any exceptions are ignored. 
   * @param out The output stream to close.
   */
  public static void streamClose(OutputStream out) {
    // Flush and close are tried separately, so a failing flush does not prevent the close.
    if(out != null) {
      try { out.flush(); } catch(IOException e) { /* ignore */ }
    }
    if(out != null) {
      try { out.close(); } catch(IOException e) { /* ignore */ }
    }
  }
  
  /**
   * Parses out the revision of this utility class (or derivative)
   * based on the string form/annotation on the "idcVersionInfo" 
   * method on the instance direvitve of this class.
   * 
   * @param o The "idcVersionInfo" value.
   * @return The revision (empty string if not set/found).
   */
  public static String getRevision(Object o) {
    
    // Example: "a=$Rev: 12 $" gives "12"; null, a non-String argument, or text lacking either
    // marker gives "". The closing marker is searched for from the opening one, so a " $" earlier
    // in the text is ignored.
    String revision = "";
    if(o != null && (o instanceof String)) {
      String idcVersion = (String) o;
      int preIndex = idcVersion.indexOf(REVISION_PRE);
      if(preIndex != -1) {
        int postIndex = idcVersion.indexOf(REVISION_POST, preIndex);
        if(postIndex != -1) {
          revision = idcVersion.substring(preIndex + REVISION_PRE.length(), postIndex);
        }
      }
    }
    return revision;
  }

  public static Object idcVersionInfo(Object object) { 
    return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";  
  }

  
}
