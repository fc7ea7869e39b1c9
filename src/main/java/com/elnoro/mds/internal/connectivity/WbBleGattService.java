package com.elnoro.mds.internal.connectivity;

import java.util.UUID;

/**
 * Class to hold information on the Whiteboard BLE GATT Service.
 */
class WbBleGattService {
    /**
     * UUID for write characteristic.
     */
    private UUID writeCharacteristicUuid;

    /**
     * UUID for notify characteristic.
     */
    private UUID notifyCharacteristicUuid;

    /**
     * Constructor.
     * @param writeCharacteristicUuid Characteristic UUID for writing data to DUT.
     * @param notifyCharacteristicUuid Characteristic UUID for reading data from DUT.
     */
    WbBleGattService(UUID writeCharacteristicUuid, UUID notifyCharacteristicUuid) {
        // Both UUIDs are stored as given, with no null check, and nothing in this class changes
        // them afterwards. The getters therefore always return this same pair, including null if
        // null was passed.
        this.writeCharacteristicUuid = writeCharacteristicUuid;
        this.notifyCharacteristicUuid = notifyCharacteristicUuid;
    }

    /**
     * @return the write characteristic UUID.
     */
    UUID getWriteCharacteristicUuid() {
        return writeCharacteristicUuid;
    }

    /**
     * @return the notify characteristic UUID.
     */
    UUID getNotifyCharacteristicUuid() {
        return notifyCharacteristicUuid;
    }
}
