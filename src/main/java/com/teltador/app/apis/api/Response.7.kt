package com.teltador.app.apis.api

import com.teltador.app.helpers.BaseObject
import com.teltador.app.helpers.gson.FirebaseList

// Nested response types for metadata status, template recipients and owners,
// and full and listed sequences, with their actions, emails and CC/BCC rules.
class Response {
    data class MetaStatus(val status: Int) : BaseObject()

    /**
     * Each of to, cc and bcc may be null, which callers must handle apart from an empty list.
     */
    data class TemplateRecipientsResponse(val to: FirebaseList<String>?, val cc: FirebaseList<String>?, val bcc: FirebaseList<String>?)
    data class TemplateOwnerResponse(val picture: String?)

    data class FetchSequenceListResponse(val meta: MetaStatus, val data: List<SequenceResponse>) : BaseObject()

    data class SequenceResponse(val sequenceId: String, val name: String, val email: String, val isDraft: Int)

    data class FetchFullSequenceResponse(val meta: MetaStatus, val data: FullSequenceResponse) : BaseObject()

    data class FullSequenceResponse(val sequenceActions: List<FullSequenceActionResponse>, val variables: List<String>) : BaseObject()

    data class FullSequenceActionResponse(val firstAction: Boolean, val email: FullSequenceActionEmailResponse): BaseObject()

    /**
     * variables is the only var here, so it can be reassigned after the object is built.
     */
    data class FullSequenceActionEmailResponse(val alias: String, val cc: List<String>, val bcc: List<String>,
                                               val body: String, val signature: Boolean, val subject: String,
                                               val tracked: Boolean, var variables: List<String>): BaseObject()

    /**
     * data is typed Any, so callers get no shape checking and must inspect or cast it before use.
     */
    data class FetchCcBccRulesResponse(val data: Any) : BaseObject()
}
