// Stand-in for the platform (kd.bos), written from its callers: an unchecked platform error.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
