package es.zentarix.dixmax.android.fragments;

/**
 * Link requests for films, nolinks/peliculas.
 */
public class CatalogoSinPelisFragment extends CatalogoSinFragment {

    public CatalogoSinPelisFragment() {
        super("peliculas");
    }
}
