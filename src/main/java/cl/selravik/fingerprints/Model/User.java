/*
 * Worker record read by Gson, with read-only accessors and a password check.
 */
package cl.selravik.fingerprints.Model;

/**
 * Colaborador, leido por Gson desde la API (las claves JSON son los nombres de los campos).
 */
public class User {

    /**
     * RUT digits without the check digit. UserList and the backups key users by this number as
     * text.
     */
    private int rut;
    private String name;
    private String email;
    private String idStore;
    private boolean active;
    private String password;

    public int getRut() {
        return rut;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getIdStore() {
        return idStore;
    }

    public boolean isActive() {
        return active;
    }

    /** true si la clave ingresada es la clave guardada del colaborador. */
    public boolean verificaPassword(String clave) {
        // Exact, case-sensitive comparison. A user with no stored password never matches, even for
        // null input.
        return password != null && password.equals(clave);
    }
}
