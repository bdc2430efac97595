/*
 * Singleton entry point of an analytics SDK, with a required call order: preInit stores the
 * Application, then init validates and persists appId, appKey, the optional user id and the VIP
 * value, then initSuc marks the SDK ready. initSuc then fetches remote config, starts reporting
 * when CommUtil.isOverseas() is false, and starts the cache upload schedule. Tracking calls go to
 * ReportHelper. User state is kept in DataStoreUtil under fixed keys shared by setUserId, onLogin,
 * onLogout and clearUserId, which also pass login changes to an optional adapter held by
 * ThirdPartyManager. The "zt" identifier can be read directly or requested with a callback that
 * waits in ztCallbackList until ztUpdate or a 3-second fallback delivers it.
 */
package com.smart.analytics.sdk.core

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper

import com.smart.analytics.sdk.core.config.AnalyticsInitConfig
import com.smart.analytics.sdk.core.config.CrashHandler
import com.smart.analytics.sdk.core.config.Lifecycle
import com.smart.analytics.sdk.core.config.SdkConfigManager
import com.smart.analytics.sdk.core.data.CacheHelper
import com.smart.analytics.sdk.core.data.CommonCallback
import com.smart.analytics.sdk.core.data.DataStoreUtil
import com.smart.analytics.sdk.core.data.ReportBehavior
import com.smart.analytics.sdk.core.data.ReportHelper
import com.smart.analytics.sdk.core.data.TrackLog
import com.smart.analytics.sdk.core.deviceid.DeviceIDHelper
import com.smart.analytics.sdk.core.helper.IDataSaveHelper
import com.smart.analytics.sdk.core.helper.IDeviceIdHelper
import com.smart.analytics.sdk.core.thirdparty.ThirdPartyManager
import com.smart.analytics.sdk.core.thirdparty.adapter.IBDConvertAdapter
import com.smart.analytics.sdk.core.thirdparty.adapter.IThinkingDataAdapter
import com.smart.analytics.sdk.core.thirdparty.model.ZTTAConfig
import com.smart.analytics.sdk.core.thirdparty.model.ZtBDConfig
import com.smart.analytics.sdk.core.utils.CommUtil
import com.smart.analytics.sdk.core.utils.DeviceUtils
import com.smart.analytics.sdk.core.utils.LogUtils
import com.smart.analytics.sdk.core.utils.NetWorkUtils
import com.smart.analytics.sdk.core.utils.SPUtils
import com.smart.analytics.sdk.core.utils.TimeUtils
import com.smart.analytics.sdk.deviceid.OAIDHelper

object AnalyticsSdk {

    private const val TAG = "AnalyticsSdk"

    /**
     * Set only by preInit; because it is lateinit, reading it before preInit (for example in
     * enableThinkingData) throws UninitializedPropertyAccessException.
     */
    lateinit var app: Application
        private set

    /**
     * Keeps the default config until init passes validation; enableThinkingData reads appId and
     * userId from here, so calling it before init passes default values.
     */
    var initConfig = AnalyticsInitConfig.getDefaultObj()
        private set

    /**
     * Holds the getZt callbacks that are still waiting; ztUpdate empties it, and the delayed
     * offline fallback removes single entries.
     */
    private val ztCallbackList = mutableListOf<(String) -> Unit>()
    var isInit = false
        private set
    /**
     * init checks this flag and refuses to run while it is false.
     */
    var isPreInit = false
    /**
     * Once set to true it is never reset, so the BD adapter init in bDConvertInit runs at most
     * once per process.
     */
    private var hasPost = false
    /**
     * Default persistence delegates every operation to SPUtils; setDataSaveHelper swaps in another
     * implementation.
     */
    internal var dataSaveHelper: IDataSaveHelper = object : IDataSaveHelper {
        override fun getValue(key: String, defValue: Any): Any {
            return SPUtils.getValue(key, defValue)
        }

        override fun saveValue(key: String, value: Any) {
            SPUtils.saveValue(key, value)
        }

        override fun remove(key: String) {
            SPUtils.remove(key)
        }

        override fun clearAll() {
            SPUtils.clear()
        }

    }
    /**
     * The default object overrides nothing, so it relies on IDeviceIdHelper's own members;
     * bDConvertInit reads androidId() from whichever helper is set.
     */
    @JvmStatic
    var deviceIdHelper: IDeviceIdHelper = object : IDeviceIdHelper {
    }
        private set

    @JvmStatic
    fun appTrack(
        trackLog: TrackLog? = null,
        cacheEnable: Boolean = true,
        callback: CommonCallback<String>? = null
    ) {
        LogUtils.d(TAG, "appTrack: trackLog = $trackLog, cacheEnable = $cacheEnable")
        ReportHelper.appTrack(trackLog, cacheEnable, callback)
    }

    /**
     * 自定义上报的接口
     * @param behavior 行为日志参数
     * @param startTime 自定义事件开始时间
     * @param endTime 自定义事件结束时间
     * @param cacheEnable 是否启用缓存发送，默认true
     */
    @JvmStatic
    fun appTrackCus(
        behavior: ReportBehavior,
        startTime: Long = TimeUtils.getAnalysisTime(),
        endTime: Long = TimeUtils.getAnalysisTime(),
        cacheEnable: Boolean = true,
        callback: CommonCallback<String>? = null
    ) {
        // Each default time is computed separately by TimeUtils.getAnalysisTime() when the call is
        // made; the built TrackLog then takes the normal appTrack path.
        appTrack(
            ReportHelper.createTrackLog(behavior, startTime, endTime),
            cacheEnable, callback
        )
    }

    @JvmStatic
    fun clearUserId() {
        // Only the user id is removed here; onLogout also removes the stored VIP value.
        DataStoreUtil.remove("NT_ANALYTICS_USER_ID")
        ThirdPartyManager.mThinkingDataAdapter?.logout()
    }

    /**
     * 校验并保存初始化配置，需先调用preInit
     */
    @JvmStatic
    fun init(config: AnalyticsInitConfig): Boolean {
        LogUtils.d(TAG, "init: config = $config")
        // Order rule: without an earlier preInit, init returns false and stores nothing.
        if (!isPreInit) {
            LogUtils.e(TAG, "init: 需要先预初始化")
            return false
        }
        // isBlank also rejects values made only of whitespace.
        if (config.appId.isBlank()) {
            LogUtils.e(TAG, "init: appId不能为空")
            return false
        }
        if (config.appKey.isBlank()) {
            LogUtils.e(TAG, "init: appKey不能为空")
            return false
        }
        DataStoreUtil.saveValue("NT_ANALYTICS_APPID", config.appId)
        DataStoreUtil.saveValue("NT_ANALYTICS_APPKEY", config.appKey)
        // A null userId or isVip leaves any value already stored untouched, so a value kept from
        // an earlier session remains.
        config.userId?.let {
            DataStoreUtil.saveValue("NT_ANALYTICS_USER_ID", it)
        }
        config.isVip?.let {
            DataStoreUtil.saveValue("NT_ANALYTICS_VIP", it.toInt())
        }
        // The config is replaced only after all checks have passed.
        this.initConfig = config
        NetWorkUtils.registerNetStatus()
        // Network work does not start here; it waits for initSuc, which writes privacy_agree again
        // and then starts fetching and reporting.
        DataStoreUtil.saveValue("privacy_agree", true)
        return true
    }

    /**
     * 标记初始化成功并开启配置拉取与上报
     */
    @JvmStatic
    fun initSuc() {
        LogUtils.d(TAG, "initSuc: 初始化成功")
        // isInit is set without checking whether init succeeded.
        isInit = true
        setPrivacyAgree()
    }

    @JvmStatic
    fun onLogout() {
        ThirdPartyManager.mThinkingDataAdapter?.logout()
        DataStoreUtil.remove("NT_ANALYTICS_USER_ID")
        DataStoreUtil.remove("NT_ANALYTICS_VIP")
    }

    @JvmStatic
    fun preInit(application: Application) {
        LogUtils.d(TAG, "preInit: 预初始")
        this.app = application
        Lifecycle.registerActivityLifecycle()
        CrashHandler.register()
        isPreInit = true
    }

    private fun setPrivacyAgree(isAgree: Boolean = true) {
        LogUtils.d(TAG, "setPrivacyAgree: isAgree = $isAgree")
        DataStoreUtil.saveValue("privacy_agree", isAgree)
        if (isAgree) {
            // Steps run in this order: remote config fetch, then report init (skipped when
            // overseas), then the scheduled cache task.
            SdkConfigManager.getSdkConfigByNetwork()
            if (!CommUtil.isOverseas()) {
                ReportHelper.initReport()
            }
            CacheHelper.startScheduledTask()
        }
    }

    @JvmStatic
    fun setUserId(userId: String) {
        // Comparing with the stored id means repeating the same id does not log the adapter in
        // again; onLogin always logs in.
        if (userId != DataStoreUtil.getString("NT_ANALYTICS_USER_ID")) {
            DataStoreUtil.saveValue("NT_ANALYTICS_USER_ID", userId)
            ThirdPartyManager.mThinkingDataAdapter?.login(userId)
        }
    }

    @JvmStatic
    fun setVip(vip: Int) {
        DataStoreUtil.saveValue("NT_ANALYTICS_VIP", vip)
    }

    fun bDConvertInit(activity: Activity) {
        LogUtils.d(TAG, "bDConvertInit: hasPost = $hasPost")
        // All three conditions must hold: privacy agreed, no earlier post, and OAID already
        // obtained. hasPost is set before the adapter call.
        if (CommUtil.isPrivacyAgree() && !hasPost && OAIDHelper.hasGetOAID()) {
            hasPost = true
            ThirdPartyManager.mBdControllerAdapter?.init(
                activity, ZtBDConfig(
                    { DeviceUtils.getOaid() },
                    { deviceIdHelper.androidId().toString() },
                    LogUtils.isDebug(), true
                )
            )
        }
    }

    fun bDConvertPost() {
        // When no current Activity is held, nothing happens, and a later bDConvertPost call is
        // needed.
        val activity = Lifecycle.mActivity?.get()
        LogUtils.d(TAG, "bDConvertPost: activity = $activity")
        activity?.let { bDConvertInit(it) }
    }

    fun enableBDConvert(adapter: IBDConvertAdapter) {
        LogUtils.d(TAG, "enableBDConvert: adapter = $adapter")
        ThirdPartyManager.setBdControllerAdapter(adapter)
        // The adapter is registered first, so the attempt right after can use it.
        bDConvertPost()
    }

    fun enableThinkingData(adapter: IThinkingDataAdapter, config: ZTTAConfig) {
        ThirdPartyManager.setThinkingDataAdapter(adapter)
        // The channel comes from the stored NT_ANALYTICS_CHANNEL value, and the server zt is the
        // last saved one.
        ThirdPartyManager.mThinkingDataAdapter?.init(
            app, initConfig.appId,
            DataStoreUtil.getString("NT_ANALYTICS_CHANNEL"), LogUtils.isDebug(), config,
            getServerZt(), initConfig.userId
        )
    }

    fun setDataSaveHelper(dataSaveHelper: IDataSaveHelper) {
        this.dataSaveHelper = dataSaveHelper
    }

    fun setDeviceIdHelper(deviceIdHelper: IDeviceIdHelper) {
        this.deviceIdHelper = deviceIdHelper
    }

    fun getServerZt(): String {
        return DeviceIDHelper.getSaveServerZt()
    }

    fun getZt(): String {
        // Returns an empty string instead of an id until privacy has been agreed.
        if (!CommUtil.isPrivacyAgree()) {
            LogUtils.e(TAG, "getZt: 未同意隐私政策")
            return ""
        }
        return DeviceIDHelper.getZt()
    }

    fun getZtId(): String {
        if (!CommUtil.isPrivacyAgree()) {
            LogUtils.e(TAG, "getZt: 请同意隐私政策后调用")
            return ""
        }
        return DeviceIDHelper.getSaveZtId()
    }

    fun ztUpdate(zt: String) {
        LogUtils.d(TAG, "ztUpdate：zt = $zt")
        // Each callback is posted to the main looper on its own. The list is then cleared, so the
        // 3-second fallback in getZt finds no entry and does not call back twice.
        ztCallbackList.forEach {
            Handler(Looper.getMainLooper()).post {
                it.invoke(zt)
            }
        }
        ztCallbackList.clear()
        // The adapter's distinct id is set after the callbacks are posted, not after they run.
        ThirdPartyManager.mThinkingDataAdapter?.setDistinctId(zt)
    }

    fun onLogin(userId: String, vip: Int) {
        ThirdPartyManager.mThinkingDataAdapter?.login(userId)
        DataStoreUtil.saveValue("NT_ANALYTICS_USER_ID", userId)
        DataStoreUtil.saveValue("NT_ANALYTICS_VIP", vip)
    }

    fun getZt(onZtResult: (zt: String) -> Unit) {
        val serverZt = getServerZt()
        // A saved server zt is returned at once on the caller's thread, not posted to the main
        // thread.
        if (serverZt.isNotBlank()) {
            LogUtils.d(TAG, "getZt：异步方法, serverZt = $serverZt")
            onZtResult.invoke(serverZt)
            return
        }
        if (!NetWorkUtils.isNetAvailable()) {
            LogUtils.d(TAG, "getZt：异步方法, 网络不可用")
            // Example: offline at 0 s, the callback is queued. If ztUpdate runs at 1 s, the
            // callback gets the new zt and the list is cleared, so at 3 s contains is false. If no
            // update comes, at 3 s it gets getServerZt(), which may still be blank.
            ztCallbackList.add(onZtResult)
            // 网络不可用时3秒后用已保存的zt回调，未被ztUpdate处理过才回调
            Handler(Looper.getMainLooper()).postDelayed({
                if (ztCallbackList.contains(onZtResult)) {
                    onZtResult.invoke(getServerZt())
                    ztCallbackList.remove(onZtResult)
                }
            }, 3000)
            return
        }
        LogUtils.d(TAG, "getZt：异步方法, 等待返回")
        // When online there is no timeout; the callback waits only for ztUpdate.
        ztCallbackList.add(onZtResult)
    }
}
