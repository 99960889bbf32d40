/*
 * Immutable group record whose name titles the conversation and info screens. Its member list is
 * looked up through DatabaseManager, which must be open when getArrayUsuarios is called.
 */
package es.brasalor.messenger.clases;

import es.brasalor.messenger.database.DatabaseManager;

import java.util.List;

/**
 * A group: an id, a name and its member users.
 */
public class Grupo {
    private final int id;
    private final String nombre;
    private final List<Usuario> arrayUsuarios;

    // Constructor

    public Grupo(int id, String nombre, List<Usuario> arrayUsuarios) {
        this.id = id;
        this.nombre = nombre;
        this.arrayUsuarios = arrayUsuarios;
    }

    // Getters

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    /**
     * Queries the database by id on each call, as Difusion does.
     */
    public List<Usuario> getArrayUsuarios(DatabaseManager db) {
        return db.obtenerUsuariosGrupo(id);
    }
}
