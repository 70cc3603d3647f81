/*
 * Holds the login email and password, fixed by the constructor, plus a name and phone that stay
 * null until set; Gson reads and writes these fields by their names, so renaming one breaks stored
 * JSON.
 */
package pl.dorlevel.service.Entity;

/**
 * The logged-in user; stored as JSON in prefs "prefs.app_user" under "user".
 */
public class AppUser {
    private String email;
    private String password;
    /**
     * The underscore names are also the JSON keys Gson uses for these fields.
     */
    private String first_name;
    private String last_name;
    private String phone;

    public AppUser(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
