/*
 * Draws the image's bitmap as an oval that fills the whole view, painting it through a
 * BitmapShader with an anti-aliased Paint. onDraw builds the shader and the oval rectangle lazily
 * and reuses them, while onSizeChanged replaces the oval and clears the shader so the next draw
 * rebuilds it for the new size.
 */
package com.plugin.sdk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.ImageView

/**
 * 支持圆形图片的自定义ImageView
 */
class CircleImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {

    /**
     * 关于BitmapShader
     * （a）Shader常用的构造函数是LinearGradient、BitmapShader、RadialGradient、SweepGradient、   ComposeShader
     * （b）默认情况下,边缘是没有做抗锯齿处理的, 需要Paint设置setAntiAlias为true
     * （c）构造BitmapShader需要传入用到的图片
     */
    private val paint = Paint().apply {
        isAntiAlias = true
    }
    private var shader: BitmapShader? = null
    private var shaderBitmap: Bitmap? = null // the bitmap the shader was built from
    private var ovalRect: RectF? = null // 绘制椭圆区域是整个View

    override fun onDraw(canvas: Canvas) {
        // 1. 图片有效判空.
        val drawable = drawable as? BitmapDrawable ?: return
        val bitmap = drawable.bitmap ?: return  // 2. 分别把paint、shader和圆形区域初始化 (只初始化一次).
        // The shader is reused until onSizeChanged clears it or a new bitmap is set.
        if (shader == null || shaderBitmap !== bitmap) {
            // The bitmap is not scaled: the shader maps it pixel for pixel from the top-left, and
            // CLAMP repeats edge pixels wherever the view is larger.
            shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            shaderBitmap = bitmap
        }
        paint.shader = shader
        if (ovalRect == null) {
            // 整个区域部分画圆
            ovalRect = RectF(0F, 0F, width.toFloat(), height.toFloat())
        }
        // 3. 剪切区域，绘制有颜色色值部分
        ovalRect?.let {
            canvas.drawOval(it, paint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 可视区域发生变化，剪切区域的椭圆也变化
        ovalRect = RectF(0F, 0F, w.toFloat(), h.toFloat())
        // Clearing the shader forces a rebuild on the next onDraw.
        shader = null
    }
}
