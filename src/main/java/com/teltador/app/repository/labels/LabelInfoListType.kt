/*
 * Gson type token for deserialising a JSON array into a list of Response.LabelInfo.
 */
package com.teltador.app.repository.labels

import com.teltador.app.apis.gapi.Response
import com.google.gson.reflect.TypeToken

object LabelInfoListType : TypeToken<List<Response.LabelInfo>>()
