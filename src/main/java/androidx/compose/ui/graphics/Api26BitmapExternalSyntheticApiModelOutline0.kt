/*
 * Forwards arguments unchanged to Android platform constructors and calls, returning their results
 * from static overloads: blend-mode color filters, RGB color spaces, composed shaders, a view's
 * autofill ID and translation request builders. The overloads share no state and need no call
 * order; the file-level suppression lets these members reach Compose internals such as
 * AndroidComposeView.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package androidx.compose.ui.graphics

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ColorSpace
import android.graphics.ComposeShader
import android.graphics.Shader
import android.view.autofill.AutofillId
import android.view.translation.ViewTranslationRequest
import androidx.compose.ui.platform.AndroidComposeView
import java.util.function.DoubleUnaryOperator

object `Api26Bitmap$$ExternalSyntheticApiModelOutline0` {
    /**
     * Passes the color int and blend mode straight to the platform filter.
     */
    @JvmStatic
    fun m(color: Int, mode: BlendMode): BlendModeColorFilter {
        return BlendModeColorFilter(color, mode)
    }

    @JvmStatic
    fun m(name: String, primaries: FloatArray, whitePoint: FloatArray, transferParameters: ColorSpace.Rgb.TransferParameters): ColorSpace.Rgb {
        return ColorSpace.Rgb(name, primaries, whitePoint, transferParameters)
    }

    /**
     * Variant taking explicit transfer functions instead of parameters, plus the component value
     * range from min to max.
     */
    @JvmStatic
    fun m(name: String, primaries: FloatArray, whitePoint: FloatArray, oetf: DoubleUnaryOperator, eotf: DoubleUnaryOperator, min: Float, max: Float): ColorSpace.Rgb {
        return ColorSpace.Rgb(name, primaries, whitePoint, oetf, eotf, min, max)
    }

    /**
     * The platform treats shaderA as destination and shaderB as source when applying mode.
     */
    @JvmStatic
    fun m(shaderA: Shader, shaderB: Shader, mode: BlendMode): ComposeShader {
        return ComposeShader(shaderA, shaderB, mode)
    }

    /**
     * Result may be null when the view has no autofill ID.
     */
    @JvmStatic
    fun m(androidComposeView: AndroidComposeView): AutofillId? {
        return androidComposeView.getAutofillId()
    }

    /**
     * virtualId identifies a virtual child beneath the given autofill ID.
     */
    @JvmStatic
    fun m(autofillId: AutofillId, virtualId: Long): ViewTranslationRequest.Builder {
        return ViewTranslationRequest.Builder(autofillId, virtualId)
    }

    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun `m$1`() {
    }

    @JvmStatic
    fun `m$2`() {
    }
}
