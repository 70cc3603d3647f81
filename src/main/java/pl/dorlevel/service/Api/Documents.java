/*
 * Empty subclass of RequestHandler that adds no fields or methods.
 */
package pl.dorlevel.service.Api;

public class Documents extends RequestHandler {
}
