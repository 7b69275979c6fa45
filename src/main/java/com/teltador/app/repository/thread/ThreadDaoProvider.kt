/*
 * Supplies the thread DAO from the shared database instance on each invocation.
 */
package com.teltador.app.repository.thread

import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.thread.ThreadDao

internal object ThreadDaoProvider : () -> ThreadDao {
    override fun invoke() =
        TeltadorDatabase.instance.threadDao()
}
