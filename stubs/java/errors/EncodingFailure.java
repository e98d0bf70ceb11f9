// Stands in for firebase-encoders' EncodingException.
package errors;

public final class EncodingFailure extends RuntimeException {
    public EncodingFailure(String message) {
        super(message);
    }
}
