/*
 * Error report with a type, a detail and a reader id. It is filled only through setters, and with
 * no getters its fields can be read only through reflection.
 */
package cl.selravik.fingerprints.Model;

public class LogAppError {

    private String type;
    private String detail;
    private String idReader;

    public void setType(String type) {
        this.type = type;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIdReader(String idReader) {
        this.idReader = idReader;
    }
}
