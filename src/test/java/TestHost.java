/*
 * Registers a proxy MicroEmulator whose getRecordStoreManager returns one shared in-memory store,
 * so MIDP record stores work in tests.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

/** Gives the MIDP classes a MicroEmulator host with an in-memory record store, as the emulator does. */
final class TestHost
{
    private static MemoryRecordStoreManager store;

    static void install()
    {
        // Later calls keep the first store, so records saved earlier stay visible.
        if (store != null)
            return;
        store = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(TestHost.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method m, Object[] args)
                    {
                        // Any other emulator method answers null.
                        return m.getName().equals("getRecordStoreManager") ? store : null;
                    }
                }));
    }
}
