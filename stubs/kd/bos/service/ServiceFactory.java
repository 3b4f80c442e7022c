// Stand-in of the host platform: gives a service of the platform by its type.
package kd.bos.service;

import kd.bos.exception.KDException;

public class ServiceFactory {

    public static Object getService(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException("No service " + type.getName(), e);
        }
    }
}
