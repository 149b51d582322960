/*
 * The CSV input source: the files of the input agent's input directories whose names match an
 * input's data source (a file name pattern such as *.txt) are its data blocks. Each line of such a
 * file is one record, its values split by the input's Delimiter (default |) and named by their
 * column, 1 for the first; the column the input's file input section names holds the path of the
 * document file, relative to the input directory unless it is absolute. A job's file is held in the
 * directory's Stage folder while it is filed, then moved to its Processed folder; the samples that
 * define inputs lie in the sample directory. The cleanup removes the held and the processed files
 * older than the days given, except those the cleanup's exclusion list names.
 */
package oracle.imaging.input.inputsources.csvinputsource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.activation.DataHandler;

import oracle.imaging.ImagingException;
import oracle.imaging.Input;
import oracle.imaging.InputAgentException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.input.inputsources.DataBlock;
import oracle.imaging.input.inputsources.InputJob;
import oracle.imaging.input.inputsources.InputSource;
import oracle.imaging.input.inputsources.InputSourceParser;
import oracle.imaging.input.inputsources.ParsedInput;
import oracle.imaging.session.SessionContext;

public class CsvInputSource extends InputSource
{
  public static final String NAME = "CSV Input Source";
  private static final Logger logger = Logger.getLogger("oracle.imaging.agent");
  static final String STAGE = "Stage";
  static final String PROCESSED = "Processed";

  @Override
  public String getInputSourceCommonName()
  {
    return NAME;
  }

  @Override
  public List<DataBlock> listAvailableDataBlocks(Input input) throws InputAgentException, ImagingException
  {
    List<DataBlock> blocks = new ArrayList<DataBlock>();
    for (File file : matchingFiles(input))
    {
      blocks.add(new DataBlock(file.getName(), file.getPath(), input.getId()));
    }
    return blocks;
  }

  /** Holds the block's file in the Stage folder of its directory. */
  @Override
  public InputJob initJob(DataBlock block) throws InputAgentException, ImagingException
  {
    File file = new File(block.getLocation());
    File held = move(file, new File(file.getAbsoluteFile().getParentFile(), STAGE));
    InputJob job = new InputJob();
    job.setJobInputSource(NAME);
    job.setJobDataSource(file.getPath());
    job.setInputId(block.getInputId());
    job.setCustomValue("InputPath", new PathSet(held.getPath()));
    return job;
  }

  @Override
  public void resetJob(InputJob job, String reason) throws InputAgentException, ImagingException
  {
    File held = new File(((PathSet) job.getCustomValue("InputPath")).getInputPath());
    move(held, new File(job.getJobDataSource()).getAbsoluteFile().getParentFile());
  }

  @Override
  public List<ParsedInput> parseJob(InputJob job, Input input) throws InputAgentException, ImagingException
  {
    File held = new File(((PathSet) job.getCustomValue("InputPath")).getInputPath());
    File directory = new File(job.getJobDataSource()).getAbsoluteFile().getParentFile();
    String fileSection = input.getMappings().getFileInputSection();
    List<ParsedInput> records = new ArrayList<ParsedInput>();
    for (String line : readLines(input, held))
    {
      Map<String, String> values = new LinkedHashMap<String, String>();
      if (!line.trim().isEmpty())
      {
        String[] fields = line.split(Pattern.quote(delimiter(input)), -1);
        for (int i = 0; i < fields.length; i++)
        {
          values.put(String.valueOf(i + 1), fields[i].trim());
        }
      }
      String document = fileSection == null ? null : values.get(fileSection);
      if (document != null && !document.isEmpty() && !new File(document).isAbsolute())
      {
        document = new File(directory, document).getPath();
      }
      records.add(new ParsedInput(values, document));
    }
    return records;
  }

  @Override
  public void finishJob(InputJob job) throws InputAgentException, ImagingException
  {
    File held = new File(((PathSet) job.getCustomValue("InputPath")).getInputPath());
    move(held, new File(new File(job.getJobDataSource()).getAbsoluteFile().getParentFile(), PROCESSED));
  }

  @Override
  public InputSourceParser createParser() throws InputAgentException, ImagingException
  {
    return new InputSourceParser()
    {
      /** The column names of the data source's first line, from the start position up to the end position. */
      @Override
      public List<String> getDataSourceInputSections(Input input, boolean useSampleSource, int startPosition,
                                                     int endPosition) throws ImagingException
      {
        List<String> lines = getInputSample(input, useSampleSource ? input.getSourceProperties().getDataSource() : null, 0, 1);
        List<String> sections = new ArrayList<String>();
        int columns = lines.isEmpty() ? 0 : lines.get(0).split(Pattern.quote(delimiter(input)), -1).length;
        for (int i = Math.max(0, startPosition); i < Math.min(columns, endPosition); i++)
        {
          sections.add(String.valueOf(i + 1));
        }
        return sections;
      }
    };
  }

  /**
   * Lines of a data source, from the start position on: the sample named, or without a name the
   * first file of the input's data source.
   */
  @Override
  public List<String> getInputSample(Input input, String dataSource, int startPosition, int sampleRange)
    throws InputAgentException, ImagingException
  {
    File file = dataSource != null ? new File(new IpmSystemConfig().getSampleDirectory(), dataSource) : null;
    if (file == null)
    {
      List<File> files = matchingFiles(input);
      if (files.isEmpty())
      {
        return new ArrayList<String>();
      }
      file = files.get(0);
    }
    List<String> lines = readLines(input, file);
    return new ArrayList<String>(lines.subList(Math.min(startPosition, lines.size()), Math.min(startPosition + sampleRange, lines.size())));
  }

  @Override
  public List<String> listSampleDataBlocks() throws InputAgentException, ImagingException
  {
    String[] names = new File(new IpmSystemConfig().getSampleDirectory()).list();
    List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
    list.sort(null);
    return list;
  }

  @Override
  public void saveSampleDataBlock(DataHandler data, String name) throws InputAgentException, ImagingException
  {
    File directory = new File(new IpmSystemConfig().getSampleDirectory());
    try (InputStream in = data.getInputStream())
    {
      Files.createDirectories(directory.toPath());
      Files.copy(in, new File(directory, new File(name).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70012", e, name);
    }
  }

  @Override
  public void cleanupHoldingDirectories(int days) throws ImagingException
  {
    cleanup(STAGE, days);
  }

  @Override
  public void cleanupProcessedDirectories(int days) throws ImagingException
  {
    cleanup(PROCESSED, days);
  }

  /** Deletes the files of the folder of each input directory older than the days given, except those excluded. */
  private void cleanup(String folder, int days) throws ImagingException
  {
    IpmSystemConfig config = new IpmSystemConfig();
    List<String> excluded = Arrays.asList(config.getCleanupFileExclusionList());
    long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    for (String directory : config.getInputDirectories())
    {
      File[] files = new File(directory, folder).listFiles();
      for (File file : files == null ? new File[0] : files)
      {
        if (file.isFile() && file.lastModified() < before && !excluded.contains(file.getName()) && file.delete())
        {
          logger.info("Input file " + file + " removed");
        }
      }
    }
  }

  /** The files of the input directories whose names match the input's data source, in the order of their names. */
  private List<File> matchingFiles(Input input) throws ImagingException
  {
    String pattern = input.getSourceProperties().getDataSource();
    PathMatcher matcher = FileSystems.getDefault().getPathMatcher(
      "glob:" + (pattern == null || pattern.trim().isEmpty() ? "*" : pattern.trim()));
    List<File> matching = new ArrayList<File>();
    for (String directory : new IpmSystemConfig().getInputDirectories())
    {
      File[] files = new File(directory).listFiles();
      if (files != null)
      {
        Arrays.sort(files);
        for (File file : files)
        {
          if (file.isFile() && matcher.matches(file.toPath().getFileName()))
          {
            matching.add(file);
          }
        }
      }
    }
    return matching;
  }

  private static String delimiter(Input input)
  {
    String delimiter = input.getSourceProperties().getProperty("Delimiter");
    return delimiter == null || delimiter.isEmpty() ? "|" : delimiter;
  }

  private static List<String> readLines(Input input, File file) throws InputAgentException
  {
    String encoding = input.getSourceProperties().getProperty("InputFileEncoding");
    try
    {
      return Files.readAllLines(file.toPath(), encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
    }
    catch (IOException e)
    {
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70012", e, file.getPath());
    }
  }

  /** Moves a file into a folder, made when missing; the moved file's time is now. */
  private static File move(File file, File folder) throws InputAgentException
  {
    File moved = new File(folder, file.getName());
    try
    {
      Files.createDirectories(folder.toPath());
      Files.move(file.toPath(), moved.toPath(), StandardCopyOption.REPLACE_EXISTING);
      moved.setLastModified(System.currentTimeMillis());
      return moved;
    }
    catch (IOException e)
    {
      throw new InputAgentException(SessionContext.getUserLocale(), "TCM-70012", e, file.getPath());
    }
  }
}
