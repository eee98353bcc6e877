package com.caltavia.shared.viewmodel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File

object ScreenshotUtils {
    /**
     * Captures the display with the device's `screencap` command into the app's cache and
     * compresses it to JPEG. Returns the JPEG file, or null when any step fails.
     */
    fun takeAndCompressScreenshot(context: Context): File? {
        val png = File(context.cacheDir, "screenshot_raw.png")
        return try {
            val process = ProcessBuilder("screencap", "-p", png.absolutePath).redirectErrorStream(true).start()
            process.inputStream.use { it.readBytes() }
            if (process.waitFor() != 0 || !png.exists()) return null
            val bitmap = BitmapFactory.decodeFile(png.absolutePath) ?: return null
            val jpeg = File(context.cacheDir, "screenshot_${System.currentTimeMillis()}.jpg")
            jpeg.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 70, it) }
            bitmap.recycle()
            jpeg.takeIf { it.length() > 0 }
        } catch (e: Exception) {
            Log.e("ScreenshotUtils", "❌ Screenshot failed: ${e.message}")
            null
        } finally {
            png.delete()
        }
    }
}
