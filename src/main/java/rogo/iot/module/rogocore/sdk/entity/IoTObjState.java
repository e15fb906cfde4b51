package rogo.iot.module.rogocore.sdk.entity;

/**
 * A device's state, as StateHandler answers it.
 */
public class IoTObjState {
}
