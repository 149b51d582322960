/*
 * The kinds of definitions an import brings: applications, searches and inputs.
 */
package oracle.imaging;

public enum ImportDefinitionType
{
  APPLICATION, SEARCH, INPUT
}
