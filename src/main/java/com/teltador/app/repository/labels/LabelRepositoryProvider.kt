package com.teltador.app.repository.labels

/**
 * Each call builds a new LabelRepository; nothing is cached.
 */
private object LabelRepositoryProvider : () -> LabelRepository {
    override fun invoke(): LabelRepository = LabelRepository()
}
