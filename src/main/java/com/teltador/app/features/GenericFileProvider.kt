package com.teltador.app.features

import androidx.core.content.FileProvider

/**
 * App-specific subclass of {@link FileProvider}.
 */
class GenericFileProvider : FileProvider()
