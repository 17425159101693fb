// Stand-in for the Facebook Android SDK 3.x interface com.facebook.model.GraphObject (the SDK can't be had here).
// Factory.create makes a map-backed object of the asked interface.
package com.facebook.model;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public interface GraphObject {
    Object getProperty(String propertyName);

    void setProperty(String propertyName, Object propertyValue);

    Map<String, Object> asMap();

    final class Factory {
        private Factory() {
        }

        public static <T extends GraphObject> T create(Class<T> graphObjectClass) {
            final Map<String, Object> state = new HashMap<String, Object>();
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (name.equals("setProperty")) {
                        state.put((String) args[0], args[1]);
                        return null;
                    } else if (name.equals("getProperty")) {
                        return state.get((String) args[0]);
                    } else if (name.equals("asMap")) {
                        return state;
                    } else if (name.equals("setType")) {
                        state.put("type", args[0]);
                        return null;
                    } else if (name.equals("getType")) {
                        return state.get("type");
                    } else if (name.equals("toString")) {
                        return "GraphObject" + state;
                    } else if (name.equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    } else if (name.equals("equals")) {
                        return proxy == args[0];
                    }
                    return null;
                }
            };
            return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[]{graphObjectClass}, handler));
        }
    }
}
