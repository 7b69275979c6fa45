package com.teltador.app.apis.gapi.utils

import com.google.api.client.googleapis.services.AbstractGoogleClientRequest
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient
import com.google.api.client.http.ByteArrayContent

/**
 * A call on the Gmail client by path: the parameters named in the path ({userId}) are put into
 * it, the others go out as query parameters (a list as one parameter per item; null ones are
 * left out), and the content, already serialized, is sent as given.
 */
class GoogleApiRequest<T>(
    service: AbstractGoogleJsonClient,
    method: String,
    url: String,
    content: String?,
    responseClass: Class<T>,
    parameters: Map<String, Any?>
) : AbstractGoogleClientRequest<T>(
    service, method, url,
    content?.let { ByteArrayContent("application/json; charset=UTF-8", it.toByteArray(Charsets.UTF_8)) },
    responseClass
) {
    init {
        parameters.forEach { (name, value) -> if (value != null) set(name, value) }
    }
}
