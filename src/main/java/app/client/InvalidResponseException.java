/*
 * Checked exception with a fixed message, thrown when a received frame is malformed.
 */
package app.client;

public class InvalidResponseException extends Exception {
    public InvalidResponseException() {
        super("Invalid server response");
    }
}
