/*
 * Runs sign-in: login and guestLogin both set Loading synchronously, call ChatRepository on the IO
 * dispatcher, and post Success or an Error from mapError. Both paths end in the same Success
 * state, so an observer cannot tell them apart by state alone.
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

class LoginViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepository(app)
    private val _state = MutableLiveData<UiState>(UiState.Idle)
    val state: LiveData<UiState> = _state

    fun login(username: String, password: String) {
        // Assigning value, unlike postValue, must happen on the main thread, so these methods must
        // be called from it.
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.login(username, password); _state.postValue(UiState.Success) }
            catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }

    fun guestLogin() {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.guestLogin(); _state.postValue(UiState.Success) }
            catch (e: Exception) { _state.postValue(UiState.Error(mapError(e))) }
        }
    }
}
