/*
 * Supplies a new ThreadRepository on every invocation, usable as a plain function.
 */
package com.teltador.app.repository.thread

internal object ThreadRepositoryInstanceFactory : () -> ThreadRepository {
    override fun invoke(): ThreadRepository {
        return ThreadRepository()
    }
}
