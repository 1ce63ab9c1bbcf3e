package exceptions;

/**
 * Thrown when a service of the back end is used in a state it cannot serve.
 */
public class ServiceException extends RuntimeException {

    /**
     * @param message what went wrong
     * @param details further details for the caller; none of this library's calls pass any
     */
    public ServiceException(String message, Object details) {
        super(message);
    }
}
