// Stand-in for a library precondition failure (unchecked).
package app.check;

public class CheckFailedException extends IllegalStateException {
    public CheckFailedException(String message) {
        super(message);
    }
}
