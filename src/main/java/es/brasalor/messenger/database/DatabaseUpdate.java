/*
 * Holds the SQL that adds a nullable IMAGEN text column to the GRUPOS table.
 */
package es.brasalor.messenger.database;

public class DatabaseUpdate {

    public static final String SQL_ADD_IMAGEN_GRUPOS =
            "ALTER TABLE GRUPOS ADD COLUMN IMAGEN TEXT DEFAULT NULL ";
}
