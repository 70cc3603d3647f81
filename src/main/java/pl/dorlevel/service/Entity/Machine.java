/*
 * Mutable record of one machine's identity fields, its location and a synced flag. Every text
 * field starts as an empty string rather than null, so it can be read or shown at once; id starts
 * at 0 and synced at false.
 */
package pl.dorlevel.service.Entity;

/**
 * A machine being registered or stored in the machines table. Id 0 marks a machine not yet stored.
 */
public class Machine {
    /**
     * The tests set it from the value MachinesTable.add returns.
     */
    private long id;
    private String number = "";
    private String name = "";
    private String type = "";
    private String model = "";
    private String year = "";
    private String created = "";
    /**
     * The tests store it as one text of two numbers separated by a comma and a space.
     */
    private String location = "";
    /**
     * False for a machine kept only on the device; the tests expect it to turn true once an upload
     * succeeds and the splash sync to keep unsynced rows.
     */
    private boolean synced;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean getSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }
}
