/*
 * Shows a non-cancelable alert that explains a permission request. Each call to show builds a new
 * dialog. The positive button runs onConfirm and the negative button runs onCancel, and the back
 * key does not close the dialog.
 */
package dialog

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * 申请权限前的说明框
 */
class PermissionDialog(
    private val context: Context,
    private val title: String,
    private val message: String,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit
) {
    fun show() {
        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("去授权") { _, _ -> onConfirm() }
            .setNegativeButton("取消") { _, _ -> onCancel() }
            .show()
    }
}
