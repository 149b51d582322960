/*
 * The validation checks of definitions and their parts, as a service.
 */
package oracle.imaging.validation;

/**
 * Each check returns nothing when the value passes; a failure can only show up as the declared
 * ImagingException.
 */
public interface ValidationService
{
  void validateApplicationName(String name) throws oracle.imaging.ImagingException;

  void validateInputName(String name) throws oracle.imaging.ImagingException;

  /**
   * The repository's NameId is passed along with the definition being checked.
   */
  void validateFieldDefinition(oracle.imaging.Application.FieldDefinition fieldDefinition, oracle.imaging.NameId repositoryNameId)
    throws oracle.imaging.ImagingException;

  void validateSecurity(java.util.List<? extends oracle.imaging.BaseSecurity> security) throws oracle.imaging.ImagingException;

  void validateBpelConfigGeneral(oracle.imaging.Application.WorkflowConfig bpelConfig) throws oracle.imaging.ImagingException;

  void validateBpelConfigComponent(oracle.imaging.Application.WorkflowConfig bpelConfig) throws oracle.imaging.ImagingException;

  /**
   * The payload config is checked against the field definitions passed with it.
   */
  void validateBpelConfigPayload(oracle.imaging.Application.WorkflowConfig bpelConfig,
    java.util.List<oracle.imaging.Application.FieldDefinition> fieldDefinitions) throws oracle.imaging.ImagingException;
}
