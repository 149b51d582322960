/*
 * What the render chain works on: the document and what was asked of it (the page, or 0 for the
 * whole document, or a list of pages; format, rotation, fit, bounds and scale; colour), which steps
 * run (transform, annotate, translate), and what the links leave for the next one (the cached
 * source, the file annotations are burned onto, the result files and their MIME type).
 */
package oracle.imaging.render;

import java.awt.Rectangle;

import javax.activation.DataSource;

import oracle.imaging.Document;
import oracle.imaging.RenderOptions;

public class RenderPayload
{
  private final Document documentObject;
  private int requestedPage;
  private int[] requestedPages;
  private RenderOptions.OutputFormat requestedFormat = RenderOptions.OutputFormat.TIFF;
  private RenderOptions.RotationStop requestedRotation = RenderOptions.RotationStop.ZERO;
  private RenderOptions.FitMode requestedFitMode = RenderOptions.FitMode.FITSCALE;
  private Rectangle requestedBoundingRect = new Rectangle();
  private int requestedScaleFactor = 100;
  private boolean requestPreserveColor = true;
  private boolean doTransform = true;
  private boolean doAnnotate;
  private boolean doTranslate = true;
  private int documentPageCount;
  private String sourceFile;
  private String burnResults;
  private DataSource[] resultSources;
  private String outputMimeType;

  public RenderPayload(Document documentObject)
  {
    this.documentObject = documentObject;
  }

  /** The page, format, rotation, fit, bounds and scale the options ask for. */
  public RenderPayload(Document documentObject, RenderOptions options)
  {
    this(documentObject);
    requestedPage = options.getPageNumber();
    if (options.getFormat() != RenderOptions.OutputFormat.NATIVE)
      requestedFormat = options.getFormat();
    requestedRotation = options.getRotation();
    requestedFitMode = options.getFitMode();
    if (options.getBoundRect() != null)
      requestedBoundingRect = options.getBoundRect();
    requestedScaleFactor = options.getScaleFactor();
  }

  public Document getDocumentObject() { return documentObject; }
  public int getRequestedPage() { return requestedPage; }
  public void setRequestedPage(int requestedPage) { this.requestedPage = requestedPage; }
  public int[] getRequestedPages() { return requestedPages; }
  public void setRequestedPages(int[] requestedPages) { this.requestedPages = requestedPages; }
  public RenderOptions.OutputFormat getRequestedFormat() { return requestedFormat; }
  public RenderOptions.RotationStop getRequestedRotation() { return requestedRotation; }
  public void setRequestedRotation(RenderOptions.RotationStop requestedRotation) { this.requestedRotation = requestedRotation; }
  public RenderOptions.FitMode getRequestedFitMode() { return requestedFitMode; }
  public Rectangle getRequestedBoundingRect() { return requestedBoundingRect; }
  public int getRequestedScaleFactor() { return requestedScaleFactor; }
  public void setRequestedScaleFactor(int requestedScaleFactor) { this.requestedScaleFactor = requestedScaleFactor; }
  public boolean isRequestPreserveColor() { return requestPreserveColor; }
  public void setRequestPreserveColor(boolean requestPreserveColor) { this.requestPreserveColor = requestPreserveColor; }
  public boolean isDoTransform() { return doTransform; }
  public boolean isDoAnnotate() { return doAnnotate; }
  public boolean isDoTranslate() { return doTranslate; }
  public int getDocumentPageCount() { return documentPageCount; }
  public void setDocumentPageCount(int documentPageCount) { this.documentPageCount = documentPageCount; }
  public String getSourceFile() { return sourceFile; }
  public void setSourceFile(String sourceFile) { this.sourceFile = sourceFile; }
  public String getBurnResults() { return burnResults; }
  public void setBurnResults(String burnResults) { this.burnResults = burnResults; }
  public DataSource[] getResultSources() { return resultSources; }
  public void setResultSources(DataSource[] resultSources) { this.resultSources = resultSources; }
  public String getOutputMimeType() { return outputMimeType; }
  public void setOutputMimeType(String outputMimeType) { this.outputMimeType = outputMimeType; }
}
