/*
 * A checked exception for annotation validation failures. Its four constructors pass a message, a
 * cause, both, or neither to Exception, and it holds no state of its own.
 */
package imaging.viewer.model.legacy;

/**
 * Annotation Validation Exception
 *
 *
 */
public class AnnotValidateException extends Exception {

    public AnnotValidateException(Throwable throwable) {
        super(throwable);
    }

    public AnnotValidateException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public AnnotValidateException(String string) {
        super(string);
    }

    public AnnotValidateException() {
    }

    static public Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 122875 $";
    }
}
