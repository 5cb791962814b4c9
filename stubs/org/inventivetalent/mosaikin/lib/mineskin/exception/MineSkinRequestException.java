/* Stand-in for the skin-service client and the service behind it: a small replacement written for this project that does the service's work in-process. */
package org.inventivetalent.mosaikin.lib.mineskin.exception;

/** The service refused a request. */
public class MineSkinRequestException extends RuntimeException {
    public MineSkinRequestException(String message) {
        super(message);
    }
}
