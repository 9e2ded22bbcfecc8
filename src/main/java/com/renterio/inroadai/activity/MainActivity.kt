/*
 * Hosts a mini-program as the app's main screen and runs the startup flow that leads to it. On
 * first launch a privacy dialog must be accepted first. After that, a version check chooses one of
 * three paths: open the app-update screen, download a mini-program update, or open the
 * mini-program directly. Every event the mini-program sends arrives in one SDK callback and is
 * routed to login, camera, album, permission, server-address or SSE handling, and SSE results go
 * back to it as events. The flags uniAppOpened, versionChecking, exitRequested and
 * downloadFinished are shared by these paths and stop overlapping checks or repeated opens.
 */
package com.renterio.inroadai.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.alibaba.fastjson.JSONObject
import com.renterio.inroadai.App
import com.renterio.inroadai.R
import dialog.PrivacyDialog
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.DCUniMPJSCallback
import app.http.UrlBuilder
import app.http.HttpClient
import app.http.UploadConfig
import app.upgrade.VersionChecker
import app.uniapp.AppPrefs
import app.uniapp.LogUtils
import app.uniapp.UniAppUpdater
import app.uniapp.UniMpLauncher

class MainActivity : AppCompatActivity() {

    private lateinit var versionCheckService: VersionChecker
    /**
     * Set by the delayed open task and cleared by the ten-second reset or by SDK polling; while
     * true, checkVersion and scheduleOpenUniApp return at once.
     */
    private var uniAppOpened = false
    private lateinit var uniAppUpdater: UniAppUpdater
    /**
     * Assigned from openUniMP in scheduleOpenUniApp; closeUniAppIfRunning and onDestroy check
     * isInitialized before using it.
     */
    lateinit var uniApp: IUniMP
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var loadingTextView: TextView
    /**
     * True while a check is in flight, so a second trigger (privacy agreement, getCodeData or
     * versionCheck) does not start another.
     */
    private var versionChecking = false
    /**
     * Set only by the mini-program close callback; afterwards checks and opens are refused, and
     * returning to the foreground finishes the activity.
     */
    private var exitRequested = false
    /**
     * Set when a mini-program update download succeeds; while true the close callback skips the
     * exit path, and every callback run clears it again.
     */
    private var downloadFinished = false
    private var sseCallback: DCUniMPJSCallback? = null

    private var TAG: String = "MainActivity"


    //sse
    private fun stopSse() {
        // Closes the shared client's event source; reached from stream close or error, the
        // closeSSERequest event and onDestroy.
        LogUtils.companion.error(TAG, "SSE stopSSEConnection")
        HttpClient.companion.getInstance().closeEventSource()

    }
    /**
     * Opens an event stream through the shared HttpClient and turns each listener callback into a
     * mini-program event whose payload names it under sseEvent, so the mini-program can tell open,
     * data, close and error apart.
     */
    private fun startSse(url: String, data: Map<String, Any?>, headerData: Map<String, String>) {
        val sseListener = object : HttpClient.SseListener {
            override fun onOpen() {
                LogUtils.companion.error(TAG, "SSE连接已建立")

                val callbackData = mapOf("sseEvent" to "onOpen")
                sendEventToUniApp("onOpen", JSONObject(callbackData) )

            }

            override fun onEvent(name: String?, data: String) {
                // The match uses backslash-escaped quotes, so only data holding the message marker
                // inside an escaped JSON string is forwarded, with its raw text unchanged; every
                // other event is dropped without notice.
                if(data.contains("\\\"event\\\": \\\"message\\\"")){
                    val callbackData = mapOf(
                        "sseEvent" to "onReceive",
                        "data" to data
                    )
                    sendEventToUniApp("onReceive", JSONObject(callbackData) )

                }
            }

            override fun onClosed() {
                LogUtils.companion.error(TAG, "SSE连接已关闭")
                val callbackData = mapOf("sseEvent" to "onClose")
                // The event is sent before stopSse, so the mini-program hears of the close before
                // the client's source is released.
                sendEventToUniApp("onClose", JSONObject(callbackData) )
                stopSse()
            }

            override fun onError(errorMessage: String) {
                LogUtils.companion.error(TAG, "SSE错误: $errorMessage")
                val callbackData = mapOf(
                    "sseEvent" to "onError",
                    "data" to errorMessage
                )
                sendEventToUniApp("onError", JSONObject(callbackData))
                stopSse()
            }
        }
        HttpClient.companion.getInstance().openSse(url, headerData, data, sseListener)
    }

    private fun sendEventToUniApp(event: String, data: JSONObject) {
        // Goes to the currently opened mini-program instance, so uniApp must already have been
        // assigned by an open.
        uniApp.sendUniMPEvent(event, data)
    }


    private fun handleSseRequest(data: Any?) {
        // 请求数据带有 Authorization 令牌，不写入日志原文
        Log.d(TAG, "sendSSERequest")
        // The url is read from the top level, the body fields from data and the token from
        // header.Authorization; any missing key throws JSONException out of the event callback,
        // and the stream is not started.
        val jsonObject = org.json.JSONObject(data.toString())
        val requestUrl = jsonObject.getString("url")
        val id = jsonObject.getJSONObject("data").getString("capabilityId")
        val model = jsonObject.getJSONObject("data").getString("model")
        val question = jsonObject.getJSONObject("data").getString("query")
        // inputs is placed in the map as an org.json object; how it is serialized is left to
        // HttpClient.openSse.
        val inputJsonObject: org.json.JSONObject? = jsonObject.getJSONObject("data").getJSONObject("inputs")
        val conversationId = jsonObject.getJSONObject("data").getString("conversation_id")
        // response_mode is always streaming, whatever the mini-program sent.
        val requestData = mapOf(
            "capabilityId" to id,
            "model" to model,
            "inputs" to inputJsonObject ,
            "query" to question,
            "response_mode" to "streaming",
            "conversation_id" to conversationId
        )
        val header = jsonObject.getJSONObject("header").getString("Authorization")
        val requestHeader = mapOf(
            "Authorization" to header,
        )
        startSse(requestUrl, requestData, requestHeader)
    }

    private fun setupEdgeToEdge() {
        // Content draws under the system bars, and the root is then padded by the bar insets so
        // the loading views stay clear of them; returning CONSUMED stops child views from applying
        // the same insets again.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val rootView = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun setSystemBarsLightAppearance() {
        // Light status and navigation bar icons are requested only on API 35 and later; older
        // versions keep the theme's appearance, and a null controller changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val controller = window.decorView.windowInsetsController?.let {
                WindowInsetsControllerCompat.toWindowInsetsControllerCompat(it)
            }
            controller?.apply {
                isAppearanceLightStatusBars = true
                isAppearanceLightNavigationBars = true
            }
        }
    }

    private fun bindViews() {
        loadingProgressBar = findViewById(R.id.loading_progress)
        loadingTextView = findViewById(R.id.loading_text)
        loadingTextView.text = "正在加载，请稍候..."
    }

    private fun setupUniAppCallbacks() {
        // One global handler receives every mini-program event; after the switch, unless a branch
        // threw, the callback is handed to UniMpLauncher with this activity, whatever the event
        // was.
        DCUniMPSDK.getInstance().setOnUniMPEventCallBack(object : IOnUniMPEventCallBack {
            override fun onUniMPEventReceive(appid: String?, event: String?, data: Any?, callback: DCUniMPJSCallback?) {

                // SSE 请求数据带有 Authorization 令牌，不写入日志原文
                val loggedData = if (event == "sendSSERequest") "***" else data
                Log.d("UniAppSDK", "onUniMPEventReceive    event=$event appid=${appid} data=${loggedData}")

                when (event) {
                    "getPhoneToken" -> showOneKeyLoginPage()
                    "getCodeData" ->  {
                        Log.d("UniAppSDK", "getCodeData event 的data$data")
                        // This throws JSONException if data is null or lacks either key. In that
                        // case the preferences and environment are left unchanged.
                        val dataJson = org.json.JSONObject(data.toString())
                        // The server address is stored in preferences and UrlBuilder, and the
                        // upload URL in preferences and UploadConfig, before checkVersion runs.
                        // That check still returns at once while another check runs or within ten
                        // seconds of an open.
                        val server_address = dataJson.getString("serveraddress")
                        val upload_url = dataJson.getString("uploadurl")
                        Log.d("UniAppSDK", "onUniMPEventReceive  serveraddress=$server_address  uploadUrl=$upload_url")
                        AppPrefs.instance.setBaseUrl(server_address)
                        AppPrefs.instance.setUploadUrl(upload_url)
                        UploadConfig.instance.setBaseUrl(upload_url)
                        // 将 UrlBuilder 切换到当前输入的服务器地址
                        UrlBuilder.setEnvironment(this@MainActivity, UrlBuilder.Environment.PROD, server_address)
                        checkVersion()
                    }

                    "openCamera" -> {
                        // 打开相机
                        Log.d("UniAppSDK", "openCamera event 的data$data")
                        val dataJson = org.json.JSONObject(data.toString())
                        // config.imagetype is passed to TransparentActivity with a boolean extra
                        // naming the action; the album branch differs only in that extra.
                        val configJson = dataJson.getJSONObject("config")
                        val mImagetype = configJson.getString("imagetype")
                        Log.d("UniAppSDK", "onUniMPEventReceive  mImagetype=$mImagetype")
                        // 打开相机 Activity
                        val intent = Intent(this@MainActivity, TransparentActivity::class.java)
                        intent.putExtra("openCamera", true)
                        intent.putExtra("mImagetype", mImagetype)
                        startActivity(intent)
                    }

                    "openAlbum" -> {
                        // 打开相册
                        Log.d("UniAppSDK", "openAlbum event 的data$data")
                        val dataJson = org.json.JSONObject(data.toString())
                        val configJson = dataJson.getJSONObject("config")
                        val mImagetype = configJson.getString("imagetype")
                        Log.d("UniAppSDK", "onUniMPEventReceive  mImagetype=$mImagetype")
                        // 打开相册 Activity
                        val intent = Intent(this@MainActivity, TransparentActivity::class.java)
                        intent.putExtra("openAlbum", true)
                        intent.putExtra("mImagetype", mImagetype)
                        startActivity(intent)
                    }

                    "versionCheck" -> {
                        // 版本检查
                        Log.d("MainActivity 收到检查事件", "开始版本检查")
                        checkVersion()
                    }

                    "checkMPermission" -> {
                        // 检查所有权限并一次性请求
                        Log.d("MainActivity 收到检查授权", "检查授权")
                        requestPermissions()
                    }

                    "sendSSERequest" -> {
                        // 发送sse请求
                        sseCallback = callback
                        handleSseRequest(data)
                    }
                    "closeSSERequest" -> {
                        // 中断sse请求
                        stopSse()
                    }
                }
                UniMpLauncher.companion.getInstance().attach(this@MainActivity, callback)
            }
        })
    }

    private fun showOneKeyLoginPage() {
        val intent = Intent(this, OneKeyLoginActivity::class.java)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupEdgeToEdge()

        setSystemBarsLightAppearance()
        setContentView(R.layout.activity_loading)
        bindViews()
        versionCheckService = VersionChecker(this)
        uniAppUpdater = UniAppUpdater(this)
        setupUniAppCallbacks()
        // Only the stored value "1" counts as accepted. Otherwise the dialog decides: agreeing
        // stores the mark, initializes one-key login and then starts the check, while refusing
        // finishes the activity.
        if (!"1".equals(AppPrefs.instance.getFirstInstall())) {
            PrivacyDialog(
                context = this,
                onPrivacyAgreed = {
                    // 标记已同意隐私
                    AppPrefs.instance.markFirstInstall()
                    // 初始化阿里一键登录SDK
                    (application as App).initAliOneKeyLogin()

                    // 继续后续流程（版本检查等）
                    checkVersion()
                },
                onPrivacyDisagreed = {
                    // 退出APP
                    finish()
                }
            ).show()
        } else {
            // 已同意过隐私，直接走原有流程
            checkVersion()
        }


    }

    /**
     * Entry to the startup flow, reached from onCreate, the privacy dialog, getCodeData and
     * versionCheck; the three flags turn repeated triggers into no-ops. Every outcome clears
     * versionChecking except the update-download path, where it stays set until the delayed open
     * task in scheduleOpenUniApp clears it.
     */
    private fun checkVersion() {
        if (exitRequested || versionChecking || uniAppOpened) return

        Log.d("MainActivity 收到检查事件", "版本检查中...");

        versionChecking = true
        loadingTextView.text = "正在检查版本..."
        // 由服务处理版本检查与更新流程，Activity只负责UI文本显示
        versionCheckService.checkVersion(object : VersionChecker.UpdateCallback {
            override fun onAppUpdate(downloadUrl: String, versionName: String, updateDesc: String) {
                versionChecking = false
                // View work is posted with runOnUiThread, so it runs on the main thread whichever
                // thread the callback uses.
                runOnUiThread {
                    loadingTextView.text = "发现APP新版本 $versionName，即将更新..."
                    // The mini-program is not opened on this path; the update screen takes over.
                    versionCheckService.openUpdateActivity(downloadUrl, versionName, updateDesc)
                }
            }

            override fun onUniAppUpdate(downloadUrl: String, versionName: String) {
                // The update only proceeds when no mini-program runs or it was closed successfully.
                // Otherwise the check ends as a failed one does: the mini-program is opened and
                // checkVersion may run again.
                if (closeUniAppIfRunning() && !uniAppOpened) {
                    runOnUiThread {
                        loadingTextView.text = "发现新版本 $versionName，正在更新..."
                        updateUniApp(downloadUrl, versionName)
                    }
                } else {
                    versionChecking = false
                    runOnUiThread { scheduleOpenUniApp() }
                }
            }

            override fun onUpToDate() {
                versionChecking = false
                runOnUiThread {
                    loadingTextView.text = "正在准备启动..."
                    scheduleOpenUniApp()
                }
            }

            override fun onError(error: String) {
                versionChecking = false
                Log.e("VersionCheck", "版本检查失败: $error")
                runOnUiThread {
                    loadingTextView.text = "正在准备启动..."
                    scheduleOpenUniApp()
                }
            }
        })
    }

    /**
     * Answers whether an update may proceed. It returns true when no instance was ever assigned or
     * none is running. A running instance is closed only while uniAppOpened is false, and the
     * close result is returned. A running instance within the ten-second open window gives false.
     */
    private fun closeUniAppIfRunning(): Boolean {
        if (!::uniApp.isInitialized) return true
        if (uniApp.isRuning && !uniAppOpened) {
            val closeResult = uniApp.closeUniMP()
            if (!closeResult) {
                Log.e("VersionCheck", "uniapp 关闭失败")
            }
            return closeResult
        }
        return !uniApp.isRuning
    }

    private fun scheduleOpenUniApp() {
        // Posts two tasks on the main looper: the open after one second and a reset of
        // uniAppOpened after ten seconds. uniAppOpened is only set inside the first task, so two
        // calls within that second both post opens. For example, an open at t=0 blocks repeats
        // from t=1s until the reset at t=10s, which runs even if the open failed.
        if (exitRequested || uniAppOpened) return

        Handler(Looper.getMainLooper()).postDelayed({
            try {
                if (DCUniMPSDK.getInstance().isInitialize()) {
                    loadingTextView.text = "即将进入应用..."
                    // baseContext is passed as the opening context, and the returned handle
                    // replaces any earlier one.
                    uniApp = DCUniMPSDK.getInstance().openUniMP(baseContext, "__UNI__0000000")
                    Log.i(TAG, "uniapp 已启动 ")

                    // 设置关闭回调
                    DCUniMPSDK.getInstance().setUniMPOnCloseCallBack { logMessage ->
                        if (!downloadFinished) {
                            exitRequested = true
                            uniAppOpened = false
                            loadingTextView.text = "即将退出应用..."
                            finish()
                            System.exit(0)
                            Log.d("unimpaa", "closeUniapp: $logMessage")
                        }
                        downloadFinished = false
                    }
                } else {
                    loadingTextView.text = "正在初始化，请稍候..."
                    scheduleSdkCheck()

                }
                // Both flags are set even in the not-yet-initialized branch, so later
                // scheduleOpenUniApp calls return early until the ten-second reset below. The
                // polling in scheduleSdkCheck clears uniAppOpened, then calls scheduleOpenUniApp.
                versionChecking = false
                uniAppOpened = true
            } catch (e: Exception) {
                // A failure shows a retry message and clears versionChecking, but leaves
                // uniAppOpened false, so another check or open may run.
                e.printStackTrace()
                Log.e("UniAppError", "启动UniApp失败: ${e.message}")
                loadingTextView.text = "加载失败，请重试"
                versionChecking = false
            }
        }, 1000)

        Handler(Looper.getMainLooper()).postDelayed(
            {

                uniAppOpened = false
            }, 10000
        )


    }

    private fun scheduleSdkCheck() {
        // Polls once per second on the decor view until the SDK reports initialized, with no limit
        // on polls. It then clears uniAppOpened, which the failed open had set, so the guarded
        // open can proceed.
        window.decorView.postDelayed({
            if (DCUniMPSDK.getInstance().isInitialize()) {
                uniAppOpened = false
                scheduleOpenUniApp()
            } else {
                loadingTextView.text = "正在准备资源，请稍候..."
                scheduleSdkCheck()
            }
        }, 1000)
    }

    private fun updateUniApp(downloadUrl: String, versionName: String) {
        // Success marks downloadFinished for the close callback; both success and failure then
        // open the mini-program, so a failed download still leads to an open.
        uniAppUpdater.downloadUpdate(downloadUrl, object : UniAppUpdater.UpdateListener {
            override fun onSuccess() {
                downloadFinished = true
                runOnUiThread {
                    loadingTextView.text = "更新完成，正在启动..."
                    scheduleOpenUniApp()
                }
            }

            override fun onFailure(error: String) {
                Log.e("UniAppUpdate", "UniApp更新失败: $error")
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "UniApp更新失败: $error", Toast.LENGTH_SHORT).show()
                    loadingTextView.text = "正在启动..."
                    scheduleOpenUniApp()
                }
            }

            override fun onDownloadProgress(progress: Int) {
                runOnUiThread {
                    // The percentage goes straight to the bar and label, for example 42 shows
                    // "42%"; the bar's range comes from the layout.
                    loadingProgressBar.progress = progress
                    loadingTextView.text = "正在下载UniApp更新: $progress%"
                }
            }
        })
    }

    private fun requestPermissions() {
        // Requests four network permissions with request code 1, but only when running on API 23
        // or later and targeting 23 or later; if all are already granted, only a log line is
        // written.
        val permissions = arrayOf(
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.CHANGE_NETWORK_STATE
        )

        // 1. 检测Android版本>=6.0 && 目标SDK版本>=23
        var targetSdkVersion = 0
        try {
            // If the package lookup fails, targetSdkVersion stays 0 and the request below is
            // skipped.
            val info = this.packageManager.getPackageInfo(this.packageName, 0)
            targetSdkVersion = info.applicationInfo!!.targetSdkVersion
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                // 2. 检测应用权限范围内是否有未授权的权限
                if (!hasAllPermissions(permissions)) {
                    // 3. 请求权限
                    ActivityCompat.requestPermissions(this, permissions, 1)
                } else {
                    Log.e("err", "所有权限已经授权！")
                }
            }
        } else {
            for (permission in permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    return
                }
            }
        }
    }

    // 4. 判断集合
    private fun hasAllPermissions(permissions: Array<String>): Boolean {
        // Returns false at the first permission not granted; an empty array counts as all granted.
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                // 如果有未授权的权限，则说明没有全部授权
                return false
            }
        }
        // 全部已授权
        return true
    }

    override fun onDestroy() {
        Log.d("MainActivity 版本检查", "onDestroy 版本检查")
        // 确保连接关闭
        stopSse()
        if (::uniApp.isInitialized) {
            uniApp.closeUniMP()
        }
        super.onDestroy()
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("MainActivity 版本检查", "onRestart 版本检查")
        // Once exitRequested is set, coming back to the foreground finishes the activity instead
        // of showing the loading screen again.
        if (exitRequested) {
            loadingTextView.text = "即将退出应用..."
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("MainActivity 版本检查", "onResume 版本检查")
        // The same check as onRestart, because resuming without a restart does not pass through
        // onRestart.
        if (exitRequested) {
            loadingTextView.text = "即将退出应用..."
            finish()
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("MainActivity 版本检查", "onStop 版本检查")

    }

}
