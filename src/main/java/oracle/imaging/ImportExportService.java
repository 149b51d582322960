/*
 * Validates and imports definitions (applications, searches, inputs) exported from an imaging
 * system.
 */
package oracle.imaging;

import java.util.List;

public interface ImportExportService
{
  /** The definitions that can't be imported, with their errors. */
  List<ImportValidation> performValidation(ImportData importData) throws ImagingException;

  /** Creates or changes the definitions, answering what was done with each. */
  List<ImportSummary> performImport(ImportData importData) throws ImagingException;
}
