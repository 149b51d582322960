/*
 * The definition of a region: its properties and the element definitions it holds.
 */
package jalvivex.definition;

public class SSRegionDefinition extends SSElementDefinition
{
}
