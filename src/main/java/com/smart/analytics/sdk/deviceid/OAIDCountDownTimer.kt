/*
 * Counts down TIME_IN_FUTURE (6000 ms) in TIME_INTERVAL (1000 ms) steps as a fallback that pushes
 * the OAID OAIDHelper has stored to SmartAnalytics.oaidUpdate, in case no SDK callback does so.
 */
package com.smart.analytics.sdk.deviceid

import android.os.CountDownTimer
import com.smart.analytics.sdk.SmartAnalytics
import com.smart.analytics.sdk.core.utils.DeviceUtils
import com.smart.analytics.sdk.core.utils.LogUtils

internal class OAIDCountDownTimer : CountDownTimer(OAIDHelper.TIME_IN_FUTURE, OAIDHelper.TIME_INTERVAL) {
    override fun onFinish() {
        LogUtils.d("OAIDHelper", "countDownTimer: onFinish")

        val oaid = OAIDHelper.getFinalOAID()

        if (!DeviceUtils.isOAIDAvailable(oaid)) {
            LogUtils.e("OAIDHelper", "countDownTimer: onFinish， 无法获取到oaid")
        }
        // This is reached even when the OAID is unusable, so the pushed value may be the empty
        // string from getFinalOAID.
        SmartAnalytics.oaidUpdate(oaid)
    }

    override fun onTick(millisUntilFinished: Long) {
        // Ticks with more than 5000 ms left are ignored. After that, the first usable OAID is
        // pushed and the timer cancelled, so onFinish does not push it a second time.
        if (millisUntilFinished <= 5000L) {
            val oaid = OAIDHelper.getFinalOAID()
            LogUtils.d("OAIDHelper", "countDownTimer: onTick, millisUntilFinished = $millisUntilFinished,oaid = $oaid")
            if (DeviceUtils.isOAIDAvailable(oaid)) {
                SmartAnalytics.oaidUpdate(oaid)
                cancel()
            }
        }
    }
}
