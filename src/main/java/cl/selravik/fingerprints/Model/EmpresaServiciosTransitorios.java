/*
 * Holds a RUT as text and a name. Without accessors or a constructor, these fields can only be
 * read or set through reflection.
 */
package cl.selravik.fingerprints.Model;

public class EmpresaServiciosTransitorios {

    private String rut;
    private String name;
}
