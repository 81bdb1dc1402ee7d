/*
 * Reader record as kept by the API. Its setters update the ping time, IP, version and connection
 * flag, and getIdStore gives the store the reader belongs to.
 */
package cl.selravik.fingerprints.Model;

/**
 * Lector registrado en la API; _id es el numero de serie del lector.
 */
public class Reader {

    private String _id;
    private String idStore;
    private long lastPing;
    private String ipLastPing;
    private String lastVersion;
    private boolean connected;

    public String getIdStore() {
        return idStore;
    }

    public void setLastPing(long lastPing) {
        this.lastPing = lastPing;
    }

    public void setIpLastPing(String ipLastPing) {
        this.ipLastPing = ipLastPing;
    }

    public void setLastVersion(String lastVersion) {
        this.lastVersion = lastVersion;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
