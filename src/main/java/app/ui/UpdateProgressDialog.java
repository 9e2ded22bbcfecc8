/*
 * A horizontal progress dialog scaled from 0 to 100 that the back key cannot dismiss, so the code
 * that shows it must also close it.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 更新进度对话框
 */
public final class UpdateProgressDialog extends ProgressDialog {

    public UpdateProgressDialog(Context context) {
        super(context);
        setProgressStyle(STYLE_HORIZONTAL);
        setMax(100);
        setCancelable(false);
    }
}
