/*
 * An IOException that wraps another, copies its message and carries a serializable payload;
 * getCause returns the wrapped exception typed as IOException.
 */
package app.bridge;

import java.io.IOException;
import java.io.Serializable;

public final class WrappedIOException extends IOException {

    public final Serializable payload;

    public static final int serialVersionUID = 0;

    public WrappedIOException(final IOException cause, final Serializable payload) {
        super(cause.getMessage(), cause);
        this.payload = payload;
    }

    @Override
    public final synchronized IOException getCause() {
        return (IOException) super.getCause();
    }
}
