/*
 * States a screen can be in, published through LiveData; only Error carries data, a message
 * string.
 */
package com.solratra.ui.viewmodel

sealed class UiState {
    object Idle : UiState()
    object Loading : UiState()
    object Success : UiState()
    object CodeSent : UiState()
    object UsernameFound : UiState()
    object PasswordReset : UiState()
    data class Error(val message: String) : UiState()
}
