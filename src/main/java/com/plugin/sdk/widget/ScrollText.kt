/*
 * Scrolls one line of text horizontally as a marquee by posting itself as a Runnable. After each
 * text change, onDraw measures the text and fixes the scroll range once. run then advances the
 * scroll by speed pixels every delayed ms until endX, jumps back to the start and waits 500 ms.
 * onTextChanged cancels pending runs, rewinds, flags a new measurement and schedules a fresh
 * start.
 */
package com.plugin.sdk.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.TextView

/**
 * 文字滚动
 */
class ScrollText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs), Runnable {

    private var currentX: Int = 0
    private var startX: Int = 0
    private var endX: Int = 0
    private var textWidth: Int = 0
    private var viewWidth: Int = 0
    private var paused = false
    private var needInit = true // 是否需要初始化
    var speed = 3 // 速度
    /**
     * speed is pixels per step and delayed is milliseconds between steps, so 16 gives about 60
     * steps a second.
     */
    var delayed = 16  // 滚动频率

    private fun measureTextWidth() {
        textWidth = paint.measureText(text.toString()).toInt()
    }

    fun reset() {
        currentX = 0
        restart()
    }

    fun restart() {
        paused = false
        removeCallbacks(this)
        // Removing first keeps only one pending run, so repeated restarts don't make scrolling
        // faster.
        postDelayed(this@ScrollText, 500)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (needInit) {
            measureTextWidth()
            startX = getScrollX()
            currentX = startX
            viewWidth = width
            // 重点
            endX = startX + textWidth - viewWidth / 2
            needInit = false
        }
    }

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        lengthBefore: Int,
        lengthAfter: Int
    ) {
        paused = true
        removeCallbacks(this)
        currentX = startX
        scrollTo(currentX, 0)
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        needInit = true
        paused = false
        postDelayed(this@ScrollText, 500)
    }

    override fun run() {
        // 小于文本宽滚动无意义
        if (textWidth < viewWidth) return

        // 实现滚动的核心逻辑
        currentX += speed
        scrollTo(currentX, 0) // 实际上就是view的滚动，通过delay一直执行动作
        // When paused, this last step still scrolls, but nothing more is posted.
        if (paused) {
            return
        }
        if (currentX >= endX) {
            scrollTo(startX, 0)
            currentX = startX
            postDelayed(this@ScrollText, 500)
        } else {
            postDelayed(this@ScrollText, delayed.toLong())
        }
    }
}
