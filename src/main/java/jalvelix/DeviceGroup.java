package jalvelix;

/**
 * Holds only a group's uuid, which devices store as their groupId.
 */
public class DeviceGroup {

    private final String uuid;

    public DeviceGroup(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }
}
