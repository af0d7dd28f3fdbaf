/*
 * Finds where an encoded image's container really ends, so a download that stopped early is
 * rejected before decoding. PNG is walked chunk by chunk up to IEND, JPEG marker by marker up to
 * EOI, GIF block by block up to its trailer, and WebP by its RIFF size. A format it does not know
 * is passed through whole.
 */
package top.pelsator.yujian

object ImageContents {
    /**
     * Returns the container's length, which may be shorter than bytes when trailing bytes follow
     * it, or null when the container is cut off.
     */
    fun completeContainerLength(bytes: ByteArray): Int? = when {
        startsWith(bytes, 0x89, 'P'.code, 'N'.code, 'G'.code) -> png(bytes)
        startsWith(bytes, 0xFF, 0xD8) -> jpeg(bytes)
        startsWith(bytes, 'G'.code, 'I'.code, 'F'.code) -> gif(bytes)
        startsWith(bytes, 'R'.code, 'I'.code, 'F'.code, 'F'.code) && bytes.size >= 12 -> webp(bytes)
        else -> bytes.size
    }

    private fun startsWith(bytes: ByteArray, vararg prefix: Int) =
        bytes.size >= prefix.size && prefix.indices.all { u(bytes, it) == prefix[it] }

    private fun u(bytes: ByteArray, at: Int) = bytes[at].toInt() and 0xFF

    private fun png(bytes: ByteArray): Int? {
        var at = 8
        while (at + 12 <= bytes.size) {
            val length = (u(bytes, at) shl 24) or (u(bytes, at + 1) shl 16) or (u(bytes, at + 2) shl 8) or u(bytes, at + 3)
            if (length < 0) return null
            val end = at + 12L + length
            if (end > bytes.size) return null
            if (String(bytes, at + 4, 4, Charsets.ISO_8859_1) == "IEND") return end.toInt()
            at = end.toInt()
        }
        return null
    }

    private fun jpeg(bytes: ByteArray): Int? {
        var at = 2
        while (at + 1 < bytes.size) {
            if (u(bytes, at) != 0xFF) return null
            val marker = u(bytes, at + 1)
            when {
                marker == 0xD9 -> return at + 2
                // Fill bytes, TEM and restart markers carry no length.
                marker == 0xFF -> { at++; continue }
                marker == 0x01 || marker in 0xD0..0xD7 -> { at += 2; continue }
            }
            if (at + 3 >= bytes.size) return null
            val length = (u(bytes, at + 2) shl 8) or u(bytes, at + 3)
            at += 2 + length
            if (marker == 0xDA) {
                // Entropy-coded data runs to the next marker that is neither a stuffed zero nor a
                // restart marker.
                while (at + 1 < bytes.size && !(u(bytes, at) == 0xFF && u(bytes, at + 1) != 0 && u(bytes, at + 1) !in 0xD0..0xD7)) at++
            }
        }
        return null
    }

    private fun gif(bytes: ByteArray): Int? {
        if (bytes.size < 13) return null
        var at = 13 + colorTable(u(bytes, 10))
        fun skipSubBlocks(): Boolean {
            while (at < bytes.size) {
                val size = u(bytes, at)
                at += 1 + size
                if (size == 0) return at <= bytes.size
            }
            return false
        }
        while (at < bytes.size) {
            when (u(bytes, at)) {
                0x3B -> return at + 1
                0x21 -> { at += 2; if (!skipSubBlocks()) return null }
                0x2C -> {
                    if (at + 10 > bytes.size) return null
                    at += 10 + colorTable(u(bytes, at + 9)) + 1
                    if (!skipSubBlocks()) return null
                }
                else -> return null
            }
        }
        return null
    }

    private fun colorTable(flags: Int) = if (flags and 0x80 != 0) 3 * (1 shl ((flags and 0x07) + 1)) else 0

    private fun webp(bytes: ByteArray): Int? {
        val size = u(bytes, 4).toLong() or (u(bytes, 5).toLong() shl 8) or (u(bytes, 6).toLong() shl 16) or (u(bytes, 7).toLong() shl 24)
        val total = 8 + size + (size and 1)
        return if (total <= bytes.size) total.toInt() else null
    }
}
