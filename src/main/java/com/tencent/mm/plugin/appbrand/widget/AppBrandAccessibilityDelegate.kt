/*
 * Makes a view's accessibility node report a chosen role, description, focusability and
 * clickability, and can grow the node's on-screen bounds. attach turns per-side dp values or a
 * default dimension into pixels, builds the delegate and installs it on the view. When a service
 * asks for the node, the provider builds it through the view, which calls back into this
 * delegate's onInitializeAccessibilityNodeInfo override to apply the overrides. The provider then
 * widens the bounds by the stored per-side amounts. It forwards the host's actions to the view.
 */
package com.tencent.mm.plugin.appbrand.widget

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import com.tencent.mm.ui.WeUIResHelper

/**
 * The constructor is private, so instances only come from attach, which has already turned the
 * expansion into pixels.
 */
class AppBrandAccessibilityDelegate private constructor(
    private val view: View,
    private val role: Class<Any>? = null,
    private val contentDesc: String? = null,
    private val focusable: Boolean? = null,
    private val clickable: Boolean? = null,
    private val expandBounds: Rect? = null,
) : View.AccessibilityDelegate() {

    /**
     * Created on the first request and then reused for every later request from accessibility
     * services.
     */
    private val accessibilityNodeProvider: AccessibilityNodeProvider? by lazy(LazyThreadSafetyMode.NONE) {
        AppBrandAccessibilityNodeProviderImpl(this)
    }

    /**
     * One rect is reused for every bounds computation in the provider, so no new Rect is made per
     * node.
     */
    private val tempRect = Rect()

    override fun getAccessibilityNodeProvider(host: View?): AccessibilityNodeProvider? {
        return accessibilityNodeProvider ?: super.getAccessibilityNodeProvider(host)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View?, info: AccessibilityNodeInfo?) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // The node's class name becomes the role class's name, so services treat the view as that
        // type.
        role?.let {
            info?.className = it.name
        }
        contentDesc?.let {
            info?.contentDescription = it
        }
        // A null value leaves whatever the superclass reported.
        focusable?.let {
            info?.isFocusable = it
        }
        clickable?.let {
            info?.isClickable = it
        }
    }

    /**
     * Serves the host view's node: built from the view itself, so the delegate's semantics apply,
     * with its screen bounds grown by [expandBounds] per side.
     */
    private class AppBrandAccessibilityNodeProviderImpl(
        private val delegate: AppBrandAccessibilityDelegate,
    ) : AccessibilityNodeProvider() {

        override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
            // Only the host node, with id View.NO_ID, is served, and every virtual child id yields
            // null.
            if (virtualViewId != View.NO_ID) return null
            val info = AccessibilityNodeInfo.obtain(delegate.view)
            delegate.view.onInitializeAccessibilityNodeInfo(info)
            delegate.expandBounds?.let {
                val rect = delegate.tempRect
                info.getBoundsInScreen(rect)
                // Each field of expandBounds is an outward amount for one side, not a coordinate.
                // For example, bounds (100,200,300,260) with Rect(10,5,10,5) become
                // (90,195,310,265).
                rect.set(rect.left - it.left, rect.top - it.top, rect.right + it.right, rect.bottom + it.bottom)
                info.setBoundsInScreen(rect)
            }
            return info
        }

        override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
            // The && short-circuits, so any other id returns false without the view being asked.
            return virtualViewId == View.NO_ID && delegate.view.performAccessibilityAction(action, arguments)
        }
    }

    companion object {

        private const val TAG = "MicroMsg.AppBrandAccessibilityDelegate"

        fun attach(
            view: View,
            role: Class<Any>? = null,
            contentDesc: String? = null,
            focusable: Boolean? = null,
            clickable: Boolean? = null,
            expandLeftDp: Int? = null,
            expandRightDp: Int? = null,
            expandTopDp: Int? = null,
            expandBottomDp: Int? = null,
            defaultExpandDimenId: Int? = null,
        ) {
            // An explicit dp value for a side wins over the default. With a default of 8px and
            // only expandLeftDp = 4, the left side is fromDPToPix(4) and the other three sides are
            // 8.
            val defaultExpandPx = if (defaultExpandDimenId == null) {
                0
            } else {
                WeUIResHelper.getDPSize(view.context, defaultExpandDimenId)
            }
            val expandLeftPx = if (expandLeftDp == null) defaultExpandPx else WeUIResHelper.fromDPToPix(view.context, expandLeftDp)
            val expandRightPx = if (expandRightDp == null) defaultExpandPx else WeUIResHelper.fromDPToPix(view.context, expandRightDp)
            val expandTopPx = if (expandTopDp == null) defaultExpandPx else WeUIResHelper.fromDPToPix(view.context, expandTopDp)
            val expandBottomPx = if (expandBottomDp == null) defaultExpandPx else WeUIResHelper.fromDPToPix(view.context, expandBottomDp)
            // No expansion on any side means no extra bounds
            val canExpand = expandLeftPx != 0 || expandRightPx != 0 || expandTopPx != 0 || expandBottomPx != 0
            val expandBounds = if (canExpand) Rect(expandLeftPx, expandTopPx, expandRightPx, expandBottomPx) else null
            val delegate = AppBrandAccessibilityDelegate(
                view = view,
                role = role,
                contentDesc = contentDesc,
                focusable = focusable,
                clickable = clickable,
                expandBounds = expandBounds,
            )
            // This replaces any delegate the view already had.
            view.accessibilityDelegate = delegate
        }
    }
}
