/*
 * Public-field holder for a machine and three path lists, serialized whole by DraftManager.
 */
package pl.dorlevel.service.Entity;

import java.util.ArrayList;

public class Draft {
    public Machine machine;
    public ArrayList<String> photos;
    public ArrayList<String> documents;
    public ArrayList<String> encrypted;
}
