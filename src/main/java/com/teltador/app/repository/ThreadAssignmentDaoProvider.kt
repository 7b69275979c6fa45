/*
 * Each call returns the thread assignment DAO from the TeltadorDatabase instance.
 */
package com.teltador.app.repository

import com.teltador.app.database.TeltadorDatabase
import com.teltador.app.database.dao.sharing.ThreadAssignmentDao

val ThreadAssignmentDaoProvider: () -> ThreadAssignmentDao = {
    TeltadorDatabase.instance.threadAssignmentDao()
}
