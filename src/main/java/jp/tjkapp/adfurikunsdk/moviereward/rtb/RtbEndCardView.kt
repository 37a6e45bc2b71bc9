/*
 * Shows an ad end card in a RelativeLayout. setup builds a WebView for HTML or iframe resources,
 * or an ImageView for a downloaded static image. When a click URL exists, it lays a transparent
 * click overlay over that view, then adds a hidden error TextView above both. Overlay and
 * error-view clicks go through openClickUrl, which acts only while isClickEnabled is true. A
 * main-frame load error, a missing drawable, an unknown resource type or an exception during setup
 * shows the error view and fires onErrorCallback. changeSize rescales the shown views to the
 * player once real sizes are known.
 */
package jp.tjkapp.adfurikunsdk.moviereward.rtb

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.DrawableWrapper
import android.util.AttributeSet
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import jp.tjkapp.adfurikunsdk.moviereward.R
import jp.tjkapp.adfurikunsdk.moviereward.Util

@SuppressLint("ViewConstructor")
class RtbEndCardView(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {

    private var onClickCallback: (() -> Unit)? = null
    private var onErrorCallback: (() -> Unit)? = null
    private var endCard: RtbEndCard? = null
    /**
     * This is read at click time, not in setup, so it can be switched on after the card is built;
     * while false, overlay and error-view clicks are ignored and links inside the page load in the
     * WebView itself.
     */
    var isClickEnabled: Boolean = false

    private var webView: WebView? = null
    private var imageView: ImageView? = null
    private var clickOverlay: View? = null
    private var errorView: TextView? = null

    /**
     * Set by setup: these hold LayoutParams.MATCH_PARENT (-1) when the end card gives no positive
     * size, or the image's intrinsic size for a static resource.
     */
    var endCardWidth: Int = 0
    var endCardHeight: Int = 0

    fun changeSize(playerWidth: Int, playerHeight: Int) {
        // Does nothing until both sizes are positive; after setup falls back to MATCH_PARENT the
        // width is -1, so the views keep filling the parent.
        if (playerWidth <= 0 || playerHeight <= 0 || endCardWidth <= 0 || endCardHeight <= 0) {
            return
        }

        val newSize = Util.convertMoviePlayerSizeByScreen(
            playerWidth, playerHeight,
            endCardWidth, endCardHeight
        )
        // One LayoutParams centred in the parent is given to the image, web view and overlay so
        // they share the same box, while the error view stays MATCH_PARENT.
        val lp = RelativeLayout.LayoutParams(newSize.x, newSize.y)
        lp.addRule(CENTER_IN_PARENT)

        imageView?.let {
            it.layoutParams = lp
        }
        webView?.let {
            it.layoutParams = lp
        }
        clickOverlay?.let {
            it.layoutParams = lp
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun setup(
        endCard: RtbEndCard?,
        onClickCallback: (() -> Unit)? = null,
        onErrorCallback: (() -> Unit)? = null,
    ) {
        this.endCard = endCard
        endCardWidth = endCard?.width ?: 0
        endCardHeight = endCard?.height ?: 0

        // Zero or missing sizes become MATCH_PARENT, which is still <= 0, so the static-image
        // branch below can tell that no size was given.
        if (endCardWidth <= 0 || endCardHeight <= 0) {
            endCardWidth = LayoutParams.MATCH_PARENT
            endCardHeight = LayoutParams.MATCH_PARENT
        }

        this.onClickCallback = onClickCallback
        this.onErrorCallback = onErrorCallback

        var errorFlag = false
        try {
            // リソースを表示
            when (endCard?.resourceType) {
                "IFrameResource",
                "HTMLResource" -> {
                    // The WebView is added before the overlay, so the overlay added later is drawn
                    // on top and takes the touches.
                    webView = WebView(context)
                    with (webView) {
                        this?.webViewClient = EndCardWebViewClient()
                        this?.settings?.loadWithOverviewMode = true
                        this?.settings?.useWideViewPort = true
                        this?.settings?.javaScriptEnabled = true
                        this?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE

                        this?.isVerticalScrollBarEnabled = false
                        this?.isHorizontalScrollBarEnabled = false
                    }
                    addView(webView)

                    // HTMLResource is loaded as inline markup, Base64-encoded so that characters
                    // such as '#' and '%' reach the page; IFrameResource is treated as a URL to load.
                    endCard?.resource?.let {
                        if ("HTMLResource" == endCard?.resourceType) {
                            webView?.loadData(Base64.encodeToString(it.toByteArray(), Base64.NO_PADDING), "text/html; charset=utf-8", "base64")
                        } else {
                            webView?.loadUrl(it)
                        }
                    }
                    // レイアウト設定
                    webView?.layoutParams = LayoutParams(
                        endCardWidth,
                        endCardHeight,
                    )
                    // 直接クリックできないようにする
                    webView?.isClickable = false
                }
                "StaticResource" -> {
                    // With no downloaded path, no view is added and errorFlag stays false.
                    endCard?.dlImagePath?.let { path ->
                        val staticResource = DrawableWrapper.createFromPath(path.toString())
                        if (staticResource == null) {
                            errorFlag = true
                        } else {
                            // サイズ未指定ならリソースの元サイズを設定
                            if (endCardWidth <= 0 || endCardHeight <= 0) {
                                endCardWidth = staticResource.intrinsicWidth
                                endCardHeight = staticResource.intrinsicHeight
                            }

                            imageView = ImageView(context)
                                .apply {
                                    scaleType = ImageView.ScaleType.FIT_XY
                                }
                            addView(imageView)
                            imageView?.setImageDrawable(staticResource)
                            imageView?.layoutParams = LayoutParams(
                                endCardWidth,
                                endCardHeight,
                            )
                        }
                    }
                }
                else -> {
                    // A null or any other resourceType shows the error view.
                    errorFlag = true
                }
            }
        } catch (e: Exception) {
            // A failure while building the web or image view becomes the error view rather than
            // reaching the caller.
            errorFlag = true
        }

        // クリックでURLを開く
        endCard?.click.takeIf { !it.isNullOrBlank() }?.let { clickUrl ->
            clickOverlay = View(context)
                .apply {
                    // The overlay takes the same size as the resource view; with MATCH_PARENT it
                    // covers the whole layout.
                    layoutParams = LayoutParams(
                        endCardWidth,
                        endCardHeight,
                    )
                    setOnClickListener { openClickUrl(clickUrl, onClickCallback) }
                }
            addView(clickOverlay)
        }

        // Called on success too, so the error view exists hidden and EndCardWebViewClient can show
        // it later without rebuilding it.
        setErrorView(if (errorFlag) View.VISIBLE else View.GONE)
    }

    /**
     * The callback runs after openExternalBrowser whatever that returns, unlike the in-page link
     * path, which checks the result.
     */
    private fun openClickUrl(url: String, callback: (() -> Unit)?) {
        if (!isClickEnabled) {
            return
        }
        Util.openExternalBrowser(url)
        callback?.invoke()
    }
    private fun setErrorView(visible: Int) {
        // The error view is built once; later calls only change visibility.
        if (errorView == null) {
            // エラーメッセージを表示
            val isJp = Util.getCountryCodeFromRegion() == "ja"
            errorView = TextView(context).also {
                it.setText(
                    if (isJp) {
                        R.string.adfurikun_rtb_endcard_error_message_ja
                    } else {
                        R.string.adfurikun_rtb_endcard_error_message_en
                    }
                )
                // 背景
                it.setBackgroundColor(Color.parseColor("#555555"))
                // 文字の色
                it.setTextColor(Color.WHITE)
                // 中央寄せ
                it.gravity = Gravity.CENTER
                // setTextSize with a float is in sp, so the Japanese message uses 28sp and the
                // others 32sp.
                it.textSize = if (isJp) {
                    28f
                } else {
                    32f
                }
                it.visibility = visible
            }
            // Added last, so it sits above the resource and overlay views.
            addView(errorView)
            // レイアウト設定
            errorView?.layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            )
            // クリックでURLを開く
            endCard?.click.takeIf { !it.isNullOrBlank() }?.let { clickUrl ->
                errorView?.setOnClickListener { openClickUrl(clickUrl, onClickCallback) }
            }
        }

        // Only VISIBLE acts here: resource views are hidden and onErrorCallback fires on every
        // such call, while GONE leaves an already visible error view as it is.
        if (visible == View.VISIBLE) {
            errorView?.visibility = View.VISIBLE
            imageView?.visibility = View.GONE
            webView?.visibility = View.GONE
            clickOverlay?.visibility = View.GONE
            onErrorCallback?.invoke()
        }
    }

    /**
     * Inner so it can read isClickEnabled, endCard and the callbacks of the enclosing view.
     */
    inner class EndCardWebViewClient(

    ) : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Only a failed page shows the error view; a failed image or script inside it does not.
            if (request?.isForMainFrame == true) {
                setErrorView(View.VISIBLE)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Links inside the page go to an external browser only when no click URL is set, since
            // otherwise the overlay handles clicks; true stops the WebView loading the link, and
            // false lets it load in place, for example when the scheme is refused or no browser
            // opened.
            if (isClickEnabled && endCard?.click.isNullOrBlank()) {
                // 外部ブラウザに飛ばす
                if (Util.isValidExternalBrowserScheme(request?.url.toString())) {
                    if (Util.openExternalBrowser(request?.url)) {
                        onClickCallback?.invoke()
                        return true
                    }
                }
            }
            return false
        }
    }
}
