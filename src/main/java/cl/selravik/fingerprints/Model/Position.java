/*
 * Position record with an id and a name. Without accessors, its fields are reachable only through
 * reflection.
 */
package cl.selravik.fingerprints.Model;

/** Cargo de un colaborador. */
public class Position {

    private String _id;
    private String name;
}
