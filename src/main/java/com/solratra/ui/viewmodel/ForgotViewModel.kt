/*
 * Drives account recovery: each action puts Loading into the shared state on the caller's thread,
 * runs a ChatRepository call on the IO dispatcher, and then posts a step-specific success state or
 * an Error built by mapError. The found username travels in its own LiveData, which the screen
 * reads after seeing UsernameFound. Nothing cancels earlier jobs, so with overlapping calls
 * whichever posts last decides the state.
 */
package com.solratra.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solratra.data.repository.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ForgotViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepository(app)
    /**
     * Starts at Idle so an observer that attaches before any call still gets a state.
     */
    private val _state = MutableLiveData<UiState>(UiState.Idle)
    private val _username = MutableLiveData<String>("")
    val state: LiveData<UiState> = _state
    val username: LiveData<String> = _username

    fun findUsername(email: String) {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val u = repo.findUsername(email)
                // The username is posted before UsernameFound, so its update is queued ahead of
                // the state change.
                _username.postValue(u)
                _state.postValue(UiState.UsernameFound)
            } catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }

    fun sendCode(email: String) {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.sendCode(email, "reset"); _state.postValue(UiState.CodeSent) }
            catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }

    fun resetPassword(email: String, code: String, password: String) {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.resetPassword(email, code, password); _state.postValue(UiState.PasswordReset) }
            catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }
}
