package pl.dorlevel.service.Entity;

/**
 * A machine's photo: the same fields as a document, kept in the photos table.
 */
public class Photo extends Document {
}
