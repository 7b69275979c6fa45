package com.teltador.app.apis.gapi.utils

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient
import com.google.api.client.http.ByteArrayContent

/**
 * A call on the Gmail client by path: the parameters named in the path ({userId}) are put into
 * it, the others go out as query parameters (a list as one parameter per item; null ones are
 * left out), and the content, already serialized, is sent as given (or its bytes, when given).
 */
class GoogleApiRequest<T>(
    service: AbstractGoogleJsonClient,
    method: String,
    url: String,
    content: String?,
    responseClass: Class<T>,
    parameters: Map<String, Any?>,
    contentBytes: ByteArray? = content?.toByteArray(Charsets.UTF_8)
) : AbstractGoogleClientRequest<T>(
    service, method, url,
    contentBytes?.let { ByteArrayContent("application/json; charset=UTF-8", it) },
    responseClass
) {
    init {
        parameters.forEach { (name, value) -> if (value != null) set(name, value) }
    }
}
