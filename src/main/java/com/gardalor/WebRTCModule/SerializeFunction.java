/*
 * Function bound to a Map that casts each key to String and returns SerializeUtils.a(key, map); a
 * non-String key throws ClassCastException.
 */
package com.gardalor.WebRTCModule;

import java.util.Map;
import java.util.function.Function;

public final class SerializeFunction implements Function {
    public final Map map;

    public SerializeFunction(Map map) {
        this.map = map;
    }

    @Override
    public final Object apply(Object key) {
        Map map = this.map;
        return SerializeUtils.a((String) key, map);
    }
}
