package com.teltador.app.apis.api

class Request {
    /**
     * These nested classes declare no members and carry no data.
     */
    class CreateSnoozeBody {
        class ExternalSyntheticBackport0
    }
}
