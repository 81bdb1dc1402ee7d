package cl.selravik.fingerprints.Model;

/** Error de marcaje (p. ej. huella desconocida); mismos campos que LogAppError. */
public class LogAttendanceError extends LogAppError {
}
