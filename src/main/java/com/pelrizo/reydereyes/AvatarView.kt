package com.pelrizo.reydereyes

import android.content.Context
import android.graphics.Canvas
import android.view.View

/** Dibuja un avatar centrado en la vista; al cambiarlo se vuelve a dibujar. */
class AvatarView(context: Context) : View(context) {

    /**
     * Every write redraws the view, but changing values inside the current array in place does
     * not.
     */
    var avatar: IntArray = Avatar.azar()
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        // The smaller side sets the radius so the avatar fits both ways; a 200×300 view gives a
        // radius of 100, centred at (100, 150).
        val radio = minOf(width, height) / 2f
        Avatar.dibujar(canvas, width / 2f, height / 2f, radio, avatar)
    }
}
