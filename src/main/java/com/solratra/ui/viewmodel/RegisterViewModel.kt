/*
 * Runs a two-step registration: sendCode asks the repository to email a code, and register submits
 * the account. Each call sets Loading first, then makes the repository call on the IO dispatcher
 * and posts CodeSent or Success, or an Error whose message comes from mapError.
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

class RegisterViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepository(app)
    private val _state = MutableLiveData<UiState>(UiState.Idle)
    val state: LiveData<UiState> = _state

    fun sendCode(email: String, username: String) {
        // Setting value directly needs the main thread, while the coroutine below runs on an IO
        // thread and so has to use postValue.
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.sendCode(email, "register", username); _state.postValue(UiState.CodeSent) }
            catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }

    fun register(username: String, email: String, code: String, password: String, nickname: String) {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.register(username, email, code, password, nickname); _state.postValue(UiState.Success) }
            catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }
}
