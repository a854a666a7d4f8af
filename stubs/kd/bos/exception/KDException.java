// Stand-in for the kd.bos platform's KDException: an unchecked exception with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    public KDException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.code() + ": " + errorCode.message(), cause);
    }
}
