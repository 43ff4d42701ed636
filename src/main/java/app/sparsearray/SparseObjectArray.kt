/*
 * Supports copying and printing of the key and value arrays. clone copies both arrays, so later
 * writes to either copy do not reach the other. The values themselves are still shared, since an
 * array clone is shallow.
 */
package app.sparsearray

// Maps int keys to values kept in parallel arrays; the first `size` entries are in use.
class SparseObjectArray : Cloneable {
    var keys: IntArray = intArrayOf()
    var values: Array<Any?> = arrayOf()
    var size: Int = 0

    public override fun clone(): Any {
        val clone = super.clone() as SparseObjectArray
        clone.keys = keys.clone()
        clone.values = values.clone()
        return clone
    }

    override fun toString(): String {
        if (this.size <= 0) {
            return "{}"
        }

        val buffer = StringBuilder(size * 28)
        buffer.append('{')
        for (i in 0 until this.size) {
            if (i > 0) {
                buffer.append(", ")
            }
            buffer.append(keys[i])
            buffer.append('=')
            val value: Any? = this.values[i]
            // An entry whose value is this object prints as a marker, so toString does not recurse
            // forever.
            if (value !== this) {
                buffer.append(value)
            } else {
                buffer.append("(this Map)")
            }
        }
        buffer.append('}')
        return buffer.toString()
    }
}
