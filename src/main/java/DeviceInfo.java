// Stand-in for the handset's capability query: the device-specific table is not part of this
// program, and every host it runs on (MicroEmulator's 240x320 device) has the feature.
final class DeviceInfo
{
    static boolean isSupported() {return true;}
}
