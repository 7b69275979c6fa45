/*
 * Carries the generic type Gson needs to parse snapshots into SharedThreadIdRealtime.
 */
package com.teltador.app.ui.viewModel

import com.teltador.app.apis.model.sharing.ThreadAssignment
import com.google.gson.reflect.TypeToken

class SharedThreadIdRealtimeTypeToken : TypeToken<ThreadAssignment.SharedThreadIdRealtime>() {}
