/*
 * In-memory worker map keyed by RUT text that keeps insertion order.
 */
package cl.selravik.fingerprints.Model;

import java.util.LinkedHashMap;

/**
 * Colaboradores en memoria, por RUT en texto (sin puntos ni digito verificador).
 */
public class UserList {

    private LinkedHashMap<String, User> users = new LinkedHashMap<>();

    public boolean exists(String rut) {
        return users.containsKey(rut);
    }

    public User get(String rut) {
        return users.get(rut);
    }

    /**
     * Replaces any user already stored under the same key.
     */
    public void set(String rut, User user) {
        users.put(rut, user);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this list directly.
     */
    public LinkedHashMap<String, User> getAll() {
        return users;
    }
}
