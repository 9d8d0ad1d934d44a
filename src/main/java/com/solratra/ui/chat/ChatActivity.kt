/*
 * Runs one chat screen: it builds a Conversation from intent extras, passes sends and edits to
 * ChatViewModel, and renders its LiveData (messages, streaming reasoning and content, load state)
 * through MessageAdapter. The model choice and the thinking and web toggles live in the activity
 * and go along with each send, and the model is also saved through Prefs. A picked image is
 * prepared on a worker thread into a base64 data URL held in imageB64, and it can be sent only
 * while the chosen model is in visionModels. The uploading flag locks the send and image buttons
 * until that preparation finishes.
 */
package com.solratra.ui.chat

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solratra.Constants
import com.solratra.R
import com.solratra.data.local.LocalMessage
import com.solratra.data.repository.Conversation
import com.solratra.ui.viewmodel.ChatViewModel
import com.solratra.ui.viewmodel.UiState
import com.solratra.util.Prefs

import java.io.ByteArrayOutputStream

class ChatActivity : AppCompatActivity() {
    private lateinit var vm: ChatViewModel
    private lateinit var adapter: MessageAdapter
    /**
     * Holds a ready-to-send "data:<mime>;base64,..." string, or null when nothing is attached.
     * clearImage resets it after a send or when the model switches to one outside visionModels.
     */
    private var imageB64: String? = null
    /**
     * Set and cleared only on the UI thread, around the worker that runs prepareImage. While it is
     * true, onSend and new image picks are refused.
     */
    private var uploading = false
    private var model = Constants.DEFAULT_MODEL
    private var thinking = false
    private var webSearch = false
    private lateinit var conversation: Conversation
    /**
     * Only these model ids accept an image. The set decides whether the image button is shown and
     * whether onSend lets an attachment through.
     */
    private val visionModels = setOf("xoppaddleocrv16", "xophunyuanocr")
    /**
     * Becomes true on the first non-null liveContent value, so the later switch to null can be
     * recognised as the end of a generation.
     */
    private var generationActive = false
    /**
     * This field and liveContentText cache the latest streamed values, so either observer can push
     * both values to the adapter together.
     */
    private var liveReasoningText: String? = null
    private var liveContentText: String? = null
    // Skips the auto-scroll on the message list update that follows the end of a generation
    private var suppressNextScroll = false

    /**
     * MAX_IMAGE_BYTES is 10 × 1024 × 1024 = 10,485,760 bytes. It is checked against the raw or
     * JPEG bytes before base64 encoding, which grows the data by about a third.
     */
    companion object { private const val REQ_IMAGE = 1001; private const val MAX_IMAGE_BYTES = 10 * 1024 * 1024 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing localId becomes -1, and a missing title falls back to the default string.
        conversation = Conversation(intent.getLongExtra("localId", -1), intent.getStringExtra("title") ?: "对话", intent.getBooleanExtra("isCloud", false), intent.getStringExtra("remoteId"), 0)
        setContentView(R.layout.activity_chat)
        findViewById<TextView>(R.id.tvTitle).text = conversation.title
        vm = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[ChatViewModel::class.java]
        adapter = MessageAdapter { msg, pos -> showMessageMenu(msg, pos) }
        // stackFromEnd keeps a short conversation pinned to the bottom of the list.
        findViewById<RecyclerView>(R.id.recyclerMessages).apply { layoutManager = LinearLayoutManager(this@ChatActivity).apply { stackFromEnd = true }; adapter = this@ChatActivity.adapter }
        model = Prefs.getModel(this)
        updateModelLabel()
        updateToggleLabels()
        findViewById<TextView>(R.id.btnModel).setOnClickListener { showModelPicker() }
        // Model labels come from the server list, so the label is refreshed when that list
        // arrives. Until then, currentModels falls back to Constants.MODELS.
        vm.models.observe(this) { updateModelLabel() }
        vm.loadModels()
        findViewById<Button>(R.id.btnThinking).setOnClickListener { thinking = !thinking; updateToggleLabels() }
        findViewById<Button>(R.id.btnWeb).setOnClickListener { webSearch = !webSearch; updateToggleLabels() }
        findViewById<Button>(R.id.btnImage).setOnClickListener { if (!uploading) pickImage() }
        findViewById<TextView>(R.id.btnRemoveImage).setOnClickListener { clearImage() }
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSend).setOnClickListener { onSend() }
        // suppressNextScroll is used up by exactly one list update and then reset.
        vm.messages.observe(this) { list -> adapter.submit(list); if (!suppressNextScroll) scrollToBottom(); suppressNextScroll = false }
        vm.liveReasoning.observe(this) { liveReasoningText = it; pushStream() }
        vm.liveContent.observe(this) { text ->
            if (text == null) { if (generationActive) suppressNextScroll = true; generationActive = false } else { generationActive = true; scrollToBottom() }
            liveContentText = text; pushStream()
        }
        // Error hides the spinner and shows its message. Any state other than Loading, Success or
        // Error is ignored.
        vm.state.observe(this) { state -> when (state) { is UiState.Loading -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE; is UiState.Success -> findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE; is UiState.Error -> { findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE; toast(state.message) }; else -> Unit } }
        // Called after every observer is registered, so the first emissions from load are not
        // missed.
        vm.load(conversation)
    }

    /**
     * The guard stops a scroll to position -1 when the list is empty.
     */
    private fun scrollToBottom() { if (adapter.itemCount > 0) findViewById<RecyclerView>(R.id.recyclerMessages).scrollToPosition(adapter.itemCount - 1) }
    /**
     * A null value tells the adapter that this part of the stream is absent.
     */
    private fun pushStream() { adapter.setStreaming(liveReasoningText, liveContentText) }

    /**
     * A send needs text, an image or both. For example, an empty input with an image attached and
     * model "xoppaddleocrv16" is sent with text "". With any model outside visionModels, the same
     * attachment is refused. The input and the attachment are cleared only after they are handed
     * to vm.send.
     */
    private fun onSend() {
        if (uploading) { toast("图片正在上传，请稍候…"); return }
        val text = findViewById<EditText>(R.id.etInput).text.toString().trim()
        val img = imageB64; if (text.isEmpty() && img == null) return
        if (img != null && model !in visionModels) { toast(getString(R.string.msg_need_image_model)); return }
        findViewById<EditText>(R.id.etInput).setText(""); vm.send(conversation, text, model, thinking, webSearch, img); clearImage()
    }

    private fun showMessageMenu(msg: LocalMessage, position: Int) {
        // Item 0 opens the edit dialog, and any other item copies the text.
        AlertDialog.Builder(this).setItems(arrayOf("编辑", "复制")) { _, which ->
            when (which) { 0 -> showEditDialog(msg, position); else -> copyText(msg.content) }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun showEditDialog(msg: LocalMessage, position: Int) {
        val et = EditText(this).apply { setText(msg.content); setSelection(msg.content.length) }
        AlertDialog.Builder(this).setTitle("编辑消息").setMessage("编辑后，此气泡之后的旧内容将被删除。").setView(et)
            .setPositiveButton(R.string.btn_confirm) { _, _ ->
                val newText = et.text.toString().trim()
                // Returning here skips the edit, but the AlertDialog still closes after its button
                // is clicked.
                if (newText.isEmpty()) { toast("内容不能为空"); return@setPositiveButton }
                vm.editMessage(conversation, msg, position, newText)
            }.setNegativeButton(R.string.cancel, null).show()
    }

    private fun copyText(s: String) { (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("solratra", s)); toast("已复制") }
    private fun updateToggleLabels() {
        findViewById<Button>(R.id.btnThinking).text = if (thinking) "深度思考：开" else getString(R.string.btn_thinking)
        findViewById<Button>(R.id.btnWeb).text = if (webSearch) "联网搜索：开" else getString(R.string.btn_web)
    }
    private fun updateModelLabel() {
        // The lookup is by model id and falls back to the raw id. Longer labels are cut to 12
        // characters, so a 15-character label shows only its first 12.
        val label = currentModels().firstOrNull { it.first == model }?.second ?: model
        findViewById<TextView>(R.id.btnModel).text = if (label.length > 12) label.substring(0, 12) else label
        findViewById<Button>(R.id.btnImage).visibility = if (model in visionModels) View.VISIBLE else View.GONE
        // Switching to a model without vision support drops any pending attachment.
        if (model !in visionModels && imageB64 != null) clearImage()
    }
    private fun currentModels(): List<Pair<String, String>> {
        val fromServer = vm.models.value
        // A server entry with a blank label is shown by its id.
        return if (!fromServer.isNullOrEmpty()) fromServer.map { it.id to (if (it.label.isEmpty()) it.id else it.label) } else Constants.MODELS
    }
    private fun showModelPicker() {
        // checked is -1 when the saved model is not in the list, so no item is preselected.
        val items = currentModels(); val labels = items.map { it.second }.toTypedArray(); val checked = items.indexOfFirst { it.first == model }
        AlertDialog.Builder(this).setTitle(R.string.btn_pick_model).setSingleChoiceItems(labels, checked) { dialog, which ->
            model = items[which].first; Prefs.setModel(this, model); updateModelLabel(); dialog.dismiss()
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * The picker's answer comes back in onActivityResult under REQ_IMAGE.
     */
    private fun pickImage() { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { addCategory(Intent.CATEGORY_OPENABLE); type = "image/*" }, REQ_IMAGE) }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_IMAGE || resultCode != Activity.RESULT_OK) return
        // The uploading check stops a second image from being prepared at the same time.
        val uri = data?.data ?: return; if (uploading) return; uploading = true
        findViewById<Button>(R.id.btnSend).isEnabled = false; findViewById<Button>(R.id.btnImage).isEnabled = false
        toast("开始上传图片…")
        // Decoding and compression run off the main thread, and every view change is posted back
        // with runOnUiThread.
        Thread {
            try {
                val prepared = prepareImage(uri)
                runOnUiThread {
                    uploading = false; findViewById<Button>(R.id.btnSend).isEnabled = true; findViewById<Button>(R.id.btnImage).isEnabled = true
                    // A null result means prepareImage has already shown the reason.
                    if (prepared == null) { clearImage(); return@runOnUiThread }
                    val (b64, preview, label) = prepared; imageB64 = b64
                    findViewById<ImageView>(R.id.ivPreview).setImageBitmap(preview); findViewById<TextView>(R.id.tvImageName).text = label
                    findViewById<LinearLayout>(R.id.imageRow).visibility = View.VISIBLE; toast("图片上传完成，可发送")
                }
            } catch (e: Exception) {
                // A failure resets the buttons and the flag the same way the success path does,
                // then drops any attachment.
                runOnUiThread { uploading = false; findViewById<Button>(R.id.btnSend).isEnabled = true; findViewById<Button>(R.id.btnImage).isEnabled = true; toast("图片处理失败: ${e.message}"); clearImage() }
            }
        }.start()
    }
    private fun clearImage() { imageB64 = null; findViewById<LinearLayout>(R.id.imageRow).visibility = View.GONE; findViewById<ImageView>(R.id.ivPreview).setImageBitmap(null); findViewById<TextView>(R.id.tvImageName).text = "" }

    /**
     * Returns the data URL, a preview bitmap and a display label, or null after it has shown a
     * reason.
     */
    private fun prepareImage(uri: Uri): Triple<String, Bitmap, String>? {
        val cr = contentResolver
        var bmp: Bitmap? = null
        try {
            // The first pass reads only the dimensions, without allocating pixels.
            val opts = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opts) }
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                // inSampleSize is the integer part of the longest side divided by 2000, and
                // BitmapFactory rounds it down to a power of two. For example, 6000x4000 gives 3,
                // which decodes as 2 to 3000x2000. A 1500-pixel image gives 0, which is raised to
                // 1.
                val opts2 = android.graphics.BitmapFactory.Options().apply { inSampleSize = maxOf(opts.outWidth, opts.outHeight) / 2000; if (inSampleSize < 1) inSampleSize = 1 }
                bmp = try { cr.openInputStream(uri)?.use { android.graphics.BitmapFactory.decodeStream(it, null, opts2) } } catch (_: Exception) { null }
            }
        } catch (_: Exception) {}
        // The longest side is scaled to 2000. For example, 3000x2000 gets s ≈ 0.667 and becomes
        // 2000x1333.
        if (bmp != null) { if (maxOf(bmp.width, bmp.height) > 2000) { val s = 2000f / maxOf(bmp.width, bmp.height); bmp = Bitmap.createScaledBitmap(bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true) } }
        // Undecodable image: send the original bytes with a blank placeholder preview
        else { var origBytes: ByteArray? = null; try { origBytes = cr.openInputStream(uri)?.use { it.readBytes() } } catch (_: Exception) {}
            // These bytes are sent unchanged, so the size limit is applied to them directly.
            if (origBytes != null && origBytes.isNotEmpty()) { if (origBytes.size > MAX_IMAGE_BYTES) { toast(getString(R.string.msg_image_too_large)); return null }
                // The type falls back to image/png when the resolver reports none, and the preview
                // is a blank 48x48 bitmap.
                val mime = cr.getType(uri) ?: "image/png"; bmp = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
                // This early return skips the 50x50 check and the JPEG re-encode.
                return Triple("data:$mime;base64," + Base64.encodeToString(origBytes, Base64.NO_WRAP), bmp, "图片 ${origBytes.size / 1024}KB") }
        }
        // This is reached when the image could not be decoded and the raw bytes were missing or
        // empty.
        if (bmp == null) { toast("无法读取图片"); return null }
        // The check applies after downscaling. For example, 4000x60 scales by 0.5 to 2000x30 and
        // is rejected.
        if (bmp.width < 50 || bmp.height < 50) { toast("图片太小，至少 50x50"); return null }
        // The image is re-encoded as JPEG at quality 85, which drops any transparency.
        val bytes = ByteArrayOutputStream().apply { bmp.compress(Bitmap.CompressFormat.JPEG, 85, this) }.toByteArray()
        if (bytes.size > MAX_IMAGE_BYTES) { toast(getString(R.string.msg_image_too_large)); return null }
        // KB is found by integer division, so a label reads like "图片 2000x1333 512KB".
        return Triple("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), bmp, "图片 ${bmp.width}x${bmp.height} ${bytes.size / 1024}KB")
    }
    // prepareImage runs on a worker thread, so toasts are posted to the UI thread
    private fun toast(s: String) = runOnUiThread { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }
}
