/*
 * Tests CircleImageView and ScrollText on a plain activity. A Canvas subclass records each
 * drawOval rectangle and shader, and idleFor advances the main looper's clock by a set number of
 * milliseconds so ScrollText's timed steps can be counted.
 */
package com.plugin.sdk.widget

import android.app.Activity
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper.getMainLooper
import android.view.ViewGroup
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    val a: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun circleImageViewDrawsItsBitmapAsAnOval() {
        val ovals = mutableListOf<RectF>()
        val shaders = mutableListOf<Shader>()
        val c = object : Canvas() {
            // Each oval must be painted with a BitmapShader. The rectangles are copied so they
            // stay apart from later changes to the passed RectF.
            override fun drawOval(r: RectF, p: Paint) { assertTrue(p.shader is BitmapShader); ovals += RectF(r); shaders += p.shader }
        }
        val v = CircleImageView(a)
        v.layout(0, 0, 40, 20)
        v.draw(c) // no image
        v.setImageDrawable(ColorDrawable(Color.RED))
        v.draw(c) // no bitmap
        v.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        v.draw(c)
        v.layout(0, 0, 30, 30)
        v.draw(c)
        // No image and a ColorDrawable draw no oval. With a bitmap the oval fills the bounds: 40 x
        // 20, then 30 x 30.
        assertEquals(listOf(RectF(0f, 0f, 40f, 20f), RectF(0f, 0f, 30f, 30f)), ovals)
        // A new image at the same size is drawn from a shader of its own.
        v.setImageBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        v.draw(c)
        assertNotSame(shaders[1], shaders[2])
    }

    @Test
    fun scrollTextScrollsLongTextAndStartsAgain() {
        val t = ScrollText(a)
        t.text = "A title much longer than the narrow view that shows it"
        a.setContentView(t, ViewGroup.LayoutParams(20, 20))
        idle(100)
        t.draw(Canvas())
        idle(400)
        // After the first draw, 400 ms of looper time scrolls the text 3 pixels.
        assertEquals(3, t.scrollX)
        // The text overflows the 20 px view, so the loop follows scrollX until it stops growing.
        // It must get within 3 of the text width minus 10 before it jumps back to 0.
        val end = t.paint.measureText(t.text.toString()).toInt() - 10
        var x = 0
        while (t.scrollX > x) { x = t.scrollX; idle(16) }
        assertEquals(0, t.scrollX)
        assertTrue(x >= end - 3)
        idle(500)
        // Half a second after returning to 0, the scroll starts over at 3.
        assertEquals(3, t.scrollX)
        // A new text starts from the left; one shorter than the view does not move.
        t.text = "i"
        assertEquals(0, t.scrollX)
        t.draw(Canvas())
        idle(1000)
        assertEquals(0, t.scrollX)
    }
}
