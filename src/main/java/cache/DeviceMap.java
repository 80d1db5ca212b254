package cache;

import java.util.LinkedHashMap;

/** Connections or links by device key. */
public final class DeviceMap extends LinkedHashMap<Object, Object> {
}
