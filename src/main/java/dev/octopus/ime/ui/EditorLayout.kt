/*
 * Turns an Android editor's inputType bit field into a keyboard layout description. from() first
 * masks the class bits to choose a Kind, then reads the number flags or the variation bits for the
 * classes that have them. numeric groups the digit-oriented kinds so callers can ask a single
 * question instead of matching each Kind.
 */
package dev.octopus.ime.ui

import android.text.InputType

/**
 * Keyboard surface selected from an editor's input type.
 */
data class EditorLayout(
    val kind: Kind = Kind.TEXT,
    val signed: Boolean = false,
    val decimal: Boolean = false,
) {
    enum class Kind { TEXT, EMAIL, URI, NUMBER, PHONE, DATE, TIME, DATETIME }

    /**
     * True for the digit-oriented kinds; TEXT, EMAIL and URI give false. The set is rebuilt on
     * each read.
     */
    val numeric: Boolean
        get() = kind in setOf(Kind.NUMBER, Kind.PHONE, Kind.DATE, Kind.TIME, Kind.DATETIME)

    companion object {
        // Any class not matched below, such as 0 for an editor with no input type, gets the
        // default TEXT layout; signed and decimal can only be true for NUMBER.
        fun from(inputType: Int): EditorLayout =
            when (inputType and InputType.TYPE_MASK_CLASS) {
                InputType.TYPE_CLASS_NUMBER ->
                    EditorLayout(
                        kind = Kind.NUMBER,
                        signed = inputType and InputType.TYPE_NUMBER_FLAG_SIGNED != 0,
                        decimal = inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0,
                    )
                InputType.TYPE_CLASS_PHONE -> EditorLayout(kind = Kind.PHONE)
                // Any datetime variation other than TIME or DATE, such as the normal variation,
                // gives DATETIME.
                InputType.TYPE_CLASS_DATETIME ->
                    EditorLayout(
                        kind =
                            when (inputType and InputType.TYPE_MASK_VARIATION) {
                                InputType.TYPE_DATETIME_VARIATION_TIME -> Kind.TIME
                                InputType.TYPE_DATETIME_VARIATION_DATE -> Kind.DATE
                                else -> Kind.DATETIME
                            }
                    )
                InputType.TYPE_CLASS_TEXT -> {
                    val variation = inputType and InputType.TYPE_MASK_VARIATION
                    EditorLayout(
                        kind =
                            when (variation) {
                                InputType.TYPE_TEXT_VARIATION_URI -> Kind.URI
                                // Both the plain and the web email variations give EMAIL; every
                                // other text variation, password included, stays TEXT.
                                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> Kind.EMAIL
                                else -> Kind.TEXT
                            }
                    )
                }
                else -> EditorLayout()
            }
    }
}
