/*
 * A function object that builds a new LabelRepository on every call.
 */
package com.teltador.app.repository.labels

internal object LabelRepositoryProvider : () -> LabelRepository {
    override fun invoke(): LabelRepository = LabelRepository()
}
