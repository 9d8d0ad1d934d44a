/*
 * Handles password change and logout with no LiveData: each call runs on the IO dispatcher and
 * reports back through the caller's callback.
 */
package com.solratra.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solratra.data.repository.ChatRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ProfileViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepository(app)

    fun changePassword(old: String, new: String, onResult: (Boolean, String) -> Unit) {
        // onResult here and onDone in logout both run on an IO thread, so callers must switch
        // threads before touching views.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repo.changePassword(old, new)
                onResult(true, "密码修改成功，请重新登录")
            } catch (e: Exception) {
                onResult(false, mapError(e))
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            repo.logout()
            onDone()
        }
    }
}
