package ralsano;

import android.content.Intent;

import org.json.JSONObject;

/**
 * 充电策略抽象，充电策略中需要的方法抽象
 */
public interface ChargeStrategy {

    /**
     * 亮屏广播转发给策略
     */
    void onStop();

    /**
     * 充电状态改变回调
     */
    void onBatteryChanged(Intent intent);

    /**
     * 节能充电开关变化时调用
     */
    void onPause();

    /**
     * 拔出充电器回调
     */
    void onPowerDisconnected(Intent intent);


    /**
     * aie请求结果
     */
    void onRequestResult(JSONObject jsonObject);


    /**
     * 同步充电器连接状态给策略
     */
    void setPlugged(boolean pluggedIn);

    /**
     * 解锁屏幕的广播
     */
    void onResume();


    /**
     * 智能停充继续充电广播
     */
    default void onUserPresent() {
    }


    /**
     * 智能充电开启广播
     */
    default void onRestart() {
    }


    /**
     * 每分钟时间广播
     */
    default void onTimeTick() {
    }

    /**
     * 闹钟变化广播
     */
    default void onAlarm() {
    }


    /**
     * 智能充电 v2 开启广播
     */
    default void onOptimize() {
    }
}
