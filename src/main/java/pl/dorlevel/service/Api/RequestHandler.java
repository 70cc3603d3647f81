/*
 * Base class whose only method, makeRequest, has an empty body and returns nothing.
 */
package pl.dorlevel.service.Api;

public class RequestHandler {

    protected void makeRequest() {

    }

}
