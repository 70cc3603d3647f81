/*
 * Empty class with no fields or methods of its own.
 */
package pl.dorlevel.service.Helper;

public class DataUpdater {
}
