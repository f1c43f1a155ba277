/*
 * Declares the JNI entry points of the native library octopus_core. create returns a Long handle
 * that every other call here takes. Most calls also carry an editor generation, and editing calls
 * also carry a revision. Results come back as a ByteArray or an Int status, whose layout is set on
 * the native side.
 */
package dev.octopus.ime.engine

object NativeBridge {
    init {
        // Runs on first access to any member, so a missing library surfaces there as an Error
        // rather than as a return value.
        System.loadLibrary("octopus_core")
    }

    /**
     * The four arrays go to native code unchanged, and the returned handle is the first argument
     * of every other call.
     */
    external fun create(shared: ByteArray, user: ByteArray, cache: ByteArray, schema: ByteArray): Long
    external fun loadContinuations(handle: Long, lease: ByteArray?): Int
    external fun start(handle: Long, generation: Long, allowLearning: Boolean): Int
    external fun end(handle: Long, generation: Long): Int
    external fun destroy(handle: Long)
    external fun clear(handle: Long, generation: Long): ByteArray
    external fun snapshot(handle: Long, generation: Long): ByteArray
    external fun nearKey(handle: Long, generation: Long, enabled: Boolean): ByteArray
    external fun continuationMode(handle: Long, generation: Long, enabled: Boolean, sensitive: Boolean): ByteArray
    external fun commitComposition(handle: Long, generation: Long): ByteArray
    external fun select(handle: Long, generation: Long, revision: Long, visibleIndex: Int): ByteArray
    external fun commitRawLiteral(handle: Long, generation: Long, revision: Long): ByteArray
    external fun insertPinyinSeparator(handle: Long, generation: Long, revision: Long): ByteArray
    external fun pinSyllable(handle: Long, generation: Long, revision: Long, ordinal: Int): ByteArray
    external fun unpinSyllable(handle: Long, generation: Long, revision: Long, syllableId: Long): ByteArray
    external fun forget(handle: Long, generation: Long, revision: Long, visibleIndex: Int): ByteArray
    external fun candidateWindow(
        handle: Long,
        generation: Long,
        baseRevision: Long,
        offset: Int,
        limit: Int,
    ): ByteArray
    external fun selectWindowCandidate(
        handle: Long,
        generation: Long,
        revision: Long,
        token: Long,
        index: Int,
    ): ByteArray
    external fun forgetWindowCandidate(
        handle: Long,
        generation: Long,
        revision: Long,
        token: Long,
        index: Int,
    ): ByteArray
    external fun closeCandidateWindow(
        handle: Long,
        generation: Long,
        revision: Long,
        token: Long,
    ): Int
    external fun acknowledgeCommit(
        handle: Long,
        generation: Long,
        revision: Long,
        accepted: Boolean,
    ): ByteArray
    external fun editorWriteAck(
        handle: Long,
        generation: Long,
        revision: Long,
        accepted: Boolean,
    ): Int
    external fun key(handle: Long, generation: Long, keyCode: Int, modifiers: Int): ByteArray
    /**
     * Unlike start, takes both the old and the new generation plus the last revision, so an
     * existing session can move to a new editor generation.
     */
    external fun rebind(handle: Long, oldGeneration: Long, lastRevision: Long, newGeneration: Long): ByteArray
    external fun selectContinuation(
        handle: Long,
        generation: Long,
        revision: Long,
        index: Int,
    ): ByteArray
    external fun invalidateContinuation(handle: Long, generation: Long): ByteArray
}
