/*
 * Starts MainActivity as a first launch and checks that the Application is App and that
 * App.onCreate has initialised the mini-program SDK. It also checks that the loading text is shown
 * and that the latest dialog, the privacy prompt on a first start, is showing.
 */
package com.renterio.inroadai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.renterio.inroadai.activity.MainActivity;

import io.dcloud.feature.sdk.DCUniMPSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartShowsTheLoadingScreenAndThePrivacyDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(DCUniMPSDK.getInstance().isInitialize());
        TextView text = activity.findViewById(R.id.loading_text);
        assertEquals("正在加载，请稍候...", text.getText().toString());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }
}
