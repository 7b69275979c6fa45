/*
 * Each call builds a new ThreadAssignmentRepository.
 */
package com.teltador.app.repository

val DefaultRepositoryFactory: () -> ThreadAssignmentRepository = {
    ThreadAssignmentRepository()
}
