/*
 * Lists kinds of device identifier, each with a fixed protobufIndex; the numbers are not
 * consecutive.
 */
package unnamed;

final class IdentifierManager {

    enum IdType {
        WIFI_MAC_ADDRESS(1),
        BLUETOOTH_MAC_ADDRESS(2),
        ANDROID_ID(100),
        ANDROID_DEVICE_SERIAL(101),
        ANDROID_ADVERTISING_ID(103);

        final int protobufIndex;

        IdType(int protobufIndex) {
            this.protobufIndex = protobufIndex;
        }
    }
}
