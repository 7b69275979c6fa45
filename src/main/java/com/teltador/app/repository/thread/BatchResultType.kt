/*
 * Gson type token that parses batch responses into untyped JSON values.
 */
package com.teltador.app.repository.thread

import com.google.gson.reflect.TypeToken

class BatchResultType : TypeToken<Any?>()
