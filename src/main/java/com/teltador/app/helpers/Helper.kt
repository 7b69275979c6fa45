/*
 * Collects stateless UI, text and encoding utilities on a companion object, so callers use them
 * without an instance. The only shared state is the two size caches, which intToDp and dpToPx fill
 * on first use and never clear. The avatar path runs in two steps: printImageIn builds a generated
 * avatar on a background dispatcher, then hands it to loadImage, which switches to the main thread
 * to start a Glide request with that avatar as placeholder. convertUriToBase64 calls isVirtualFile
 * to choose how to open the content stream, and the HTML helpers wrap HtmlCompat with fixed
 * default flags.
 */
package com.teltador.app.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.DocumentsContract
import android.text.Spanned
import android.text.format.DateUtils
import android.util.Base64
import android.util.Base64OutputStream
import android.view.View
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.ListView

import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.teltador.app.R
import com.teltador.app.apis.model.Person
import com.teltador.app.apis.model.thread.Header
import com.teltador.app.apis.model.user.TeamMember
import com.teltador.app.apis.model.user.User

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

@Suppress("NON_EXHAUSTIVE_WHEN")
class Helper {
    companion object {
        private const val TAG = "[Helpers]"
        /**
         * Cache keyed by the input number only, so the density seen on the first call for a number
         * is reused for every later call with that number.
         */
        private val intToDps = mutableMapOf<Int, Int>()
        /**
         * Same rule as intToDps: one cached pixel value per dp input, shared across all contexts.
         */
        private val dpToPixels = mutableMapOf<Int, Float>()

        /**
         * Sizes a list view to the full height of its items, so all rows show at once; it does
         * nothing when no adapter is set.
         */
        fun getListViewSize(myListView: ListView) {
            val myListAdapter = myListView.adapter
                ?: return
            //measure every item to get the total height
            var totalHeight = 0
            for (size in 0 until myListAdapter.count) {
                val listItem = myListAdapter.getView(size, null, myListView)
                // A 0 spec means unspecified, so each row reports its natural height.
                listItem.measure(0, 0)
                totalHeight += listItem.measuredHeight
            }
            //apply the total height, dividers included, to the list view
            val params = myListView.layoutParams
            // Dividers sit only between rows: 3 rows of 50px with 2px dividers give 150 + 2*2 =
            // 154; an empty adapter gives 0 because the divider count is clamped to 0.
            params.height = totalHeight + myListView.dividerHeight * (myListAdapter.count - 1).coerceAtLeast(0)
            myListView.layoutParams = params

        }

        /**
         * Any failure, such as no app able to handle the intent, is logged and swallowed.
         */
        fun openLink(context: Context, url: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = Uri.parse(url)

                // File URIs carry an explicit MIME type so a viewer can be matched; other schemes
                // rely on the resolver.
                if ("file" == uri.scheme) {
                    intent.setDataAndType(uri, getMimeType(context, uri))
                } else {
                    intent.data = uri
                }
                // Identifies this app to the browser, which can then reuse its window for links
                // from this app.
                intent.putExtra("com.android.browser.application_id", context.packageName)

                // Needed because the context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Throwable) {
                Logger.error(TAG, "[:openLink]: Error loading url $url : Exception ${e.localizedMessage}", e)
            }
        }

        fun getMimeType(context: Context, uri: Uri): String {
            val mimType = context.contentResolver.getType(uri)
            // Falls back to a lookup by file extension when the content resolver reports no type.
            return mimType ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))!!
        }

        fun setLightStatusBar(window: Window?) {
            window?.let {

                // Light icons cannot be requested before API 23, so older versions get a grey bar
                // instead of white.
                val systemBarsColor =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) R.color.white else R.color.grey_light_bd
                window.statusBarColor = ContextCompat.getColor(window.context, systemBarsColor)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M = 23
                    // dark icons
                    window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            }
        }

        fun setRedStatusBar(window: Window) {
            window.statusBarColor = ContextCompat.getColor(window.context, R.color.teltador_red)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // M = 23
                // light icons
                window.decorView.systemUiVisibility = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            }
        }

        fun getIntFromSize(size: String): Int {
            // "12px" gives 12; anything that is not an integer after stripping "px", such as
            // "auto", gives 100.
            return size.replace("px", "").trim().toIntOrNull()
                ?: 100
        }

        fun getHeaderByName(headers: List<Header>?, name: String): Header? {
            // Matching is case-insensitive; a null list gives null, and with duplicates the first
            // match wins.
            val searchedHeaderName = name.lowercase(Locale.getDefault())
            return headers?.firstOrNull { header ->
                val headerName = header.name.lowercase(Locale.getDefault())
                headerName == searchedHeaderName
            }
        }

        fun roundFloat(x: Float, locale: Locale = Locale.US): Float {
            // 2.36 becomes "2.4"; the comma swap lets parsing succeed when the locale writes
            // "2,4".
            return String.format(locale, "%.1f", x).replace(",", ".").toFloat()
        }

        fun formatDate(timestamp: Long, context: Context, flags: Int = DateUtils.FORMAT_ABBREV_MONTH): String {
            val now = System.currentTimeMillis()
            // 1000*3600*48 is 48 hours in ms: older timestamps get an absolute date, newer ones a
            // relative span like "5 minutes ago".
            return if (now - timestamp > 1000 * 3600 * 48) {
                DateUtils.formatDateTime(context, timestamp, flags)
            } else {
                DateUtils.getRelativeTimeSpanString(timestamp, now, DateUtils.SECOND_IN_MILLIS)
            }.toString()
        }

        fun intToDp(number: Int, context: Context): Int {
            // Adds 0.5 before truncating to round to the nearest pixel: 10 at density 2.625 gives
            // 26.75, stored as 26.
            return intToDps[number] ?: ((number * context.resources.displayMetrics.density + 0.5f).toInt()).also {
                intToDps[number] = it
            }
        }

        fun dpToPx(dp: Int, context: Context): Float {
            return dpToPixels[dp] ?: (dp * context.resources.displayMetrics.density).also {
                dpToPixels[dp] = it
            }
        }

        suspend fun findFirstInDOM(dom: Document, cssQuery: String): Element? = withContext(Dispatchers.Default) {
            // Tries each comma-separated selector in order and returns the first match of the
            // earliest selector that finds one, not the earliest element in document order.
            for (entry in cssQuery.split(",")) {
                val firstEntry = dom.selectFirst(entry) ?: continue
                return@withContext firstEntry
            }

            return@withContext null
        }

        fun printImageIn(person: Person, context: Context, imageView: ImageView): Job {
            // The returned Job covers only building the avatar; the image load runs in a separate
            // coroutine started by loadImage.
            return GlobalScope.launch(Dispatchers.Default) {
                val meliusAvatar = com.teltador.app.helpers.Avatar(
                    person.email,
                    person.displayName
                ).build()
                // The generated avatar stays visible as the placeholder until the URL image loads.
                loadImage(context, person.imageUrl, BitmapDrawable(context.resources, meliusAvatar), imageView)
            }
        }

        /**
         * Adapts a User to a Person; the Job of the image load is dropped.
         */
        fun printImageIn(
            user: User,
            context: Context,
            imageView: ImageView,
            useOnlyTeltadorPictureUrl: Boolean = false
        ) {
            printImageIn(
                Person(user.displayName, user.email).apply {
                    imageUrl = user.getPictureUrl(useOnlyTeltadorPictureUrl)
                },
                context,
                imageView
            )
        }

        /**
         * Same as the User overload, using the member's photo URL.
         */
        fun printImageIn(
            teamMember: TeamMember,
            context: Context,
            imageView: ImageView
        ) {
            printImageIn(
                Person(teamMember.displayName, teamMember.email).apply {
                    imageUrl = teamMember.photoUrl
                }, context, imageView
            )
        }

        fun toggleVisibility(view: View?) {
            view?.apply {
                // Flips the GONE bit: VISIBLE (0) becomes GONE (8), and GONE becomes VISIBLE.
                visibility = visibility xor View.GONE
            }
        }

        fun encodeStringToBase64urlSafe(str: String): String {
            // The string is encoded as UTF-8; URL_SAFE uses '-' and '_' instead of '+' and '/',
            // and NO_WRAP omits line breaks.
            return Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP or Base64.URL_SAFE)
        }

        fun encodeStringToBase64(str: String): String {
            return Base64.encodeToString(str.toByteArray(), Base64.NO_WRAP)
        }

        fun decodeBase64urlToString(str: String): String {
            // Reverses encodeStringToBase64urlSafe and reads the bytes as UTF-8.
            return String(Base64.decode(str, Base64.NO_WRAP or Base64.URL_SAFE), charset("UTF-8"))
        }

        fun toHtml(spanned: Spanned): String {
            // Each line of the text gets its own paragraph element.
            return HtmlCompat.toHtml(spanned, HtmlCompat.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
        }

        fun fromHtml(text: String, flags: Int = HtmlCompat.FROM_HTML_MODE_COMPACT): Spanned {
            return HtmlCompat.fromHtml(text, flags)
        }

        fun fromHtmlToString(text: String, flags: Int = HtmlCompat.FROM_HTML_MODE_COMPACT): String {
            return fromHtml(text, flags).toString()
        }

        fun inlineText(str: String): String {
            // Removes whitespace around tags and collapses the remaining newlines: "<p>\n
            // Hi\n</p>" becomes "<p>Hi</p>", and ' = "' becomes '="'.
            return Regex("\\s*\n+\\s*<\\s*|<\\s+").replace(str, "<")
                .replace(Regex("\\s*>\\s*\n+\\s*|\\s+>"), ">")
                .replace(Regex("\\s*\n+\\s*"), " ")
                .replace(Regex("\\s*=\\s*\""), "=\"").trim()
        }

        /**
         * Convert URI to Base64
         */
        @WorkerThread
        suspend fun convertUriToBase64(uri: Uri, context: Context): String? = withContext(Dispatchers.IO) {
            val contentResolver = context.contentResolver

            try {
                // Keeps read access across restarts when the provider allows it; URIs without a
                // persistable grant throw, and that is ignored.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: SecurityException) {
                // Ignored
            }

            // Virtual documents have no direct byte stream, so they are opened as the first MIME
            // type the provider can convert to; with no type the result is null.
            val encoded = (if (isVirtualFile(uri, context)) {
                val mimeTypes = contentResolver.getStreamTypes(uri, "*/*")
                val mimeType = mimeTypes?.firstOrNull()

                mimeType?.let { mime ->
                    val descriptor = contentResolver.openTypedAssetFileDescriptor(uri, mime, null)
                    descriptor?.createInputStream()
                }
            } else {
                contentResolver.openInputStream(uri)
            })?.use { input ->
                ByteArrayOutputStream().use { output ->
                    Base64OutputStream(output, Base64.DEFAULT).use { base64 ->
                        input.copyTo(base64)

                        // Closing here flushes the final Base64 block and padding into output
                        // before it is read; without it the tail of the data would be missing.
                        base64.close()

                        // Base64.DEFAULT inserts line breaks, so the result is wrapped text.
                        output.toString()
                    }
                }
            }

            return@withContext encoded
        }

        fun isVirtualFile(uri: Uri, context: Context): Boolean {
            // Virtual documents exist only from API 24, and only document URIs carry the flags
            // column.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !DocumentsContract.isDocumentUri(context, uri)) {
                return false
            }

            val cursor = context.contentResolver.query(
                uri,
                arrayOf(DocumentsContract.Document.COLUMN_FLAGS),
                null,
                null,
                null
            )
            val flags = cursor?.use {
                // An empty or null cursor counts as no flags, so the file is treated as not
                // virtual.
                if (it.moveToFirst()) it.getInt(0) else 0
            } ?: 0

            return flags and DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT != 0
        }

        fun closeKeyboard(context: Context, windowToken: IBinder?) {
            // The Class overload of getSystemService needs API 23, so on older versions no
            // keyboard is hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(windowToken, 0)
            }
        }

        fun openKeyboard(context: Context, view: View) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Same API 23 limit as closeKeyboard: older versions show no keyboard.
                context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, 0)
            }
        }

        fun ucFirst(str: String): String {
            // "hello" gives "Hello"; an empty string is returned as is.
            return (if (str.isNotEmpty()) str.first().uppercaseChar() + str.substring(1) else str)
        }

        /**
         * Runs on the main thread because Glide attaches requests to views there; any error is
         * logged as a warning, not thrown.
         */
        fun loadImage(context: Context, url: String?, placeholder: Drawable?, dest: ImageView?, listener: RequestListener<Drawable>? = null) = GlobalScope.launch(Dispatchers.Main) {
            try {
                val activity = context as? Activity

                // Glide refuses to start a request for a destroyed activity, so the load is
                // skipped.
                if (activity != null && activity.isDestroyed) {
                    return@launch
                }

                val imageRequest = Glide.with(context)
                    .load(url ?: "")
                // Request timeout in milliseconds, i.e. 60 seconds.
                imageRequest.timeout(60000)

                placeholder?.let {
                    imageRequest.placeholder(placeholder)
                }

                listener?.let {
                    imageRequest.addListener(listener)
                }

                dest?.let {
                    imageRequest.into(dest)
                }
            } catch (e: Throwable) {
                Logger.warn(TAG, "[:loadImage] Exception: ${e.localizedMessage}")
            }
        }

        fun rotationAnimation(imageView: ImageView?, up: Boolean) {
            val rotateAnimation = if (up) {
                R.anim.animation_rotation_180_in
            } else {
                R.anim.animation_rotation_180_out
            }
            GlobalScope.launch(Dispatchers.Main) {

                // Resets the view's static rotation so the animation does not stack on an earlier
                // angle.
                imageView?.rotation = 0F
                imageView?.startAnimation(
                    AnimationUtils.loadAnimation(imageView.context, rotateAnimation)
                )
            }
        }

        /**
         * Compare the RGB brightness of a color to a constant brightness value of 135
         * Lower brightness value should have their foreground rendered in white.
         */
        fun computeContrastedForegroundColor(backgroundColor: Int): Int {
            // Reads the RGB channels and ignores alpha; the weighted sum divided by 1000 gives
            // brightness from 0 to 255.
            val r = backgroundColor shr 16 and 0xFF
            val g = backgroundColor shr 8 and 0xFF
            val b = backgroundColor shr 0 and 0xFF
            // Mid grey 0x808080 gives 128, which is at most 135, so WHITE; pure red gives 76, also
            // WHITE; pure yellow gives 225, so BLACK.
            return if ((r * 299 + g * 587 + b * 114) / 1000 > 135) Color.BLACK else Color.WHITE
        }

        /**
         * Runs the callback only when both values are non-null; its result is discarded.
         */
        inline fun <A, B, R> ifNotNull(a: A?, b: B?, callback: (A, B) -> R) {
            if (a != null && b != null) {
                callback.invoke(a, b)
            }
        }

        inline fun <A, B, C, R> ifNotNull(a: A?, b: B?, c: C?, callback: (A, B, C) -> R) {
            if (a != null && b != null && c != null) {
                callback.invoke(a, b, c)
            }
        }

        inline fun <A, B, C, D, R> ifNotNull(a: A?, b: B?, c: C?, d: D?, callback: (A, B, C, D) -> R) {
            if (a != null && b != null && c != null && d != null) {
                callback.invoke(a, b, c, d)
            }
        }

        inline fun hashCode(vararg attrs: Any?): Int {
            // Prefixing each hash with its index makes order matter: ("a", null) joins to "097,
            // 10", and null counts as hash 0.
            return attrs.foldIndexed(arrayListOf<String>()) { i, acc, elt ->
                acc.add("$i${elt?.hashCode() ?: 0}")

                acc
            }.joinToString().hashCode()
        }
    }
}
