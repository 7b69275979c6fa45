/*
 * Gives Gson the generic type List of Response.Thread, for parsing JSON arrays.
 */
package com.teltador.app.repository.thread

import com.teltador.app.apis.gapi.Response
import com.google.gson.reflect.TypeToken

class MinimalThreadListTypeToken : TypeToken<List<Response.Thread>>()
