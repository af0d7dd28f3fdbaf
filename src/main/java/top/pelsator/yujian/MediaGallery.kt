/*
 * Lets the user pick images or videos from the device media store in a dialog with a three-column
 * thumbnail grid, then hands the chosen content URIs to a callback. scan() queries the collection
 * newest first and returns entries, and show() takes that list to build the grid, adapter and
 * dialog. Selection state lives in two ordered sets shared by the adapter, the click handler and
 * the confirm button: one holds picks in tap order, the other holds videos whose length is still
 * being read in the background. Thumbnails and video durations are loaded on the executor and
 * posted back with runOnUiThread.
 */
package top.pelsator.yujian

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * limit caps how many entries can be checked at once. When limit is 1, a new tap replaces the
 * previous pick instead of being refused.
 */
class MediaGallery(
    private val activity: Activity,
    private val executor: ExecutorService,
    private val video: Boolean,
    private val limit: Int
) {
    /**
     * duration is in milliseconds. It is null for images and for videos whose stored duration is
     * not positive, which defers their 30-second check to selection time.
     */
    data class Entry(val id: Long, val duration: Long?)

    private val accent = MainActivity.ACCENT
    private val collection: Uri =
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    /**
     * Holds up to 80 bitmaps keyed by media id. Adapter reads on the UI thread and executor writes
     * both go through it.
     */
    private val cache = LruCache<Long, Bitmap>(80)

    fun scan(): List<Entry> {
        val entries = mutableListOf<Entry>()
        // The cursor loop reads columns by position, so this order must stay: _ID at index 0,
        // DURATION at index 1 for video.
        val projection = if (video) arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DURATION
        ) else arrayOf(MediaStore.Images.Media._ID)
        // 视频同时读取时长，缩略图卡片上显示
        activity.contentResolver.query(
            collection,
            projection,
            null,
            null,
            "${MediaStore.MediaColumns.DATE_ADDED} DESC, ${MediaStore.MediaColumns._ID} DESC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                // takeIf maps a zero or negative stored duration to null, which routes that video
                // to a background duration read when it is tapped.
                entries.add(Entry(id, if (video) cursor.getLong(1).takeIf { it > 0L } else null))
            }
        }
        // If the query yields no cursor, the use block is skipped and an empty list is returned.
        return entries
    }

    fun show(items: List<Entry>, browse: () -> Unit, selected: (List<Uri>) -> Unit) {
        // Insertion order matters here. indexOf gives each badge its 1-based number, and checked
        // also fixes the order of the URIs passed to selected. checking marks ids whose duration
        // is still being read.
        val checked = linkedSetOf<Long>()
        val checking = linkedSetOf<Long>()
        val double = activity.resources.displayMetrics.heightPixels
        // 网格高度取屏幕高度的 56%
        val height = (double * 0.56f).toInt()
        val grid = GridView(activity).apply {
            numColumns = 3
            horizontalSpacing = dp(4)
            verticalSpacing = dp(4)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            setPadding(dp(8), 0, dp(8), dp(5))
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            )
        }
        val container = FrameLayout(activity).apply {
            // With no items, only a 100dp message is shown. The grid still gets an adapter but is
            // never attached.
            if (items.isEmpty()) {
                addView(TextView(activity).apply {
                    text = if (video) "相册里没有可选的视频" else "相册里没有可选的图片"
                    gravity = Gravity.CENTER
                }, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(100)
                ))
            } else addView(grid, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            ))
        }

        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = items.size
            override fun getItem(position: Int): Entry = items[position]
            override fun getItemId(position: Int): Long = items[position].id
            override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): android.view.View {
                val id = getItem(position).id
                // Recycled cells are found again by child position: 0 is the image, 1 is the
                // selection badge, 2 is the duration label. The getChildAt casts below depend on
                // this order.
                val holder = convertView as? FrameLayout ?: FrameLayout(activity).apply {
                    layoutParams = AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(94)
                    )
                    setBackgroundColor(MainActivity.CARD)
                    addView(ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    ))
                    addView(TextView(activity).apply {
                        textSize = 13f
                        gravity = Gravity.CENTER
                        setTextColor(Color.WHITE)
                    }, FrameLayout.LayoutParams(
                        dp(24),
                        dp(24),
                        Gravity.TOP or Gravity.END
                    ).apply { setMargins(0, dp(5), dp(5), 0) })
                    addView(TextView(activity).apply {
                        textSize = 10f
                        setTextColor(Color.WHITE)
                        setBackgroundColor(0x99000000.toInt())
                        setPadding(dp(4), dp(2), dp(4), dp(2))
                    }, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM or Gravity.START
                    ))
                }
                val image = holder.getChildAt(0) as ImageView
                val badge = holder.getChildAt(1) as TextView
                val duration = holder.getChildAt(2) as TextView
                val index = checked.indexOf(id)
                val checkingItem = checking.contains(id)
                badge.setTextColor(if (index >= 0) MainActivity.BACKGROUND else Color.WHITE)
                // For example, the third pick shows "3". A video still being verified shows an
                // ellipsis instead of its number.
                badge.text = when {
                    checkingItem -> "…"
                    index >= 0 -> (index + 1).toString()
                    else -> ""
                }
                duration.visibility = if (getItem(position).duration == null) View.GONE else View.VISIBLE
                duration.text = getItem(position).duration?.let {
                    // Rounds up to whole seconds. For example, 61,001 ms becomes 62 s and shows
                    // "1:02", and 1 ms shows "0:01".
                    val seconds = (it + 999) / 1000
                    String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60)
                }.orEmpty()
                badge.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (index >= 0) accent else 0x66000000.toInt())
                    setStroke(dp(1), Color.WHITE)
                }
                holder.contentDescription = if (index >= 0) {
                    "已选，第 ${index + 1} 项"
                } else "点按选择"
                // Cells that already show this id skip reloading, so the frequent
                // notifyDataSetChanged calls do not restart thumbnail loads.
                if (image.tag != id) {
                    image.tag = id
                    val memory = cache.get(id)
                    // Passing a null cache miss clears the bitmap a recycled cell showed for its
                    // previous id.
                    image.setImageBitmap(memory)
                    if (memory == null) {
                        // 网格滚动会复用 View，tag 校验能防止旧缩略图贴到新位置
                        executor.execute {
                            // A failed or null thumbnail is dropped and the cell stays blank. It
                            // is not retried while the cell's tag still equals this id.
                            val loaded = runCatching { createThumbnail(id) }.getOrNull()
                            if (loaded != null) {
                                cache.put(id, loaded)
                                activity.runOnUiThread {
                                    if (image.tag == id) image.setImageBitmap(loaded)
                                }
                            }
                        }
                    }
                }
                return holder
            }
        }
        grid.adapter = adapter

        val dialog = AlertDialog.Builder(activity)
            .setTitle(if (video) "选择视频 · 每个不超过 30 秒" else "选择图片")
            .setView(container)
            .setNegativeButton("取消", null)
            .setNeutralButton("浏览文件") { _, _ -> browse() }
            .setPositiveButton("确定", null)
            .create()
        // Handlers are wired after the dialog is shown, because the positive button is only
        // available then. The replaced click listener bypasses AlertDialog's own dismissal, so ok
        // dismisses the dialog itself.
        dialog.setOnShowListener {
            val ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            fun update() {
                ok.text = "确定 (${checked.size}/$limit)"
                // Confirm stays disabled while any duration is pending, so an unverified video
                // cannot be returned.
                ok.isEnabled = checked.isNotEmpty() && checking.isEmpty()
            }
            grid.setOnItemClickListener { _, _, position, _ ->
                val entry = items[position]
                val id = entry.id
                // Repeated taps on a pending video are ignored until its background check
                // finishes.
                if (checking.contains(id)) return@setOnItemClickListener
                // If remove succeeds, the tap was a deselect. Otherwise the tap is a new pick and
                // goes through the length and count checks.
                if (!checked.remove(id)) {
                    entry.duration?.let {
                        // 扫描时已读到时长，直接校验
                        if (it > 30_000L) {
                            Toast.makeText(activity, "这个视频超过 30 秒，请选择更短的视频", Toast.LENGTH_SHORT).show()
                            return@setOnItemClickListener
                        }
                    }
                    // With limit 9 and nine already picked, the tap is refused with a toast. With
                    // limit 1, the old pick is cleared and the new one taken.
                    if (checked.size >= limit) {
                        if (limit == 1) checked.clear()
                        else return@setOnItemClickListener Toast.makeText(
                            activity,
                            "每次最多选择 $limit 个",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    checked.add(id)
                    // The id is added to checked before verification so it gets a badge right
                    // away. A failed check removes it again.
                    if (video && entry.duration == null) {
                        checking.add(id)
                        val uri = ContentUris.withAppendedId(collection, id)
                        // 扫描没有拿到时长时，后台读取视频元数据再校验
                        executor.execute {
                            val duration = runCatching {
                                // Its result is treated as milliseconds by the range check below.
                                ChatVideoFrame.duration(activity, uri)
                            }.getOrNull()
                            activity.runOnUiThread {
                                // If the dialog was closed meanwhile, the result is dropped and
                                // both sets are left as they are.
                                if (!dialog.isShowing) return@runOnUiThread
                                checking.remove(id)
                                // Accepts 1 to 30,000 ms inclusive, so 30,001 ms is rejected as
                                // too long. A null, zero or negative result gets the "cannot read
                                // duration" message instead.
                                if (duration == null || duration !in 1L..30_000L) {
                                    checked.remove(id)
                                    Toast.makeText(
                                        activity,
                                        if (duration != null && duration > 0) "这个视频超过 30 秒，请选择更短的视频" else "无法读取视频时长",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                                adapter.notifyDataSetChanged()
                                update()
                            }
                        }
                    }
                }
                // Every tap path that reaches here refreshes badges and the confirm button text,
                // such as "确定 (2/9)".
                adapter.notifyDataSetChanged()
                update()
            }
            ok.setOnClickListener {
                // URIs are built from checked, so they follow selection order.
                val uris = checked.map { ContentUris.withAppendedId(collection, it) }
                dialog.dismiss()
                // The dialog is dismissed before the callback runs, and nothing is delivered if
                // the set is empty.
                if (uris.isNotEmpty()) selected(uris)
            }
            update()
        }
        dialog.show()
    }

    /**
     * Called only from executor tasks in the adapter. On API 29 and above it asks loadThumbnail
     * for about 220×220 pixels. Older versions fall back to the deprecated MINI_KIND thumbnails
     * looked up by the same id.
     */
    private fun createThumbnail(id: Long): Bitmap? {
        val resolver = activity.contentResolver
        return if (Build.VERSION.SDK_INT >= 29) {
            resolver.loadThumbnail(
                ContentUris.withAppendedId(collection, id),
                Size(220, 220),
                null
            )
        } else if (video) {
            @Suppress("DEPRECATION")
            MediaStore.Video.Thumbnails.getThumbnail(
                resolver,
                id,
                MediaStore.Video.Thumbnails.MINI_KIND,
                null
            )
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Thumbnails.getThumbnail(
                resolver,
                id,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null
            )
        }
    }

    /**
     * Rounds to the nearest pixel. For example, 4 dp at density 2.625 gives 10.5, and adding 0.5
     * then truncating yields 11.
     */
    private fun dp(value: Int): Int =
        (value * activity.resources.displayMetrics.density + 0.5f).toInt()
}
