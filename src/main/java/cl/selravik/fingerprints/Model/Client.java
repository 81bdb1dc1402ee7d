/*
 * Client record with an id and company name, exposed only through getters.
 */
package cl.selravik.fingerprints.Model;

public class Client {

    private String idClient;
    private String companyName;

    public String getIdClient() {
        return idClient;
    }

    public String getCompanyName() {
        return companyName;
    }
}
