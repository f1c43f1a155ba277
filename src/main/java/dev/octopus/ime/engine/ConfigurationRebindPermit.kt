/*
 * Guards one configuration-driven rebind by recording the editor info, connection, serial,
 * selection and optional policy. One adopt call, then at most one followed restart, can succeed
 * while everything still matches. Any mismatch, selection change or cancel makes the permit
 * cancelled for good, after which adopt, followRestart and current all return false.
 */
package dev.octopus.ime.engine

class ConfigurationRebindPermit(
    private var info: Any,
    private var connection: Any,
    private var bindingSerial: Long,
    private val start: Int,
    private val end: Int,
    private val policy: EditorPolicy? = null
) {
    private var adopted = false
    private var cancelled = false
    private var followedRestart = false

    data class EditorPolicy(
        val inputType: Int,
        val imeOptions: Int,
        val packageName: String?,
        val fieldId: Int,
        val fieldName: String?
    )

    private fun adopt(
        nextInfo: Any?,
        nextConnection: Any?,
        serial: Long,
        nextPolicy: EditorPolicy?,
        advance: Boolean
    ): Boolean {
        /**
         * Info and connection are compared by identity, and a failed attempt cancels the permit
         * instead of only returning false.
         */
        if (adopted || cancelled || serial != bindingSerial ||
            policy != nextPolicy || info !== nextInfo || connection !== nextConnection
        ) {
            cancelled = true
            return false
        }
        adopted = true
        /**
         * Only a restart advances the serial, so a later current call must pass the next value: a
         * before-serial of 7 means current expects 8.
         */
        if (advance) bindingSerial += 1
        return true
    }

    fun adoptRestart(
        info: Any?,
        connection: Any?,
        restarting: Boolean,
        beforeSerial: Long,
        policy: EditorPolicy? = null
    ): Boolean = if (restarting) adopt(info, connection, beforeSerial, policy, true) else {
        cancel()
        false
    }

    fun adoptUnchangedConfiguration(
        info: Any?,
        connection: Any?,
        serial: Long,
        policy: EditorPolicy? = null
    ): Boolean = adopt(info, connection, serial, policy, false)

    fun followRestart(
        info: Any?,
        connection: Any?,
        restarting: Boolean,
        beforeSerial: Long,
        policy: EditorPolicy?,
        sameClient: Boolean,
        withinDeadline: Boolean
    ): Boolean {
        if (cancelled || !adopted || followedRestart || !restarting ||
            !sameClient || !withinDeadline || beforeSerial != bindingSerial ||
            this.policy == null || this.policy != policy || info == null || connection == null
        ) {
            cancel()
            return false
        }
        this.info = info
        this.connection = connection
        bindingSerial += 1
        followedRestart = true
        return true
    }

    fun current(serial: Long, info: Any?, connection: Any?, policy: EditorPolicy? = null): Boolean {
        // Without a policy, the stored info must be the same object. With a policy, info only has
        // to be non-null, which lets the new info from a followed restart pass.
        if (cancelled || !adopted || serial != bindingSerial || this.policy != policy ||
            info == null || (this.policy == null && this.info !== info) ||
            this.connection !== connection
        ) {
            cancelled = true
            return false
        }
        return true
    }

    fun observeSelection(start: Int, end: Int) {
        if (start != this.start || end != this.end) cancelled = true
    }

    fun cancel() { cancelled = true }
    /**
     * An unadopted permit is cancelled here, and an adopted one is left as it is.
     */
    fun finishConfigurationStack() { if (!adopted) cancel() }
}
