/*
 * A WebView that shows an HTML message and can optionally let the user edit it.
 * updateContentOfWebView works off the main thread: it parses the message with Jsoup, strips
 * scripts, event-handler attributes and javascript: values, wraps the body and any style elements
 * in a page around a #teltador_message div, then loads it on the main thread. When contentEditable
 * is true, the page also gets JS that reports edits and the caret's vertical offset back through
 * the TeltadorApp interface to the two listeners. getContentOfWebView waits for the page-loading
 * job, which ends when the page finishes or after five seconds, and then reads the div's
 * innerHTML.
 */
package com.teltador.app.ui.components

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.AttributeSet
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.teltador.app.R
import com.teltador.app.helpers.Helper
import java.nio.charset.Charset
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

class MessageWebView : WebView {
    
    /**
     * Read only when the page is built, so set it (or let the XML attribute set it) before
     * updateContentOfWebView. Changing it and reloading the same message does nothing, because the
     * hash check skips the reload.
     */
    var contentEditable: Boolean = false
    private var mOnContentChangeListener: (() -> Unit)? = null
    private var mOnCaretPositionChange: ((Float) -> Unit)? = null
    
    /**
     * Hash of the last message passed to updateContentOfWebView. It is written and read on
     * Dispatchers.Default threads.
     */
    private var mPreviousMessageHash: Int? = null
    /**
     * Pending-load marker. It completes when onPageFinished cancels it or when its five-second
     * delay runs out, whichever comes first. getContentOfWebView joins it.
     */
    private var mOnPageLoading: Job? = null
    
    /**
     * Every constructor passes the context through getFixedContext before the superclass sees it,
     * then runs init.
     */
    constructor(context: Context) : super(getFixedContext(context)) {
        init(null)
    }
    
    constructor(context: Context, attrs: AttributeSet) : super(getFixedContext(context), attrs) {
        init(attrs)
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(getFixedContext(context), attrs, defStyleAttr) {
        init(attrs)
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        getFixedContext(context),
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        init(attrs)
    }
    
    /**
     * Sets the content change listener.
     */
    fun onContentChangeListener(callback: () -> Unit) {
        mOnContentChangeListener = callback
    }
    
    /**
     * Sets the caret position change listener.
     */
    fun onCaretPositionChange(callback: (Float) -> Unit) {
        mOnCaretPositionChange = callback
    }
    
    /**
     * Styled attributes are read first, so contentEditable is already set before any content can
     * be built.
     */
    private fun init(attrs: AttributeSet?) {
        if (attrs != null) {
            initAttrs(attrs)
        }
        
        // Set the initial scale
        setInitialScale(1)
        
        // Activates JS
        with(settings) {
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
        }
        
        // Scrollbars are hidden, but scrolling itself still works.
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        
        // Add the js interface
        addJavascriptInterface(this, "TeltadorApp")
        
        // onPageFinished cancels the load job, which releases any getContentOfWebView caller
        // waiting in join. Both shouldOverrideUrlLoading overloads, old and new API, route to
        // tryToOpenUrl.
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // Cancel the loading process (5 seconds for any doubtful/crashing page)
                mOnPageLoading?.cancel()
                
                super.onPageFinished(view, url)
            }
            
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return tryToOpenUrl(request.url?.toString())
            }
            
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return tryToOpenUrl(url)
            }
        }
    }
    
    private fun tryToOpenUrl(url: String?): Boolean {
        if (url == null) {
            return false
        }
        
        return if (url.startsWith("http://") || url.startsWith("https://")) {
            Helper.openLink(context, url)
            
            true
        } else {
            false
        }
    }
    
    private fun initAttrs(attrs: AttributeSet) {
        // The attribute array has a single entry, so index 0 is contentEditable. A missing
        // attribute or a null TypedArray both yield false.
        val typedArray = context?.obtainStyledAttributes(attrs, listOf(R.attr.contentEditable).toIntArray())
        contentEditable = typedArray?.getBoolean(0, false) ?: false
        typedArray?.recycle()
    }
    
    /**
     * Update the content of the webview.
     */
    fun updateContentOfWebView(message: String): Job {
        // The returned Job lets callers wait until the page has been handed to
        // loadDataWithBaseURL.
        return GlobalScope.launch(Dispatchers.Default) {
            val messageHashCode = message.hashCode()
            
            // Calling twice with an identical string loads it only once, so any edits the user
            // made to the page since the first load are kept.
            if (mPreviousMessageHash != null && mPreviousMessageHash == messageHashCode) {
                return@launch
            }
            
            mPreviousMessageHash = messageHashCode
            
            var content = ""
            // Sanitising happens on the parsed tree before it is serialised, so the stripped
            // scripts and attributes never reach the built page.
            val document = Jsoup.parse(message)
            removeScripts(document)
            // outerHtml includes the body tag itself, so the message body ends up nested inside
            // the teltador_message div.
            val contentBody = document.body().outerHtml()
            if (contentBody != null) {
                // Style elements are collected from the whole document, head and body, and
                // concatenated. Those inside the body also stay in contentBody.
                val outerHtml = document.select("style").joinToString("")
                content = buildMessage(contentBody, outerHtml.toString())
            }
            
            withContext(Dispatchers.Main) {
                // The base URL and history URL are empty.
                loadDataWithBaseURL("", content, "text/html", "UTF-8", "")
                
                // Launch a job that completes after 5 seconds (for any crashing page)
                mOnPageLoading?.cancel()
                // Starts the five-second window that getContentOfWebView may wait on; any earlier
                // window is cancelled just before this.
                mOnPageLoading = GlobalScope.launch(Dispatchers.Default) {
                    delay(5000)
                }
            }
        }
    }
    
    /**
     * Get the content of the web view.
     */
    suspend fun getContentOfWebView(): String = suspendCancellableCoroutine {
        // The JS encodes the text as UTF-8 and then base64 so that btoa accepts non-Latin
        // characters. For example, "é" becomes %C3%A9, then two byte characters, then "w6k=", and
        // decoding here gives back bytes C3 A9, which read as "é". A missing div returns null,
        // which evaluateJavascript reports as "null", and that resumes with "".
        GlobalScope.launch(Dispatchers.Default) {
            // Wait for the page to be fully loaded (only if the content was loaded via `updateContentOfWebView`).
            mOnPageLoading?.join()
            
            withContext(Dispatchers.Main) {
                evaluateJavascript(
                    """(function() { var message = document.getElementById("teltador_message"); return message ? window.btoa(unescape(encodeURIComponent(message.innerHTML))) : null; })();"""
                ) { result ->
                    if (result == "null") {
                        it.resume("")
                    } else {
                        // The result comes JSON-encoded, so the base64 string is within quotes.
                        it.resume(String(Base64.decode(result.trim('"'), Base64.NO_WRAP), Charset.forName("UTF-8")))
                    }
                }
            }
        }
    }
    
    /**
     * Insert the given data at the cursor position.
     *
     * @param data The data to insert.
     */
    suspend fun insertAtCursor(data: String) {
        // Escaping backslashes first stops later replacements from being doubled: a"b\ becomes
        // a\"b\\. The page only defines insertAtCursor when contentEditable is true, and it
        // assigns data as innerHTML, so markup in data is rendered.
        withContext(Dispatchers.Main) {
            // Escape the data so it stays a single JS string literal.
            val escapedData = data.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
            loadUrl("javascript:insertAtCursor(\"$escapedData\");")
        }
    }
    
    /**
     * Only newlines are removed before the check, so a message whose text is just spaces counts as
     * not empty.
     */
    suspend fun contentIsEmpty(): Boolean {
        return withContext(Dispatchers.Default) {
            val content = getContentOfWebView()
            Helper.fromHtml(content).toString().replace("\n", "").isEmpty()
        }
    }
    
    /**
     * Removes script elements and meta elements with http-equiv. It also removes any attribute
     * whose name starts with "on", any srcdoc attribute, and any attribute whose value starts with
     * javascript: once whitespace and control characters are dropped. For example, "java script:x"
     * with a tab inside becomes "javascript:x" and is removed.
     */
    private fun removeScripts(document: Document) {
        document.select("script, meta[http-equiv]").remove()
        document.getAllElements().forEach { element ->
            element.attributes().asList()
                .filter { attribute ->
                    val value = attribute.value.filterNot { c -> c.isWhitespace() || c.isISOControl() }
                    attribute.key.startsWith("on", ignoreCase = true) ||
                        attribute.key.equals("srcdoc", ignoreCase = true) ||
                        value.startsWith("javascript:", ignoreCase = true)
                }
                .forEach { attribute -> element.removeAttr(attribute.key) }
        }
    }
    
    /**
     * The script is placed after body, so #teltador_message already exists when it runs
     * querySelector. The message's own styles follow the built-in block, but the !important rules
     * still take precedence over them.
     */
    private fun buildMessage(message: String, styles: String): String {
        val jsScript = getJsScriptContentEditable()
        
        return """
            <!DOCTYPE html>
            <html>
                <head>
                    <meta charset="utf-8">
                    <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
                    <style>
                        #teltador_message {
                            outline: none !important;
                        }
                        html {
                            padding-left: 8px !important;
                            padding-right: 8px !important;
                        }
                        body {
                            overflow-wrap: break-word !important;
                        }
                        ${getCssContentEditable(contentEditable)}
                    </style>
                    $styles
                </head>
                <body>
                    <div id="teltador_message" contenteditable="$contentEditable">
                        $message
                    </div>
                </body>
                <script>
                    ${jsScript}
                </script>
            </html>
        """.trimIndent()
    }
    
    /**
     * On each input event the script calls contentChange and then caretPositionChange.
     * getCaretPosition measures the caret by inserting a temporary "|" span at the selection,
     * taking its rect.y plus rect.height, removing it, and restoring the range. It returns -1 when
     * there is no selection.
     */
    private fun getJsScriptContentEditable(): String {
        return if (contentEditable) {
            """
                document.querySelector("#teltador_message").oninput = () => {
                     if (TeltadorApp) {
                         if (TeltadorApp.contentChange) {
                             TeltadorApp.contentChange();
                         }
                         
                         if (TeltadorApp.caretPositionChange) {
                             TeltadorApp.caretPositionChange(getCaretPosition());
                         }
                     }
                }; 
                
                function getCaretPosition() {
                     // Remove old carets.
                     document.querySelectorAll("#teltador_caret").forEach(el => el.remove());
                
                     if (window.getSelection) {
                         var selection = window.getSelection();
                         if (!selection || selection.rangeCount === 0) {
                             return -1;
                         }
                         var range = selection.getRangeAt(0);
                         if (!range) {
                             return -1;
                         }
                         // Create the 'span' to get the caret offset.
                         var span = document.createElement("span");
                         span.id = "teltador_caret";
                         span.innerHTML = "|";
                         
                         // Insert the span.
                         range.insertNode(span);
                         var caretSpan = document.getElementById("teltador_caret");
                         var parent = caretSpan.parentElement;
                         if (parent && caretSpan && caretSpan.getBoundingClientRect) {
                             var rect = caretSpan.getBoundingClientRect();
                             
                             // Compute the maxY offset.
                             var offset = rect.height + rect.y;
                             
                             // Remove the added span.
                             parent.removeChild(caretSpan);
                             
                             // Set the default selection range.
                             selection.removeAllRanges();
                             selection.addRange(range);
                             
                             return offset;
                         }
                     }
                
                     return -1;
                 };
                 
                 function insertAtCursor(data) {
                     if (window.getSelection) {
                         var selection = window.getSelection();
                         var container = document.createElement("span");
                         container.innerHTML = data;
                         
                         if (!selection || selection.rangeCount === 0) {
                             // Insert at the top of the body.
                             var message = document.getElementById("teltador_message");
                             if (message) {
                                 message.prepend(container);
                             }
                         } else {
                             // Insert at the cursor position.
                             var range = selection.getRangeAt(0);
                             if (!range) {
                                 return;
                             }
                             
                             range.deleteContents();
                             range.insertNode(container);
                             
                             // Collapse to the end.
                             range.collapse(false);
                             
                             // Re set the selection range.
                             selection.removeAllRanges();
                             selection.addRange(range);
                         }
                     }
                 };
            """.trimIndent()
        } else {
            ""
        }
    }
    
    @JavascriptInterface
    fun contentChange() {
        mOnContentChangeListener?.invoke()
    }
    
    @JavascriptInterface
    fun caretPositionChange(caretOffsetStr: String?) {
        // For example, "412.5" is forwarded as 412.5, and -1 from getCaretPosition is forwarded as
        // -1.0. Unparseable text or NaN is dropped.
        val caretOffset = caretOffsetStr?.toFloatOrNull()
        if (caretOffset != null && !caretOffset.isNaN()) {
            mOnCaretPositionChange?.invoke(caretOffset)
        }
    }
    
    /**
     * In edit mode, links with these two classes cannot be clicked, and the message area keeps a
     * minimum height of 250px.
     */
    private fun getCssContentEditable(contentEditable: Boolean): String {
        return if (contentEditable) {
            """
                .meetingType_slotLink, .meetingType_link {
                    pointer-events: none;
                    cursor: default;
                }
                
                #teltador_message {
                    min-height: 250px !important;
                }
            """.trimIndent()
        } else {
            ""
        }
    }
    
    companion object {
        /**
         * On API 21 and 22 only, the context is replaced by one built from a default
         * Configuration; every other API level uses the given context unchanged.
         */
        private fun getFixedContext(context: Context): Context {
            // On API 21 and 22, use a context created from a fresh configuration.
            return if (Build.VERSION.SDK_INT in 21..22) {
                context.createConfigurationContext(Configuration())
            } else {
                context
            }
        }
    }
}
