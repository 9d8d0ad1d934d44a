/*
 * Exposes a conversation's stored messages, the model list, request state and streaming text to
 * the UI as LiveData, and runs all repository work on the IO dispatcher. Sending sets state to
 * Loading on the caller's thread, then streams deltas into live content and reasoning values. When
 * the stream ends, whether it succeeds or fails, it clears those values and reloads the stored
 * messages. Errors from loading, sending and editing become UiState.Error through mapError.
 */
package com.solratra.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solratra.data.local.LocalMessage
import com.solratra.data.remote.ModelDto
import com.solratra.data.repository.ChatRepository
import com.solratra.data.repository.Conversation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = ChatRepository(app)

    private val _messages = MutableLiveData<List<LocalMessage>>(emptyList())
    val messages: LiveData<List<LocalMessage>> = _messages

    private val _state = MutableLiveData<UiState>(UiState.Idle)
    val state: LiveData<UiState> = _state

    private val _models = MutableLiveData<List<ModelDto>>(emptyList())
    val models: LiveData<List<ModelDto>> = _models

    // 流式内容（仅用于实时显示）
    private val _liveContent = MutableLiveData<String?>(null)
    val liveContent: LiveData<String?> = _liveContent

    private val _liveReasoning = MutableLiveData<String?>(null)
    val liveReasoning: LiveData<String?> = _liveReasoning

    fun load(conv: Conversation) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _messages.postValue(repo.getMessages(conv))
            } catch (e: Exception) {
                _state.postValue(UiState.Error(mapError(e)))
            }
        }
    }

    fun loadModels() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val list = repo.getModels()
                // An empty or failed fetch leaves the previous list in place, so observers never
                // see the models cleared.
                if (list.isNotEmpty()) _models.postValue(list)
            } catch (e: Exception) {
                // 模型列表非关键路径：失败时保留原列表
            }
        }
    }

    fun send(
        conv: Conversation,
        content: String,
        model: String,
        thinking: Boolean,
        webSearch: Boolean,
        imageB64: String? = null,
    ) {
        // The state is read and written synchronously here, so send must be called on the main
        // thread; a call made while a send is Loading is dropped.
        if (_state.value is UiState.Loading) return // 防抖
        _state.value = UiState.Loading
        viewModelScope.launch(Dispatchers.IO) {
            // Each delta posts the whole accumulated text rather than the increment. For example,
            // deltas "He" then "llo" post "He" and then "Hello".
            val contentBuf = StringBuilder()
            val reasoningBuf = StringBuilder()

            try {
                // Any delta kind other than "reasoning" counts as content. With thinking off,
                // reasoning is posted as an empty string, not the buffer.
                repo.sendMessageStream(
                    conv, content, model, thinking, webSearch, imageB64,
                    onUserSaved = { _messages.postValue(repo.getMessages(conv)) },
                    onDelta = { kind, text ->
                        if (kind == "reasoning") reasoningBuf.append(text) else contentBuf.append(text)
                        _liveContent.postValue(contentBuf.toString())
                        _liveReasoning.postValue(if (thinking) reasoningBuf.toString() else "")
                    }
                )
                // 流结束后刷新消息列表
                _liveContent.postValue(null)
                _liveReasoning.postValue(null)
                // Once the live values are nulled, the saved messages replace the streamed
                // preview.
                _messages.postValue(repo.getMessages(conv))
                _state.postValue(UiState.Success)
            } catch (e: Exception) {
                _liveContent.postValue(null)
                _liveReasoning.postValue(null)
                // 出错时也刷新消息列表
                try { _messages.postValue(repo.getMessages(conv)) } catch (_: Exception) {}
                // A failed refresh in the error path is swallowed, so the original stream error is
                // the one reported.
                _state.postValue(UiState.Error(mapError(e)))
            }
        }
    }

    fun editMessage(conv: Conversation, message: LocalMessage, index: Int, newContent: String) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The repository returns the updated message list, which replaces the current one
                // directly.
                _messages.postValue(repo.editMessage(conv, message.id, index, newContent))
            } catch (e: Exception) {
                _state.postValue(UiState.Error(mapError(e)))
            }
        }
    }

    /** 回调 UI：成功信息或错误文案。 */
    fun changePassword(oldPassword: String, newPassword: String, onResult: (Boolean, String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                repo.changePassword(oldPassword, newPassword)
                // onResult runs on the IO thread, so the caller must switch threads before
                // touching views.
                onResult(true, "密码修改成功，请重新登录")
            } catch (e: Exception) {
                onResult(false, mapError(e))
            }
        }
    }
}
