package rogo.iot.module.rogocore.sdk.entity;

/**
 * A log sensor's entry, as StateHandler answers it.
 */
public class IoTLogSensor {
}
