/*
 * Exposes the solution namespace as a typed getter and setter over an SDO data object. Both read
 * and write the single property at index 0, which is the only index between the start and end
 * constants.
 */
package oracle.imaging.axf.config.model.common;

import org.eclipse.persistence.sdo.SDODataObject;

public class SolutionsVODataObjectImpl extends SDODataObject implements SolutionsVODataObject {
    public static final int START_PROPERTY_INDEX = 0;
    public static final int END_PROPERTY_INDEX = START_PROPERTY_INDEX;

    @Override
    public String getSolutionNamespace() {
        return this.getString(SolutionsVODataObjectImpl.START_PROPERTY_INDEX);
    }

    @Override
    public void setSolutionNamespace(String value) {
        this.set(SolutionsVODataObjectImpl.START_PROPERTY_INDEX, value);
    }
}
