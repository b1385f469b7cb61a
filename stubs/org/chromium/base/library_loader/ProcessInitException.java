// Stand-in for the browser engine's Java part (see README): a failed engine start.
package org.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    public ProcessInitException(String message) {
        super(message);
    }
}
