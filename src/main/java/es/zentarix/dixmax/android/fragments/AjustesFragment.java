/*
 * A settings screen that shows the stored language, player and two list-order choices as radio
 * buttons, along with the app version and storage use, and writes every change back through
 * Widget's preference calls. onCreateView finds all views, then calls getPreferents to check
 * buttons from the stored values, setElements to fill labels and attach listeners, and
 * setPreferents to store whatever ended up checked. From then on, each radio toggle reruns
 * setPreferents. Two list dialogs store a start-screen label under "defled" and a server name
 * under "defserver". A host activity that implements OnFragmentInteractionListener receives the
 * Uri passed to onButtonPressed.
 */
package es.zentarix.dixmax.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.File;
import java.util.HashMap;

public class AjustesFragment extends Fragment {

    /**
     * The view fields are reassigned on every onCreateView, so they point at the views of the
     * latest inflation; the language, player and order buttons are the state that setPreferents
     * reads.
     */
    private RadioButton mCastellano;
    private RadioButton mRecientes;
    private RadioButton mAntiguas;
    private RadioButton mLatino;
    private RadioButton mIngles;
    private RadioButton mClasico;
    private TextView mInicio;
    private TextView mServers;
    private RadioButton mLigero;
    private RadioButton mExterno;
    private RadioButton mCusRecientes;
    private RadioButton mCusAntig;
    private Button mTutorial;
    private TextView mVersion;
    private TextView mTotalStorage;
    private TextView mFreeStorage;
    private TextView mUsedStorage;
    private TextView mInicioExtend;
    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreate, which reads
     * them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements the interface; otherwise it stays null.
     */
    private OnFragmentInteractionListener mListener;

    public AjustesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AjustesFragment.
     */
    public static AjustesFragment newInstance(String param1, String param2) {
        // Passing values through setArguments rather than the constructor keeps them with the
        // fragment when the framework recreates it with the empty constructor.
        AjustesFragment fragment = new AjustesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the plain constructor instead of
        // newInstance, so the two params stay null then.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_ajustes, container, false);
        mCastellano = (RadioButton) view.findViewById(R.id.radioButton);
        mRecientes = (RadioButton) view.findViewById(R.id.radioButtonR);
        mAntiguas = (RadioButton) view.findViewById(R.id.radioButtonA);
        mLatino = (RadioButton) view.findViewById(R.id.radioButton3);
        mIngles = (RadioButton) view.findViewById(R.id.radioButton2);
        mClasico = (RadioButton) view.findViewById(R.id.radioButtonClasico);
        mLigero = (RadioButton) view.findViewById(R.id.radioButtonLigero);
        mCusRecientes = (RadioButton) view.findViewById(R.id.radioButtonCusRecientes);
        mCusAntig = (RadioButton) view.findViewById(R.id.radioButtonCusAntiguos);
        mExterno = (RadioButton) view.findViewById(R.id.radioButtonExterno);
        mServers = (TextView) view.findViewById(R.id.textView32);
        mInicio = (TextView) view.findViewById(R.id.textViewIniList);
        mInicioExtend = (TextView) view.findViewById(R.id.txtOrderCus);
        mVersion = (TextView) view.findViewById(R.id.version);
        mTotalStorage = (TextView) view.findViewById(R.id.capacidad);
        mFreeStorage = (TextView) view.findViewById(R.id.disponible);
        mUsedStorage = (TextView) view.findViewById(R.id.app);
        mTutorial = (Button) view.findViewById(R.id.tutorialcheck);
        // The order matters: getPreferents checks buttons before setElements attaches the change
        // listeners, so the initial setChecked calls trigger no writes. setPreferents then stores
        // the resulting state once, so a missing or unknown stored value is replaced by its
        // default, e.g. an unknown "player" value ends up stored as "L".
        getPreferents();
        setElements();
        setPreferents();
        mTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes false together with the five tour keys to Widget.setTutorials; the button
                // then reads APLICADO and is disabled, so it cannot be applied again until the
                // view is rebuilt.
                Widget.setTutorials(getActivity(), false,
                        new String[]{"tour_catalogo", "tour_home", "tour_enlaces", "tour_ficha", "tour_ficha_n"});
                mTutorial.setText("APLICADO");
                mTutorial.setEnabled(false);
            }
        });
        return view;
    }

    /**
     * Fills the three storage labels: the total and free device sizes come from
     * Utils.getStorageInfo, and the app's share is the size of the app's external Downloads
     * folder.
     */
    private void setMemInfo() {
        Context myContext = getActivity();
        HashMap storage = Utils.getStorageInfo();
        File dixFolder = myContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String used = Formatter.formatShortFileSize(myContext, Utils.getDirSize(new File("" + dixFolder)));
        // The map is raw, so "total" and "free" must hold Long values; the casts fail on any other
        // type and unbox a missing key as null.
        mTotalStorage.setText(getString(R.string.set_total) + ": " + Formatter.formatShortFileSize(myContext, ((Long) storage.get("total")).longValue()));
        mFreeStorage.setText(getString(R.string.set_free) + ": " + Formatter.formatShortFileSize(myContext, ((Long) storage.get("free")).longValue()));
        mUsedStorage.setText(getString(R.string.app_name_copy) + ": " + used);
    }

    /**
     * Copies stored choices into the radio buttons, clearing the other buttons of each group by
     * hand so exactly one per group is checked. Stored values compare as exact strings, so stored
     * values that don't match a case fall to that group's default.
     */
    private void getPreferents() {
        String lang = Widget.getDataPref(getActivity(), "lang");
        // The default value leaves the language buttons as the layout has them
        if (!lang.equals(getString(R.string.urlDefault))) {
            // Any language value other than the three listed, and other than the default string,
            // checks Castellano.
            switch (lang) {
                case "Castellano":
                    mCastellano.setChecked(true);
                    mLatino.setChecked(false);
                    mIngles.setChecked(false);
                    break;
                case "Español latino":
                    mLatino.setChecked(true);
                    mCastellano.setChecked(false);
                    mIngles.setChecked(false);
                    break;
                case "Inglés":
                    mIngles.setChecked(true);
                    mLatino.setChecked(false);
                    mCastellano.setChecked(false);
                    break;
                default:
                    mCastellano.setChecked(true);
                    mLatino.setChecked(false);
                    mIngles.setChecked(false);
                    break;
            }
        }
        // Player codes are L, C and E; any other value, including a never-set one, selects L.
        switch (Widget.getDataPref(getActivity(), "player")) {
            case "L":
                mLigero.setChecked(true);
                mClasico.setChecked(false);
                mExterno.setChecked(false);
                break;
            case "C":
                mClasico.setChecked(true);
                mLigero.setChecked(false);
                mExterno.setChecked(false);
                break;
            case "E":
                mExterno.setChecked(true);
                mLigero.setChecked(false);
                mClasico.setChecked(false);
                break;
            default:
                mLigero.setChecked(true);
                mClasico.setChecked(false);
                mExterno.setChecked(false);
                break;
        }
        // For "dworden" an unmatched value falls back to R (Recientes), whereas "cusorder" below
        // falls back to A (Antiguos), so the two order groups start out opposite.
        switch (Widget.getDataPref(getActivity(), "dworden")) {
            case "R":
                mRecientes.setChecked(true);
                mAntiguas.setChecked(false);
                break;
            case "A":
                mAntiguas.setChecked(true);
                mRecientes.setChecked(false);
                break;
            default:
                mRecientes.setChecked(true);
                mAntiguas.setChecked(false);
                break;
        }

        switch (Widget.getDataPref(getActivity(), "cusorder")) {
            case "R":
                mCusRecientes.setChecked(true);
                mCusAntig.setChecked(false);
                break;
            case "A":
                mCusAntig.setChecked(true);
                mCusRecientes.setChecked(false);
                break;
            default:
                mCusAntig.setChecked(true);
                mCusRecientes.setChecked(false);
                break;
        }
    }

    /**
     * Writes one value per group from the checked buttons. The checks run in a fixed order, so if
     * two buttons of a group were both checked, the later one is written last, e.g. mExterno's "E"
     * after mLigero's "L". A group with nothing checked writes nothing and keeps its old value.
     */
    private void setPreferents() {
        FragmentActivity mActivity = getActivity();
        if (mLigero.isChecked()) {
            Widget.putDataPref(mActivity, "player", "L");
        }
        if (mClasico.isChecked()) {
            Widget.putDataPref(mActivity, "player", "C");
        }
        if (mExterno.isChecked()) {
            Widget.putDataPref(mActivity, "player", "E");
        }
        if (mRecientes.isChecked()) {
            Widget.putDataPref(mActivity, "dworden", "R");
        }
        if (mAntiguas.isChecked()) {
            Widget.putDataPref(mActivity, "dworden", "A");
        }
        if (mCusRecientes.isChecked()) {
            Widget.putDataPref(mActivity, "cusorder", "R");
        }
        if (mCusAntig.isChecked()) {
            Widget.putDataPref(mActivity, "cusorder", "A");
        }
        // The language strings written here are the same literals getPreferents switches on, so a
        // change to one must be mirrored in the other.
        if (mCastellano.isChecked()) {
            Widget.putDataPref(mActivity, "lang", "Castellano");
        }
        if (mLatino.isChecked()) {
            Widget.putDataPref(mActivity, "lang", "Español latino");
        }
        if (mIngles.isChecked()) {
            Widget.putDataPref(mActivity, "lang", "Inglés");
        }
    }

    private void setElements() {
        // The label is the version name and code joined by a dot, e.g. a name of 2.1 and a code of
        // 5 show as v2.1.5 after the set_version text.
        mVersion.setText(getString(R.string.set_version) + ": v" + Utils.getAppVersion("name") + "." + Utils.getAppVersion("code"));
        setMemInfo();
        // The label shows the stored server in brackets and is refreshed after a pick in
        // showSupportServers.
        mServers.setText(getString(R.string.ser_supp) + " (" + Widget.getDataPref(getActivity(), "defserver") + ")");
        mServers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSupportServers();
            }
        });
        // Both mInicio and mInicioExtend open the same start-screen dialog; only mInicio's text
        // shows the stored choice.
        mInicio.setText(getString(R.string.cus_led) + " (" + Widget.getDataPref(getActivity(), "defled") + ")");
        mInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvailableScreens();
            }
        });
        mInicioExtend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvailableScreens();
            }
        });
        // Each of the ten radio buttons gets a listener that reruns setPreferents on any change,
        // checked or unchecked. The call rewrites every group from the current button states, not
        // only the one that changed, so a single toggle may write all four keys.
        mLigero.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });

        mClasico.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mExterno.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mRecientes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mCusAntig.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mCusRecientes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mAntiguas.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mCastellano.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mLatino.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
        mIngles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setPreferents();
            }
        });
    }

    /**
     * Lists the two start screens; a tap stores the tapped label under "defled", while the OK
     * button only dismisses. The stored value is the shown text itself, e.g. tapping the second
     * row gives which = 1 and stores "Series que sigues".
     */
    private void showAvailableScreens() {

        final String[] elScreens = new String[]{"Inicio clasico", "Series que sigues"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.cus_led));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        // The adapter is filled from the array in order, so row positions match array indexes for
        // the getItem(which) lookup.
        for (String screen : elScreens) {
            arrayAdapter.add(screen);
        }
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton("OK", okListener);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from dismiss is swallowed so that the preference write and label
                // update below still run.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                Widget.putDataPref(getActivity(), "defled", arrayAdapter.getItem(which));
                // The label is refreshed by reading the preference back rather than using the
                // tapped item, so it shows what the store returns.
                mInicio.setText(getString(R.string.cus_led) + " (" + Widget.getDataPref(getActivity(), "defled") + ")");
            }
        });
        builder.show();
    }

    /**
     * Same dialog pattern as showAvailableScreens over seven fixed server names, storing the
     * tapped name under "defserver" and refreshing the mServers label.
     */
    private void showSupportServers() {
        final String[] elServers = new String[]{"streamcloud", "openload", "streamango", "gamovideo", "nowvideo", "rapidvideo", "vidoza"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.ser_supp));

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item);
        for (String server : elServers) {
            arrayAdapter.add(server);
        }
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        builder.setNegativeButton("OK", okListener);
        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
                Widget.putDataPref(getActivity(), "defserver", arrayAdapter.getItem(which));
                mServers.setText(getString(R.string.ser_supp) + " (" + Widget.getDataPref(getActivity(), "defserver") + ")");
            }
        });
        builder.show();
    }

    /**
     * Forwards the Uri to the host activity when one was captured in onAttach; otherwise the call
     * does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that doesn't implement the interface is accepted without error; it simply
        // receives no callbacks.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference after detach keeps the fragment from holding on to the activity
        // and stops onButtonPressed from reaching it.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri given to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
