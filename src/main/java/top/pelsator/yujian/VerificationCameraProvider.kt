/*
 * Exposes files in the app's cache folder human-verification through content URIs, for reading or
 * writing. file() checks the URI and maps it to a file, and getType, openFile and query all depend
 * on it. insert, update and delete are not supported and always throw.
 */
package top.pelsator.yujian

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class VerificationCameraProvider : ContentProvider() {
    private fun file(uri: Uri): File {
        val name = uri.pathSegments.singleOrNull()
        // The path must be exactly one segment: 36 lowercase hex or hyphen characters, then .jpg
        // or .mp4. Anything else throws IllegalArgumentException, and the pattern allows no slash.
        require(name != null && name.matches(Regex("""[a-f0-9-]{36}\.(jpg|mp4)""")))
        return File(requireNotNull(context).cacheDir, "human-verification").resolve(name)
    }

    override fun onCreate() = true
    override fun getType(uri: Uri): String =
        if (file(uri).extension == "mp4") "video/mp4"
        else "image/jpeg"

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): MatrixCursor {
        val file = file(uri)
        // Without a projection, the cursor returns the display name and size; any other requested
        // column is null.
        val columns = (projection?.toList() ?: listOf("_display_name", "_size"))
            .toTypedArray()
        return MatrixCursor(columns).apply {
            addRow(
                columns.map { column ->
                    when (column) {
                        "_display_name" -> file.name
                        "_size" -> file.length()
                        else -> null
                    }
                },
            )
        }
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = throw UnsupportedOperationException()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
}
