package dev.octopus.ime.service

import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.view.KeyEvent
import dev.octopus.ime.config.KeyboardSettings
import dev.octopus.ime.engine.DeleteRepeatGate
import dev.octopus.ime.engine.EditorWriteSession
import dev.octopus.ime.engine.EngineController
import dev.octopus.ime.engine.EngineSnapshot
import dev.octopus.ime.ui.KeyboardView
import org.json.JSONArray
import org.json.JSONObject

class OctopusInputMethodService : InputMethodService(), KeyboardView.Listener {
    private lateinit var settings: KeyboardSettings
    private lateinit var editorWrites: EditorWriteSession
    private lateinit var controller: EngineController
    private lateinit var deleteRepeats: DeleteRepeatGate

    private lateinit var configurationTrace: JSONObject
    private var keyboard: KeyboardView? = null
    private var active = false
    private var generation = 0L
    private var english = false
    private var numeric = false
    private var password = false
    private var plainInput = false
    private var snapshot: EngineSnapshot? = null
    private var engineError: String? = null
    private var lookupInsertUnconfirmed = false
    private var configurationFailureGeneration: Long? = null
    private var hiddenResumeFailureGeneration: Long? = null
    private var separatorPending: Pair<Long, Long>? = null
    private var rawLiteralPending: Pair<Long, Long>? = null
    private var pendingConfigurationResume: ConfigurationResume? = null

    override fun onKey(text: String) {
        // Debuggable builds record key handler timing while a configuration trace is running.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 && configurationTrace.has("startedUptime")) {
            configurationTrace.optJSONArray("keyHandlers").let {
                val log = it ?: JSONArray().also { empty ->
                    configurationTrace.put("keyHandlers", empty)
                }
                // The trace keeps at most 32 handler entries so a long trace cannot grow without
                // bound.
                if (log.length() < 32) {
                    val entry =
                        JSONObject().put("uptime", SystemClock.uptimeMillis())
                            .put("pending", pendingConfigurationResume != null)
                            .put("generation", generation)
                    if (syntheticRotationDiagnostics()) {
                        keyboard?.debugButtonDispatch?.let { dispatch ->
                            entry.put("buttonUptime", dispatch.uptime)
                            entry.put("buttonOrientation", dispatch.orientation)
                            entry.put("buttonBounds", dispatch.bounds)
                        }
                    }
                    log.put(entry)
                }
            }
        }
        // Input is dropped while a configuration change is waiting for input, before any state is
        // touched.
        if (awaitingConfigurationInput()) return
        // Continuations and editing requests are cleared even when the service is inactive.
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active) return
        lookupInsertUnconfirmed = false
        // Failure markers are cleared only when they belong to the current generation; stale ones
        // stay as they are.
        configurationFailureGeneration
            ?.takeIf { it == generation }
            ?.let {
                configurationFailureGeneration = null
                hiddenResumeFailureGeneration = null
                refreshView()
            }
        // Plain input takes precedence over the english, password and numeric modes.
        if (plainInput) {
            sendPlainText(text)
            return
        }
        if (english || password || numeric) {
            commitLiteral(text)
            return
        }
        // Only lowercase letters, the apostrophe and, on the nine layout, digits 2 to 9 reach the
        // engine; anything else is handled as a literal, which first commits the composition.
        if (text.length == 1 && (text[0] in 'a'..'z' || text[0] == '\'' || settings.layout == "nine" && text[0] in '2'..'9')) {
            val id = generation
            controller.key(id, text[0].code) { event, error ->
                receive(event, error)
                // The character goes to the editor only if the engine left it unhandled with
                // nothing composing and the session has not changed since.
                if (
                    active &&
                    event != null &&
                    event.generation == generation &&
                    !event.handled &&
                    event.preedit.isEmpty()
                ) {
                    commitLiteral(text)
                }
            }
        } else {
            onLiteral(text)
        }
    }

    override fun onLiteral(text: String) {
        if (awaitingConfigurationInput()) return
        cancelEditingRequest()
        cancelContinuations()
        if (!active) return
        lookupInsertUnconfirmed = false
        if (plainInput) {
            sendPlainText(text)
            return
        }
        if (english || password || numeric) {
            commitLiteral(text)
            return
        }
        val id = generation
        controller.commitComposition(id) { event, error ->
            receive(event, error)
            // The literal follows the committed composition only when nothing remains in the
            // preedit.
            if (active && generation == id && error == null && event?.preedit.isNullOrEmpty()) {
                commitLiteral(text)
            }
        }
    }

    override fun onPinyinSeparator(generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        val request = keyboard ?: return
        val current = snapshot ?: return
        if (
            !active ||
            english ||
            plainInput ||
            password ||
            numeric ||
            engineError != null ||
            settings.layout != "qwerty" ||
            generation != this.generation ||
            current.generation != generation ||
            current.revision != revision ||
            current.preedit.isEmpty() ||
            !current.canInsertSeparator ||
            separatorPending?.first == generation ||
            !request.isCurrentSeparatorRequest(generation, revision)
        ) {
            return
        }
        // The ticket pairs generation and revision; while one is pending in this generation,
        // further separator requests are ignored.
        val ticket = generation to revision
        separatorPending = ticket

        cancelEditingRequest()
        clearVisibleContinuations()
        controller.insertPinyinSeparator(generation, revision) { event, error ->
            if (separatorPending == ticket) separatorPending = null
            receive(event, error)
            // The keyboard request is cancelled unless the engine applied the separator to this
            // same session, revision and keyboard.
            if (
                error != null ||
                event == null ||
                !event.handled ||
                !active ||
                this.generation != generation ||
                snapshot?.revision != event.revision ||
                keyboard !== request
            ) {
                request.cancelPinyinSeparator(generation, revision)
                return@insertPinyinSeparator
            }
            // The keyboard is told the revision the separator produced.
            request.finishPinyinSeparator(generation, revision, event.revision)
        }
    }

    override fun onRawLiteral(generation: Long, revision: Long) {
        if (awaitingConfigurationInput()) return
        val current = snapshot ?: return
        if (
            !active ||
            english ||
            plainInput ||
            password ||
            numeric ||
            settings.layout != "qwerty" ||
            generation != this.generation ||
            current.generation != generation ||
            current.revision != revision ||
            current.preedit.isEmpty() ||
            current.rawLiteral.isNullOrEmpty() ||
            rawLiteralPending?.first == generation
        ) {
            return
        }
        cancelEditingRequest()
        clearVisibleContinuations()
        val ticket = generation to revision
        rawLiteralPending = ticket
        controller.commitRawLiteral(generation, revision) { event, error ->
            if (rawLiteralPending == ticket) rawLiteralPending = null
            receive(event, error)
        }
    }

    override fun onClear() {
        if (awaitingConfigurationInput()) return
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active || english || password || numeric) return
        val id = generation
        controller.clear(id) { event, error ->
            if (active && generation == id && error == null && !snapshot?.preedit.isNullOrEmpty()) {
                currentInputConnection?.setComposingText("", 1)
            }
            receive(event, error)
        }
    }

    override fun onSpace() {
        if (awaitingConfigurationInput()) return
        clearVisibleContinuations()
        cancelEditingRequest()
        if (!active) return
        if (plainInput) {
            sendPlainText(" ")
            return
        }
        if (english || password || numeric) {
            commitLiteral(" ")
            return
        }
        val id = generation
        controller.key(id, ' '.code) { event, error ->
            receive(event, error)
            // A space is typed only when the engine neither handled the key nor produced a preedit
            // or commit.
            if (
                active &&
                generation == id &&
                error == null &&
                event != null &&
                !event.handled &&
                event.preedit.isEmpty() &&
                event.commit.isEmpty()
            ) {
                commitLiteral(" ")
            }
        }
    }

    override fun onDelete() = delete(null)

    private fun stopHeldDeletes() {
        deleteRepeats.cancel()
        keyboard?.cancelHeldDeleteGesture()
    }

    /**
     * A null gesture means held deletes are not started while inactive or awaiting configuration.
     */
    override fun onHeldDeleteStart(): Any? =
        if (active && !awaitingConfigurationInput()) deleteRepeats.begin() else null

    override fun onHeldDelete(gesture: Any?) {
        if (!active) return
        // The gesture passes through the listener untyped; anything that is not a gate gesture is
        // ignored.
        val current = gesture as? DeleteRepeatGate.Gesture ?: return
        // A null ticket means this repeat is not allowed to run, so nothing is deleted.
        val ticket = deleteRepeats.acquire(current) ?: return
        delete(ticket)
    }

    override fun onHeldDeleteStop(gesture: Any?) {
        (gesture as? DeleteRepeatGate.Gesture)?.let(deleteRepeats::end)
    }

    private fun delete(repeatTicket: DeleteRepeatGate.Ticket?) {
        // A repeat ticket is completed on every exit path, including this early one.
        if (awaitingConfigurationInput() || !active) {
            repeatTicket?.let(deleteRepeats::complete)
            return
        }
        clearVisibleContinuations()
        // A single delete also cancels held repeats; a repeat does not cancel itself.
        cancelEditingRequest(cancelDeleteRepeat = repeatTicket == null)

        if (plainInput) {
            try {
                if (repeatTicket == null) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL)
                } else {
                    // Generation and connection are captured so a later editor session cannot
                    // receive these key events.
                    val expectedGeneration = generation
                    val connection = currentInputConnection
                    if (connection != null) {
                        // Each repeated key pair is sent only while this editor session still owns the connection.
                        deleteRepeats.sendKeyPair(
                            repeatTicket,
                            {
                                active &&
                                    generation == expectedGeneration &&
                                    currentInputConnection === connection &&
                                    editorWrites.owns(expectedGeneration, connection)
                            },
                            {
                                connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                            },
                            {
                                connection.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
                            },
                        )
                    }
                }
            } catch (_: RuntimeException) {
                // A failing editor ends this delete without further action.
            } finally {
                // The ticket is completed whether or not sending succeeded.
                repeatTicket?.let(deleteRepeats::complete)
            }
            return
        }
        // Modes without an engine session delete straight from the editor.
        if (english || password || numeric) {
            if (repeatTicket == null) {
                deleteFromEditor()
            } else if (!deleteHeldFromEditor(repeatTicket)) {
                deleteRepeats.complete(repeatTicket)
            }
            return
        }

        val id = generation
        val completion = { event: EngineSnapshot?, error: String? ->
            val edited = try {
                receive(event, error)
                if (
                    active &&
                    generation == id &&
                    error == null &&
                    event != null &&
                    !event.handled
                ) {
                    // A single delete carries no ticket, so its result is always treated as not
                    // edited.
                    if (repeatTicket == null) {
                        deleteFromEditor()
                        false
                    } else if (deleteRepeats.current(repeatTicket)) {
                        deleteHeldFromEditor(repeatTicket)
                    } else {
                        false
                    }
                } else {
                    false
                }
            } catch (e: Throwable) {
                repeatTicket?.let(deleteRepeats::complete)
                throw e
            }
            if (!edited) repeatTicket?.let(deleteRepeats::complete)
        }
        // Single deletes go through the ordinary key path; held deletes pass a claim callback so
        // the controller can check the ticket.
        if (repeatTicket == null) controller.key(id, 0xff08, completion)
        else controller.heldDelete(id, { deleteRepeats.claim(repeatTicket) }, completion)
    }
}
