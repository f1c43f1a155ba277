/*
 * Guards a learning-data directory with an exclusive lease. acquire checks that the path is not a
 * symlink and resolves to itself, creates the directory, then takes a non-blocking lock on a lock
 * file inside it, recording that file's path in a process-wide set so a second lease in this
 * process is refused. The returned Lease hands out the user-data subdirectory and clears it in a
 * crash-tolerant way: clear writes and syncs a marker before deleting the tree, and every acquire
 * finishes any clear whose marker survived. Closing the lease releases the lock and the set entry,
 * and a closed lease rejects further calls.
 */
package dev.octopus.ime.learning

import io.sentry.instrumentation.file.SentryFileOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

class LearningDataStore(base: File, private val isSymlink: (File) -> Boolean) {
    /**
     * Only the parent is canonicalized and the name is kept, so a root that is itself a link still
     * differs from its canonical form and fails safe; a base without a parent throws here.
     */
    private val root = File(requireNotNull(base.parentFile).canonicalFile, base.name)

    private fun safe(file: File) {
        // Fails when any component of the path resolves somewhere else, because then the canonical
        // and absolute forms differ.
        check(!isSymlink(file) && file.canonicalFile == file.absoluteFile) { "LEARNING_UNSAFE_PATH" }
    }

    fun acquire(): Lease {
        safe(root)
        // The second isDirectory covers a concurrent creator, since mkdirs returns false when
        // someone else made the directory first.
        check(root.isDirectory || root.mkdirs() || root.isDirectory) { "LEARNING_STORAGE_UNAVAILABLE" }
        val lockFile = File(root, ".learning-runtime.lock").also(::safe)
        // Closing a second descriptor of a file that this process has locked drops that lock, so a
        // lease already held in this process refuses here, before the file is opened again.
        check(held.add(lockFile.path)) { "LEARNING_DATA_IN_USE" }
        val file = try { RandomAccessFile(lockFile, "rw") } catch (e: Exception) { held.remove(lockFile.path); throw e }
        val lock = try {
            // tryLock returns null when another process holds the lock; an overlap inside this JVM
            // is handled the same way, and both cases end in LEARNING_DATA_IN_USE.
            file.channel.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (e: Exception) {
            file.close(); held.remove(lockFile.path); throw e
        }
        if (lock == null) {
            file.close()
            held.remove(lockFile.path)
            error("LEARNING_DATA_IN_USE")
        }
        val lease = Lease(file, lock)
        try {
            // Any pending clear is finished before the lease is handed out; if that fails, closing
            // the lease releases both the lock and the set entry.
            lease.resumeClear()
            return lease
        } catch (e: Exception) {
            lease.close()
            throw e
        }
    }

    inner class Lease(
        private val file: RandomAccessFile,
        private val lock: FileLock
    ) : AutoCloseable {
        private var closed = false
        private val marker get() = File(root, ".learning-clear.pending")
        private val user get() = File(root, "userdata")

        fun userDirectory(): File {
            check(!closed); safe(user)
            check(user.isDirectory || user.mkdirs() || user.isDirectory) { "LEARNING_STORAGE_UNAVAILABLE" }
            return user
        }

        private fun removeTree(path: File) {
            // A link is deleted itself and never followed, so nothing outside the tree is removed.
            if (isSymlink(path)) {
                check(path.delete()) { "LEARNING_CLEAR_FAILED" }
                return
            }
            if (path.isDirectory) {
                // listFiles returns null on an I/O error, which fails the clear instead of leaving
                // part of the directory behind.
                path.listFiles()?.forEach(::removeTree) ?: error("LEARNING_CLEAR_FAILED")
            }
            if (path.exists()) check(path.delete()) { "LEARNING_CLEAR_FAILED" }
        }

        // A leftover marker means an earlier clear was interrupted; finish it.
        internal fun resumeClear() {
            check(!closed); safe(marker)
            if (!marker.exists()) return
            removeTree(user)
            check(marker.delete()) { "LEARNING_CLEAR_FAILED" }
        }

        fun clear() {
            check(!closed); safe(marker)
            // The marker is synced before anything is deleted, so a crash mid-delete leaves it in
            // place for the next acquire to resume.
            SentryFileOutputStream.Factory.create(marker.outputStream(), marker).use { stream ->
                stream.write(byteArrayOf(1)); stream.fd.sync()
            }
            resumeClear()
        }

        override fun close() {
            if (closed) return
            closed = true
            // closed is set first so repeat calls do nothing; the finally block closes the file
            // and frees the set entry even if release throws.
            try { lock.release() } finally { file.close(); held.remove(File(root, ".learning-runtime.lock").path) }
        }
    }

    private companion object {
        /** Lock files whose lease this process holds. */
        val held: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
    }
}
