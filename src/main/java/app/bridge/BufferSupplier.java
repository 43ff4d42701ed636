package app.bridge;

import java.util.function.Supplier;

// Type 0 supplies a byte buffer, any other type a char buffer.
public final class BufferSupplier implements Supplier {
    public final int bufferType;

    public BufferSupplier(int bufferType) {
        this.bufferType = bufferType;
    }

    /**
     * Each call allocates a fresh 8192-element array, so callers never share one.
     */
    @Override
    public final Object get() {
        switch(this.bufferType) {
            case 0:
                return new byte[8192];
            default:
                return new char[8192];
        }
    }
}
