package ralsano;

/**
 * 充电状态回调，策略将外部需要的操作通过状态回调给外部
 */
public interface ChargeStateListener {


    /**
     * 策略停止回调
     */
    void onStopCharge();

    /**
     * 停充或恢复充电回调
     *
     * @param charging 是否是停充
     */
    default void onChargeResult(boolean charging, boolean aieRealCharging, boolean needUpdateStatus) {
    }
}
