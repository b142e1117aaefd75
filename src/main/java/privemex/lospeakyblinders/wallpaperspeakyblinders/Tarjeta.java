/*
 * Immutable: the URL string is fixed at construction and only read back through getImagen.
 */
package privemex.lospeakyblinders.wallpaperspeakyblinders;

/**
 * One wallpaper of the pager: the URL of its image.
 */
public class Tarjeta {

    private final String imagen;

    public Tarjeta(String imagen) {
        this.imagen = imagen;
    }

    public String getImagen() {
        return imagen;
    }
}
