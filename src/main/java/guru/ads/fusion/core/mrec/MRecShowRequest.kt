/*
 * Where to place an MREC ad: a placement name plus offsets that default to zero.
 */
package guru.ads.fusion.core.mrec

data class MRecShowRequest(
    val placement: String,
    val horizontalOffset: Float = 0f,
    val verticalOffset: Float = 0f
)
