/*
 * Provides a custom title bar that inflates view_title_bar into itself and exposes setters for a
 * title, a back button and a "more" area with an optional icon and text. Every constructor calls
 * init, so the child views are bound before any setter runs, and each setter forwards to one of
 * those children. The visibility toggles use INVISIBLE, which keeps layout space, while
 * moreDrawable uses GONE to remove a missing icon or text. Click handlers come in as Kotlin
 * lambdas and are wrapped in View click listeners.
 */
package com.midaza.dottoolclient.view.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.midaza.dottoolclient.R

class TitleBarView : LinearLayout {

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * These have no initializers, so nothing overwrites the values init assigns from the
     * constructor bodies.
     */
    private lateinit var title: TextView
    private lateinit var goBack: ImageButton
    private lateinit var more: LinearLayout
    private lateinit var moreIcon: ImageView
    private lateinit var moreText: TextView

    private fun init(context: Context) {
        // Passing this as the root attaches the inflated children directly to this LinearLayout.
        View.inflate(context, R.layout.view_title_bar, this)

        goBack = findViewById(R.id.btnGoBack)
        title = findViewById(R.id.tvTitle)
        more = findViewById(R.id.linearMore)
        moreIcon = findViewById(R.id.imgVMoreIcon)
        moreText = findViewById(R.id.tcMoreText)

        // A TextView must be selected for marquee scrolling to run, in case the layout uses that
        // ellipsize mode.
        title.isSelected = true
    }

    fun setOnGoBackClick(listener: (View) -> Unit) {
        goBack.setOnClickListener { listener(it) }
    }

    fun goBackVisible(visible: Boolean) {
        goBack.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun goBackEnable(enable: Boolean) {
        goBack.isEnabled = enable
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun moreVisible(visible: Boolean) {
        more.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun moreEnable(enable: Boolean) {
        more.isEnabled = enable
    }

    /**
     * A null argument hides its view with GONE. For example, moreDrawable(icon, null) shows only
     * the icon, and the text takes no space.
     */
    fun moreDrawable(drawable: Drawable?, text: String?) {
        if (drawable == null) {
            moreIcon.visibility = View.GONE
        } else {
            moreIcon.setImageDrawable(drawable)
            moreIcon.visibility = View.VISIBLE
        }
        if (text == null) {
            moreText.visibility = View.GONE
        } else {
            moreText.text = text
            moreText.visibility = View.VISIBLE
        }
    }

    fun setOnMoreClick(listener: (View) -> Unit) {
        more.setOnClickListener { listener(it) }
    }
}
