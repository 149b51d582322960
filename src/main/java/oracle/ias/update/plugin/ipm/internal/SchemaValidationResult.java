/*
 * The outcome of one schema check: whether it passed and the objects that did not match. The
 * shared TEST_PASSED result carries no list, which callers read as nothing to report.
 */
package oracle.ias.update.plugin.ipm.internal;

import java.util.List;

public class SchemaValidationResult {
  public static final SchemaValidationResult TEST_PASSED = new SchemaValidationResult(true, null);

  private final boolean mTestPassed;
  private final List<String> mMismatchedObjects;

  public SchemaValidationResult(boolean testPassed, List<String> mismatchedObjects) {
    mTestPassed = testPassed;
    mMismatchedObjects = mismatchedObjects;
  }

  public boolean isTestPassed() {
    return mTestPassed;
  }

  public List<String> getMismatchedObjects() {
    return mMismatchedObjects;
  }
}
