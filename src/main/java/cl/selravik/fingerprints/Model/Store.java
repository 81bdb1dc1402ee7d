/*
 * Store record from the API. AppLogic uses its idClient and idTimezone to fetch the client and
 * timezone that it backs up together with the store.
 */
package cl.selravik.fingerprints.Model;

public class Store {

    private String _id;
    private String idClient;
    private String name;
    private String idTimezone;

    public String get_id() {
        return _id;
    }

    public String getIdClient() {
        return idClient;
    }

    public String getName() {
        return name;
    }

    public String getIdTimezone() {
        return idTimezone;
    }
}
