package app.bridge;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public abstract class StreamUtils {

    public static final byte[] emptyBytes;

    // Reads the line separator and creates the per-thread buffer holders when the class loads.
    static {
        emptyBytes = new byte[0];
        System.lineSeparator();
        ThreadLocal.withInitial(new BufferSupplier(0));
        ThreadLocal.withInitial(new BufferSupplier(1));
    }

    /**
     * A null argument is a no-op. Any exception from close is swallowed, including runtime ones.
     */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final Exception ignored) {
            }
        }
    }

    // Returns the number of bytes copied, or -1 if it does not fit in an int.
    public static int copy(final InputStream inputStream, final OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[8192];
        Objects.requireNonNull(inputStream, "inputStream");
        Objects.requireNonNull(outputStream, "outputStream");
        long count = 0L;
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
            count += read;
        }
        // The whole stream is written before this check, so -1 still means everything was copied.
        // For example, copying 3 GiB returns -1.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

}
