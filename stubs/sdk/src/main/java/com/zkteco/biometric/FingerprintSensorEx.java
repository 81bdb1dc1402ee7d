// Stand-in for the ZKTeco fingerprint SDK (a sensor is a folder; see the README).
package com.zkteco.biometric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import cl.selravik.stubs.sdk.FolderSensor;

/**
 * Lector ZKTeco: la carpeta de -Dzkteco.sensor. Los metodos devuelven 0 si resultan y un numero
 * negativo si no. Un template es "ZKF1" seguido de las 256 caracteristicas (260 bytes).
 */
public class FingerprintSensorEx {

    private static final String PROPIEDAD = "zkteco.sensor";
    private static final int WIDTH = 300;
    private static final int HEIGHT = 400;
    private static final byte[] MAGIA = { 'Z', 'K', 'F', '1' };
    private static final int LARGO = MAGIA.length + FolderSensor.FEATURES;

    private static final int ERR_DISPOSITIVO = -1; // manejador invalido o lector desconectado
    private static final int ERR_PARAMETRO = -2;
    private static final int ERR_NO_COINCIDE = -3;
    private static final int ERR_SIN_DEDO = -8;

    private static final Map<Long, File> dispositivos = new ConcurrentHashMap<>();
    private static final Set<Long> bases = ConcurrentHashMap.newKeySet();
    private static final AtomicLong siguiente = new AtomicLong(1);

    private FingerprintSensorEx() {
    }

    public static int Init() {
        // Always 0 here, with nothing loaded; the real Init starts the native library and returns
        // a negative code when that fails.
        return 0;
    }

    /** Cierra todos los dispositivos y bases. */
    public static int Terminate() {
        dispositivos.clear();
        bases.clear();
        return 0;
    }

    public static int GetDeviceCount() {
        return FolderSensor.connected(FolderSensor.folder(PROPIEDAD)) ? 1 : 0;
    }

    /** Manejador del dispositivo, 0 si no se pudo abrir. */
    public static long OpenDevice(int index) {
        File dir = FolderSensor.folder(PROPIEDAD);
        if (index != 0 || !FolderSensor.connected(dir))
            return 0;
        long h = siguiente.getAndIncrement();
        dispositivos.put(h, dir);
        return h;
    }

    public static int CloseDevice(long handle) {
        return dispositivos.remove(handle) != null ? 0 : ERR_DISPOSITIVO;
    }

    /**
     * Codigo 1: ancho, 2: alto (enteros little-endian de 4 bytes), 1103: numero de serie (bytes).
     * size[0] trae la capacidad de value y vuelve con el largo escrito.
     */
    public static int GetParameters(long handle, int code, byte[] value, int[] size) {
        File dir = dispositivos.get(handle);
        if (dir == null)
            return ERR_DISPOSITIVO;
        byte[] v;
        if (code == 1 || code == 2) {
            int n = code == 1 ? WIDTH : HEIGHT;
            v = new byte[] { (byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24) };
        } else if (code == 1103) {
            v = dir.getName().getBytes(StandardCharsets.UTF_8);
        } else {
            return ERR_PARAMETRO;
        }
        if (value == null || size == null || size.length < 1 || value.length < v.length || size[0] < v.length)
            return ERR_PARAMETRO;
        System.arraycopy(v, 0, value, 0, v.length);
        size[0] = v.length;
        return 0;
    }

    /**
     * No espera: 0 con un dedo (llena la imagen gris ancho x alto, el template y size[0] = su largo),
     * -8 sin dedo, otro negativo si el dispositivo no esta abierto o se desconecto.
     */
    public static int AcquireFingerprint(long handle, byte[] imgBuf, byte[] template, int[] size) {
        File dir = dispositivos.get(handle);
        if (dir == null || !FolderSensor.connected(dir))
            return ERR_DISPOSITIVO;
        if (imgBuf == null || template == null || size == null || size.length < 1 || template.length < LARGO
                || size[0] < LARGO)
            return ERR_PARAMETRO;
        byte[] px = FolderSensor.take(dir, WIDTH, HEIGHT);
        if (px == null)
            return ERR_SIN_DEDO;
        System.arraycopy(px, 0, imgBuf, 0, Math.min(px.length, imgBuf.length));
        escribir(FolderSensor.features(px, WIDTH, HEIGHT), template);
        size[0] = LARGO;
        return 0;
    }

    /** Manejador de una base de templates (para DBMatch y DBMerge). */
    public static long DBInit() {
        long h = siguiente.getAndIncrement();
        bases.add(h);
        return h;
    }

    public static int DBFree(long db) {
        return bases.remove(db) ? 0 : ERR_PARAMETRO;
    }

    /** Puntaje 0..100 = max(0, round((r - 0.5) * 200)); 0 si un template no es valido. */
    public static int DBMatch(long db, byte[] temp1, byte[] temp2) {
        if (!bases.contains(db))
            return ERR_PARAMETRO;
        if (!valido(temp1) || !valido(temp2))
            return 0;
        double r = FolderSensor.pearson(temp1, MAGIA.length, temp2, MAGIA.length);
        return (int) Math.min(100, Math.max(0, Math.round((r - 0.5) * 200)));
    }

    /**
     * Une tres capturas en un template (promedio) y deja su largo en size[0]; negativo si la
     * segunda o la tercera no coincide con la primera (DBMatch 0).
     */
    public static int DBMerge(long db, byte[] temp1, byte[] temp2, byte[] temp3, byte[] regTemp, int[] size) {
        if (!bases.contains(db) || !valido(temp1) || !valido(temp2) || !valido(temp3) || regTemp == null
                || regTemp.length < LARGO || size == null || size.length < 1)
            return ERR_PARAMETRO;
        if (DBMatch(db, temp1, temp2) <= 0 || DBMatch(db, temp1, temp3) <= 0)
            return ERR_NO_COINCIDE;
        escribir(FolderSensor.average(MAGIA.length, temp1, temp2, temp3), regTemp);
        size[0] = LARGO;
        return 0;
    }

    private static void escribir(byte[] features, byte[] destino) {
        System.arraycopy(MAGIA, 0, destino, 0, MAGIA.length);
        System.arraycopy(features, 0, destino, MAGIA.length, FolderSensor.FEATURES);
    }

    private static boolean valido(byte[] t) {
        if (t == null || t.length < LARGO)
            return false;
        for (int i = 0; i < MAGIA.length; i++)
            if (t[i] != MAGIA[i])
                return false;
        return true;
    }
}
