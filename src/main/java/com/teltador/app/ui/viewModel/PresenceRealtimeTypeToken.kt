/*
 * Gives Gson the generic type of a string-keyed map of PresenceRealtime values.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.PresenceRealtime
import com.google.gson.reflect.TypeToken

class PresenceRealtimeTypeToken :
    TypeToken<Map<String, PresenceRealtime>>()
