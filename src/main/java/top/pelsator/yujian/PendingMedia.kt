/*
 * Describes one queued media send: its Uri, kind, message id, row views and burn flag. Only
 * uploaded is mutable, and it starts as null.
 */
package top.pelsator.yujian

import android.net.Uri
import android.view.View
import android.widget.TextView

data class PendingMedia(
        val uri: Uri,
        val kind: String,
        val messageId: String,
        val row: View,
        val state: TextView,
        val errorText: TextView,
        val cancelError: TextView,
        val burn: Boolean,
        var uploaded: String? = null,
    )
