package es.zentarix.dixmax.android.fragments;

/**
 * Link requests for series episodes, nolinks/series.
 */
public class CatalogoSinSeriesFragment extends CatalogoSinFragment {

    public CatalogoSinSeriesFragment() {
        super("series");
    }
}
