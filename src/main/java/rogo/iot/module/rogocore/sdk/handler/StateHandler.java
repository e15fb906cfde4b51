package rogo.iot.module.rogocore.sdk.handler;

import java.util.Collection;

import rogo.iot.module.platform.callback.SuccessRequestCallback;
import rogo.iot.module.rogocore.sdk.entity.IoTLogSensor;
import rogo.iot.module.rogocore.sdk.entity.IoTObjState;

/**
 * 设备状态及日志传感器处理器
 */
public interface StateHandler {

    // ****************设备状态***************** //

    /**
     * 获取设备信息
     *
     * @param deviceId 设备ID
     * @return 设备状态信息
     */
    IoTObjState getObjState(String deviceId);

    /**
     * 获取集合设备的子设备集合
     *
     * @param objId 设备ID
     */
    Collection<IoTObjState> getSubObjStates(String objId);

    /**
     * 更新设备信息
     *
     * @param deviceId 设备ID
     */
    void pingDeviceState(String deviceId);

    /**
     * 更新设备信息
     *
     * @param deviceId                  设备ID
     * @param successRequestCallback 结果处理
     */
    void pingDeviceState(String deviceId, SuccessRequestCallback successRequestCallback);

    /**
     * 更新集合设备下的子设备
     *
     * @param centreId 设备ID
     */
    void pingDeviceStateWithSubDevice(String centreId);

    /**
     * 更新集合设备下的子设备
     *
     * @param centreId                  集合设备ID
     * @param successRequestCallback 结果处理
     */
    void pingDeviceStateWithSubDevice(String centreId, SuccessRequestCallback successRequestCallback);


    // ****************日志传感器*************** //

    /**
     * 更新日志传感器设备
     *
     * @param objId        设备ID
     * @param logType      日志传感器类型
     */
    void pingLogSensorDevice(String objId, int ctrlId, int logType);

    /**
     * 更新日志传感器设备
     *
     * @param objId        设备ID
     * @param logType      日志传感器类型
     * @param maxSeqNum    最大编号
     * @param lastSeqNum   最小编号
     */
    void pingLogSensorDevice(String objId, int ctrlId, int logType, int maxSeqNum, int lastSeqNum);

    /**
     * 获得日志传感器设备信息
     *
     * @param objId        设备ID
     * @param logType      日志传感器类型
     */
    IoTLogSensor getSensorLogNewest(String objId, int ctrlId, int logType);

    /**
     * 获得日志传感器数据条目
     *
     * @param objId        设备ID
     * @param logType      日志传感器类型
     * @param seqNum       日志编号
     */
    IoTLogSensor getSensorLog(String objId, int ctrlId, int logType, int seqNum);

    /**
     * 获得日志传感器设备的多条目信息
     *
     * @param objId        设备ID
     * @param logType      日志传感器类型
     * @param maxSeqNum    最大编号
     * @param lastSeqNum   最小编号
     */
    Collection<IoTLogSensor> getSensorLogs(String objId, int ctrlId, int logType, int maxSeqNum, int lastSeqNum);
}
