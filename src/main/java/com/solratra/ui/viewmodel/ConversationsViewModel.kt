/*
 * Backs the conversation list screen. Each action runs repository calls on the IO dispatcher
 * inside viewModelScope and publishes results through LiveData for the UI to observe. Load and
 * create report progress through state, while delete and cloud switching report only through toast
 * messages. After each successful change, the full list and cloud count are fetched again rather
 * than patched locally.
 */
package com.solratra.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solratra.data.repository.ChatRepository
import com.solratra.data.repository.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ConversationsViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepository(app)

    private val _conversations = MutableLiveData<List<Conversation>>(emptyList())
    val conversations: LiveData<List<Conversation>> = _conversations

    private val _cloudCount = MutableLiveData(0)
    val cloudCount: LiveData<Int> = _cloudCount

    private val _state = MutableLiveData<UiState>(UiState.Idle)
    val state: LiveData<UiState> = _state

    private val _created = MutableLiveData<Conversation?>(null)
    val created: LiveData<Conversation?> = _created

    private val _toast = MutableLiveData<String?>(null)
    val toast: LiveData<String?> = _toast

    /**
     * Loading is set with setValue, so this must be called on the main thread; results arrive
     * later through postValue from the background coroutine.
     */
    fun load() {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _conversations.postValue(repo.getConversations())
                _cloudCount.postValue(repo.getCloudCount())
                // Success is posted only after both fetches succeed; if either throws, Error is
                // posted instead.
                _state.postValue(UiState.Success)
            } catch (e: Exception) {
                _state.postValue(UiState.Error(mapError(e)))
            }
        }
    }

    fun create(title: String, isCloud: Boolean) {
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val c = repo.createConversation(title, isCloud)
                // This is posted before the list is fetched again, so observers may see the new
                // conversation before the list includes it.
                _created.postValue(c)
                _conversations.postValue(repo.getConversations())
                // A local conversation does not change the cloud count, so the count is fetched
                // again only for cloud ones.
                if (isCloud) _cloudCount.postValue(repo.getCloudCount())
                _state.postValue(UiState.Success)
            } catch (e: Exception) {
                // Resetting to null on failure stops an earlier created conversation from being
                // delivered again.
                _created.postValue(null)
                _state.postValue(UiState.Error(mapError(e)))
            }
        }
    }

    fun delete(conv: Conversation) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repo.deleteConversation(conv)
                _conversations.postValue(repo.getConversations())
                _cloudCount.postValue(repo.getCloudCount())
                _toast.postValue("删除成功")
            } catch (e: Exception) {
                _toast.postValue("删除失败: ${mapError(e)}")
            }
        }
    }

    fun setCloud(conv: Conversation, toCloud: Boolean) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (toCloud) repo.toCloud(conv) else repo.toLocal(conv)
                _conversations.postValue(repo.getConversations())
                _cloudCount.postValue(repo.getCloudCount())
                _toast.postValue(if (toCloud) "已设置为云端对话" else "已取消上云，仅保存在本地")
            } catch (e: Exception) {
                _toast.postValue(mapError(e))
            }
        }
    }

    /**
     * This uses setValue, so call it on the main thread once the message is shown.
     */
    fun clearToast() { _toast.value = null }

    fun logout() {
        viewModelScope.launch(Dispatchers.IO) {
            try { repo.logout() } catch (_: Exception) {}
        }
    }
}
