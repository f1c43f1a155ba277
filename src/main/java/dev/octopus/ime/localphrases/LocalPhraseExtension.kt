/*
 * Shows a local-phrase panel inside the keyboard and binds it to one extension session at a time.
 * openPanel first tears down any earlier state, then builds a store client, the panel and a
 * session model. Every panel and model callback goes through guard, so it acts only while that
 * exact session is still current. Model changes call render, which draws the model state into the
 * panel. Invalidation, panel close and destroy all route to clear, which drops every per-session
 * object.
 */
package dev.octopus.ime.localphrases

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import dev.octopus.ime.extension.api.ExtensionHost
import dev.octopus.ime.extension.api.ExtensionSession
import dev.octopus.ime.extension.api.InvalidateReason
import dev.octopus.ime.extension.api.KeyboardExtension
import dev.octopus.ime.localphrases.store.LocalPhraseClient
import dev.octopus.ime.localphrases.store.LocalPhraseManagementActivity

/** 本地话术扩展。 */
class LocalPhraseExtension : KeyboardExtension() {
    /**
     * Set in onCreate and kept until onDestroy, so later panels can reuse it; openPanel requires
     * it to be non-null.
     */
    private var context: Context? = null
    private var client: LocalPhraseClient? = null
    private var session: ExtensionSession? = null
    private var model: LocalPhraseSession? = null
    private var panel: LocalPhrasePanel? = null

    override fun onCreate(host: ExtensionHost) {
        context = host.uiContext
    }

    override fun openPanel(session: ExtensionSession): View {
        // Drops anything an earlier session left behind before binding the new one.
        clear()
        this.session = session
        val ctx = requireNotNull(context)
        // Kept in a field so clear can close it.
        val store = LocalPhraseClient(ctx).also { client = it }
        val view =
            LocalPhrasePanel(
                context = ctx,
                current = { current(session) },
                onClose = { guard(session) { session.close() } },
                onReload = { guard(session) { model?.load() } },
                onManage = { manage(session) },
                onInsert = { ref, id ->
                    guard(session) { model?.insert(ref, id) }
                },
            ).also { panel = it }
        // 模型的回调只在这一条 session 仍是当前会话时生效。
        model =
            LocalPhraseSession(
                session = session,
                read = { reply ->
                    store.reload { status, snapshot ->
                        guard(session) { reply(LocalPhraseReply(status.name, snapshot)) }
                    }
                },
                changed = { if (current(session)) render() },
            )
        render()
        // Loads right away only when the session carries no initial status.
        if (session.initialStatus == null) guard(session) { model?.load() }
        return view
    }

    /** 只有仍是当前且有效的会话才放行。 */
    private fun current(session: ExtensionSession): Boolean = this.session === session && session.isCurrent

    /** 只重绘当前会话。 */
    private fun render() {
        val session = session ?: return
        if (!current(session)) return
        val state = model?.state ?: return
        panel?.render(state)
    }

    /**
     * If the session is not current, the block is skipped. Any exception or linkage error closes
     * the session, and the finally still clears state if close itself throws.
     */
    internal fun guard(
        session: ExtensionSession,
        block: () -> Unit,
    ) {
        try {
            if (!current(session)) return
            block()
        } catch (_: Exception) {
            try {
                session.close()
            } finally {
                clear()
            }
        } catch (_: LinkageError) {
            // 链接错误同样关闭会话并清理状态。
            try {
                session.close()
            } finally {
                clear()
            }
        }
    }

    private fun manage(session: ExtensionSession) {
        guard(session) {
            val ctx = context ?: return@guard
            // The session closes with pending input committed, and state is cleared before the
            // launch. NEW_TASK is needed because starting an activity from a context that is not
            // an activity requires it.
            session.close(commitPending = true)
            clear()
            try {
                ctx.startActivity(
                    Intent(ctx, LocalPhraseManagementActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (_: Exception) {
                // A failed launch only shows a toast, because the session is already closed.
                Toast
                    .makeText(
                        ctx,
                        "话术管理暂不可用，请稍后重试",
                        Toast.LENGTH_SHORT,
                    ).show()
            }
        }
    }

    /**
     * Invalidates the model and panel so late callbacks are ignored, then closes the client and
     * nulls every reference. A second call does nothing because all fields are already null.
     */
    private fun clear() {
        model?.invalidate()
        panel?.invalidateSession()
        client?.close()
        model = null
        panel = null
        client = null
        session = null
    }

    override fun onInvalidated(reason: InvalidateReason) = clear()

    override fun onClosePanel() = clear()

    override fun onDestroy() {
        clear()
        context = null
    }
}
