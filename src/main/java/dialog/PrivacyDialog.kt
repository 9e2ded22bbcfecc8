/*
 * Shows a fixed-text, non-cancelable privacy agreement alert each time show is called. The agree
 * button runs onPrivacyAgreed, the disagree button runs onPrivacyDisagreed, and the back key
 * closes nothing.
 */
package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * 首次启动的隐私政策确认框
 */
class PrivacyDialog(
    private val context: Context,
    private val onPrivacyAgreed: () -> Unit,
    private val onPrivacyDisagreed: () -> Unit
) {
    fun show() {
        AlertDialog.Builder(context)
            .setTitle("用户协议与隐私政策")
            .setMessage("请阅读并同意用户协议与隐私政策后继续使用。")
            .setCancelable(false)
            .setPositiveButton("同意") { _, _ -> onPrivacyAgreed() }
            .setNegativeButton("不同意") { _, _ -> onPrivacyDisagreed() }
            .show()
    }
}
