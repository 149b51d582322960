/*
 * Declares the remote contract for managing inputs: reading one or many by id, listing ids
 * filtered by an ability, creating, modifying and deleting inputs, updating their state, and
 * working with the sample data sources used while setting up parsing. Every operation is exposed
 * through JAX-WS. The names in @WebParam and @WebResult become the element names on the wire, so
 * renaming one breaks existing clients even when the Java signature stays the same. The NameId
 * values returned by listInputs and createInput are the handles that getInput, getInputs,
 * modifyState, modifyStates and deleteInput take back.
 */
package oracle.imaging;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface InputService {
  /**
   * Interface fields are implicitly public, static and final, so this is one constant shared by
   * every implementation; the idcVersionInfo methods of the package's classes return the same
   * text.
   */
  String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 120175 $";

  /**
   * Single-record fetch; the SectionSet is sent in the same request as the id.
   */
  @WebMethod
  @WebResult(name = "input")
  Input getInput(@WebParam(name = "id") NameId id,
                 @WebParam(name = "sectionSet") Input.SectionSet sections) throws ImagingException;

  /**
   * Batch form of getInput: one call carries a list of NameId values and a single SectionSet that
   * applies to all of them.
   */
  @WebMethod
  @WebResult(name = "inputs")
  List<Input> getInputs(@WebParam(name = "ids") List<NameId> inputIds,
                        @WebParam(name = "sectionSet") Input.SectionSet sections) throws ImagingException;

  /**
   * Returns ids only, and callers fetch the full records with getInput or getInputs.
   */
  @WebMethod
  @WebResult(name = "ids")
  List<NameId> listInputs(@WebParam(name = "ability") Input.Ability ability) throws ImagingException;

  /**
   * Returns the NameId of the new input; ValidationException is declared only here and on
   * modifyInput.
   */
  @WebMethod
  @WebResult(name = "id")
  NameId createInput(@WebParam(name = "input") Input input) throws ImagingException, ValidationException;

  /** As createInput; ignoreSecurity skips the caller's create right, for imports run by the system. */
  @WebMethod(exclude = true)
  NameId createInput(Input input, boolean ignoreSecurity) throws ImagingException;

  /**
   * Takes one state update; modifyStates below takes an array of updates for the same id,
   * published under the wire name "updates".
   */
  @WebMethod
  void modifyState(@WebParam(name = "id") NameId id,
                    @WebParam(name = "update") Input.StateUpdate state)
                                                throws ImagingException;
  
  
  @WebMethod
  void modifyStates(@WebParam(name = "id") NameId id,
                    @WebParam(name = "updates") Input.StateUpdate[] state)
                                                throws ImagingException;
  
  /**
   * Declared void, so the caller gets nothing back and learns of failure only through
   * ImagingException or ValidationException.
   */
  @WebMethod
  @WebResult(name = "modifyResults")
  void modifyInput(@WebParam(name = "input") Input input,
                   @WebParam(name = "sectionSet") Input.SectionSet sections) throws ImagingException, ValidationException;

  /**
   * The Java parameter is inputId, but its element on the wire is named "input", and clients must
   * use that name.
   */
  @WebMethod
  @WebResult(name = "deleteResults")
  void deleteInput(@WebParam(name = "input") NameId inputId) throws ImagingException;

  /**
   * Takes no arguments, so the implementation alone decides which inputs are returned.
   */
  @WebMethod
  @WebResult(name = "inputs")
  List<Input> getOnlineInputs() throws ImagingException;

  /**
   * Looks up by the input source's name string rather than by a NameId, and returns plain strings.
   */
  @WebMethod
  @WebResult(name = "dataSources")
  List<String> listSampleDataSources(@WebParam(name = "inputSourceName") String inputSourceName) throws ImagingException;

  /**
   * Stores sample data for an input source, supplied as a DataHandler.
   * @param inputSource The inputSource a.k.a DataSource related to what the user wants to upload
   * @param sampleData  The DataHandler representing the sample data to store
   * @param sampleName  The String name of the sample data
   * @throws ImagingException instance if error(s) occur while storing the sample data
   */
  @WebMethod
  void saveSampleDataSource(@WebParam(name = "inputSource") String inputSource,
                            @WebParam(name = "sampleData") DataHandler sampleData,
                            @WebParam(name = "sampleName") String sampleName) throws ImagingException;

  /**
   * gets content of datasource based on start position and sample range
   * @param parsingInput   The Input configuration that will be used when parsing through the data source
   * @param dataSource     The data source to read from
   * @param startPosition  The start position within the data source
   * @param sampleRange    The range of content to return
   * @return List<String> representing the data source content
   * @throws ImagingException instance if error(s) occur while reading the data source content
   */
  @WebMethod
  @WebResult(name = "dataSourceContent")
  List<String> getDataSourceContent(@WebParam(name = "parsingInput") Input parsingInput, @WebParam(name = "dataSource") String dataSource, @WebParam(name = "startPosition") int startPosition, @WebParam(name = "sampleRange") int sampleRange) 
    throws ImagingException;
  
  /**
   * retrieves list of sections from datasource based on start position and end position
   * @param input           The Input configuration describing the data source
   * @param useSampleSource If true, the sample data source will be used as opposed to the real datasource to retrieve input sections
   * @param startPosition   Optional range by way of start position
   * @param endPosition     Optional range by way of end position
   * @return List<String> of sections from data source
   * @throws ImagingException instance if error(s) occur while retrieving the sections
   */
  @WebMethod
  @WebResult(name = "inputSections")
  List<String> getInputSectionsForDataSource(@WebParam(name = "inputInfo") Input input, @WebParam(name = "useSampleSource") boolean useSampleSource,
                                             @WebParam(name = "startPosition") int startPosition, @WebParam(name = "endPosition")int endPosition)
                                 throws ImagingException;

}
