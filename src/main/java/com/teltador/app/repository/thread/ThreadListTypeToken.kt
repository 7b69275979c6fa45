/*
 * Gives Gson the generic type List of Thread, used when parsing batch replies.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.model.thread.Thread
import com.google.gson.reflect.TypeToken

class ThreadListTypeToken : TypeToken<List<Thread>>()
