package exceptions;

/**
 * Thrown when a request cannot be authorized, e.g. its access token does not decode.
 */
public class UnauthorizedException extends RuntimeException {

    /**
     * @param message what went wrong
     * @param details further details for the caller; none of this library's calls pass any
     */
    public UnauthorizedException(String message, Object details) {
        super(message);
    }

    public UnauthorizedException(String message, Exception cause, Object details) {
        super(message, cause);
    }
}
