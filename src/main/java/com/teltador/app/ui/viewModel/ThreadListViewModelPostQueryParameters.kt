/*
 * Sets new query parameters as the current value seen by observers.
 */
package com.teltador.app.ui.viewModel

internal fun ThreadListViewModel.postQueryParameters(queryParameters: ThreadListViewModel.QueryParameters) {
    mQueryParametersLiveData.value = queryParameters
}
