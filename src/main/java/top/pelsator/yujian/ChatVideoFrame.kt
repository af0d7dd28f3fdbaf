/*
 * Reads a video's first frame and duration with MediaMetadataRetriever, from a remote URL with
 * request headers or from a local content Uri. The retriever is always released.
 */
package top.pelsator.yujian

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri

object ChatVideoFrame {
    data class Frame(val bitmap: Bitmap?, val duration: Long?)

    fun remote(url: String, headers: Map<String, String>): Frame = read { setDataSource(url, headers) }

    /**
     * Milliseconds, or null when the file has no readable duration.
     */
    fun duration(context: Context, uri: Uri): Long? = read { setDataSource(context, uri) }.duration

    fun local(context: Context, uri: Uri): Frame = read { setDataSource(context, uri) }

    private fun read(source: MediaMetadataRetriever.() -> Unit): Frame {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.source()
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            return Frame(runCatching { retriever.getFrameAtTime(0) }.getOrNull(), duration)
        } finally {
            retriever.release()
        }
    }
}
