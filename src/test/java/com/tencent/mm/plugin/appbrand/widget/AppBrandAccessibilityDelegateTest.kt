/*
 * Checks AppBrandAccessibilityDelegate through the accessibility node a laid-out view reports.
 * Given semantics replace the class name, description and focus/click flags, while a bare attach
 * keeps the view's own, and reported bounds grow per side by dp or by a default dimension. The
 * xhdpi qualifier sets density 2, so 8 dp is the 16 pixels asserted below.
 */
package com.tencent.mm.plugin.appbrand.widget

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class AppBrandAccessibilityDelegateTest {

    private fun laidOutView(): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity)
        val root = FrameLayout(activity)
        // Places the view at (40, 30)–(140, 90) inside the 400x400 root.
        root.addView(view, FrameLayout.LayoutParams(100, 60).apply { leftMargin = 40; topMargin = 30 })
        activity.setContentView(root, ViewGroup.LayoutParams(400, 400))
        // Measured and laid out by hand so the view holds those bounds when its node is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 400, 400)
        return view
    }

    /**
     * Builds a fresh node on each call, so the result reflects whatever delegate is attached at
     * that moment.
     */
    private fun screenBounds(view: View): Rect = Rect().also { view.createAccessibilityNodeInfo().getBoundsInScreen(it) }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun nodeReportsGivenSemanticsAndKeepsTheViewsForNull() {
        val view = laidOutView()
        AppBrandAccessibilityDelegate.attach(view, Button::class.java as Class<Any>, "Send", focusable = true, clickable = true)
        val node = view.createAccessibilityNodeInfo()
        assertEquals("android.widget.Button", node.className)
        assertEquals("Send", node.contentDescription)
        assertTrue(node.isFocusable)
        assertTrue(node.isClickable)

        // A second view given nothing but attach must report what it did before attaching.
        val plain = laidOutView()
        val expected = plain.createAccessibilityNodeInfo()
        AppBrandAccessibilityDelegate.attach(plain)
        val kept = plain.createAccessibilityNodeInfo()
        assertEquals(expected.className, kept.className)
        assertEquals(expected.contentDescription, kept.contentDescription)
        assertEquals(expected.isFocusable, kept.isFocusable)
        assertEquals(expected.isClickable, kept.isClickable)
    }

    @Test
    fun boundsGrowByDpOrDefaultDimensionAndZeroKeepsASide() {
        val view = laidOutView()
        val own = screenBounds(view)
        val dimen = android.R.dimen.app_icon_size
        val defaultPx = view.resources.getDimensionPixelSize(dimen)
        // Left grows by 8 dp, top at 0 stays put, and right and bottom, given no dp, take the
        // dimension in pixels.
        AppBrandAccessibilityDelegate.attach(view, expandLeftDp = 8, expandTopDp = 0, defaultExpandDimenId = dimen)
        val grown = screenBounds(view)
        assertEquals(own.left - 16, grown.left)
        assertEquals(own.top, grown.top)
        assertEquals(own.right + defaultPx, grown.right)
        assertEquals(own.bottom + defaultPx, grown.bottom)
    }

    @Test
    fun noExpansionKeepsTheViewsBounds() {
        val view = laidOutView()
        val own = screenBounds(view)
        // With no default dimension, a 0 left and no other sides leave the bounds unchanged.
        AppBrandAccessibilityDelegate.attach(view, expandLeftDp = 0)
        assertEquals(own, screenBounds(view))
    }
}
