/*
 * Runs a giveaway entry screen backed by the Firebase database. On creation it starts a background
 * lookup of the advertising id and resets the "seereq" preference, so the requirements dialog must
 * be opened again. It then reads the sorteos/halloween node, which either stores the requirement
 * fields and shows the form or hides the form. Pressing the entry button runs a chain of checks:
 * requirements viewed, app version code, filled fields, valid mail, user different from guest, and
 * user matching the stored "usr" preference. Only then does participar read the users node, and if
 * the user has enough pelis children, setPart writes the entry.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class Sorteos extends AppCompatActivity {

    private Context ctx;
    /**
     * Advertising id set by AsyncRunner when it finishes. It stays null if the lookup failed or
     * has not ended yet, and setPart then uses the ANDROID_ID or MAC value instead.
     */
    private String deviceId;
    private MyProgressDialog mpd;
    /**
     * Giveaway settings copied from the database by setRequisitosData. They are null until that
     * read succeeds, and showPromo and the version check in the entry handler read them.
     */
    private String _descripcion, _nombre, _req1, _req2, _versionName, _versionCode, _urlApp;
    /**
     * Minimum number of children under the user's pelis node needed to enter; participar compares
     * against it.
     */
    private int fichas;
    private EditText eUsuario, eInvitado, eCorreo;
    private Button mParticipar, mRequisitos;
    private TextView mFeedback;

    /**
     * Fetches the advertising id off the main thread, because the Play services lookup blocks, and
     * hands the id to the activity. The weak reference lets a destroyed activity be collected
     * while the task still runs.
     */
    private static class AsyncRunner extends AsyncTask<Void, Void, String> {

        private WeakReference<Sorteos> activityReference;
        private String resp;
        MyProgressDialog progressDialog;

        AsyncRunner(Sorteos context) {
            activityReference = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the activity is gone or Play services throw; the next step turns
            // that into a null id.
            AdvertisingIdClient.Info adInfo = null;
            try {
                if (activityReference.get() != null) {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activityReference.get());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GooglePlayServicesNotAvailableException e) {
                // Play services missing: no advertising id
            } catch (GooglePlayServicesRepairableException e) {
                // Play services need repair: no advertising id
            }

            String adId = null;
            try {
                // A null adInfo ends here as a NullPointerException, so the task returns null
                // instead of failing.
                adId = adInfo.getId();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return adId;
        }

        @Override
        protected void onPostExecute(String result) {
            // Writes the id only if the activity still exists. onPostExecute runs on the main
            // thread, the same thread on which setPart reads deviceId.
            if (activityReference.get() != null) {
                activityReference.get().deviceId = result;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorteos);
        ctx = Sorteos.this;
        // Started first so the id lookup overlaps the giveaway data read; setPart still works if
        // the lookup has not finished.
        startTask();

        mParticipar = (Button) findViewById(R.id.button2);
        mRequisitos = (Button) findViewById(R.id.button5);
        eUsuario = (EditText) findViewById(R.id.editText3);
        eInvitado = (EditText) findViewById(R.id.editText4);
        eCorreo = (EditText) findViewById(R.id.editText5);
        mFeedback = (TextView) findViewById(R.id.textView35);
        // Not cancelable, so the user cannot dismiss it while a database read is pending.
        mpd = new MyProgressDialog(ctx, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);

        setActionBar();

        // Resets "seereq" to the urlDefault string. The entry handler only goes on when the value
        // equals "ok", and only showPromo's close button stores "ok".
        Widget.putDataPref(this, "seereq", getString(R.string.urlDefault));
        getSorteosData();

        mParticipar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: requirements viewed, app version, then form fields. A
                // failure at any step shows a dialog and stops.
                if (Widget.getDataPref(Sorteos.this, "seereq").equals("ok")) {
                    // Both versions are parsed as integers, so both must be numeric strings; for
                    // example, a required code of 42 against an installed 41 prompts an update.
                    if (Integer.parseInt(_versionCode) > Integer.parseInt(Utils.getAppVersion("code"))) {
                        updateAppCheck(getString(R.string.s_noreq_up_p1) + Utils.getAppVersion("name") + getString(R.string.s_noreq_up_p2) + _versionName + " " + getString(R.string.s_noreq_up_p3));
                    } else {
                        if (!eUsuario.getText().toString().isEmpty() && !eInvitado.getText().toString().isEmpty() && !eCorreo.getText().toString().isEmpty()) {
                            if (Utils.isEmail(eCorreo.getText().toString())) {
                                // The comparison ignores case, so a user who names themself as
                                // guest, for example "Ana" and "ana", is refused.
                                if (!eUsuario.getText().toString().toLowerCase().equals(eInvitado.getText().toString().toLowerCase())) {
                                    String userNidPref = Widget.getDataPref(ctx, "usr");
                                    // The stored "usr" value may be either the plain name or its
                                    // Utils.hashCode form, so the typed name is accepted if it
                                    // matches either one.
                                    if (userNidPref.equals(eUsuario.getText().toString()) || userNidPref.equals(Utils.hashCode(eUsuario.getText().toString()))) {
                                        participar(eUsuario.getText().toString());
                                    } else {
                                        showResult(getString(R.string.s_user_no_match), false);
                                    }
                                } else {
                                    showResult(getString(R.string.s_user_once), false);
                                }
                            } else {
                                showResult(getString(R.string.s_invalid_mail), false);
                            }
                        } else {
                            showResult(getString(R.string.s_empty_fields), false);
                        }
                    }
                } else {
                    readRequis(getString(R.string.s_read_reqs));
                }
            }
        });

        mRequisitos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromo();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notif, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.t_twit:
                // Opens the social page in the in-app WebView activity, which reads the "titulo"
                // and "link" extras in its onCreate.
                startActivity(new Intent(this, es.zentarix.dixmax.android.activities.WebView.class)
                        .putExtra("titulo", "DixMax - Twitter")
                        .putExtra("link", "https://social.example/sorteos"));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void setActionBar() {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setTitle(getString(R.string.s_menu) + " - DixMax");
    }

    /**
     * Writes the entry under sorteos/halloween/participantes/<usrHCode>, so a second entry by the
     * same user code overwrites the first. Each setValue is a separate write, and the success
     * dialog appears without waiting for any of them to finish.
     */
    private void setPart(String usrHCode, long size) {
        DatabaseReference parts;
        parts = FirebaseDatabase.getInstance().getReference().child("sorteos").child("halloween").child("participantes").child(usrHCode);
        parts.child("correo").setValue(eCorreo.getText().toString());
        parts.child("fecha").setValue(Format.getCurrTime());
        parts.child("invitado").setValue(eInvitado.getText().toString());
        // Joins the lowercased typed name to the code; for example, "Ana" with code abc becomes
        // "ana@abc".
        parts.child("usuario").setValue(eUsuario.getText().toString().toLowerCase() + "@" + usrHCode);
        // Stores the pelis count as a string, for example 7 becomes "7".
        parts.child("fichas").setValue(String.valueOf(size));
        String wifMac;
        // ANDROID_ID is read first. Only if that call throws is the Wi-Fi MAC address used
        // instead.
        try {
            wifMac = Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            WifiManager man = (WifiManager) ctx.getSystemService(WIFI_SERVICE);
            wifMac = man.getConnectionInfo().getMacAddress();
        }
        // With no advertising id, the device field repeats the wmac value.
        if (deviceId == null) {
            deviceId = wifMac;
        }
        parts.child("device").setValue(deviceId);
        parts.child("wmac").setValue(wifMac);
        showSuccess(getString(R.string.s_success));
    }

    /**
     * Not cancelable; OK also closes the activity, which ends the flow after an entry.
     */
    private void showSuccess(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reads the whole users node once and looks the user up by the code stored under "usr", not by
     * the typed name.
     */
    private void participar(final String name) {
        mpd.show();
        try {
            final DatabaseReference users = FirebaseDatabase.getInstance().getReference().child("users");
            users.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mpd.dismiss();
                    String usrHCode = Widget.getDataPref(ctx, "usr");
                    // A missing user record and too few pelis children both lead to the
                    // requirements dialog. For example, with fichas 5, a user with 4 children is
                    // refused and a user with 5 enters.
                    if (dataSnapshot.hasChild(usrHCode)) {
                        if (dataSnapshot.child(usrHCode).child("pelis").getChildrenCount() >= fichas) {
                            setPart(usrHCode, dataSnapshot.child(usrHCode).child("pelis").getChildrenCount());
                        } else {
                            readRequis(getString(R.string.s_reqs_2));
                        }
                    } else {
                        readRequis(getString(R.string.s_reqs_2));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mpd.dismiss();
                    showResult(getString(R.string.p_err), false);
                }
            });
        } catch (Exception ex) {
            mpd.dismiss();
            showResult(getString(R.string.p_err), false);
        }
    }

    /**
     * The dialog's only button opens showPromo, which is where "seereq" becomes "ok".
     */
    private void readRequis(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Sorteos.this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.s_requis), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showPromo();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hands the update link to whichever app handles it, then closes this screen.
     */
    private void updateApp(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }

    /**
     * Both choices leave the screen: the update button opens _urlApp, and the other button
     * finishes.
     */
    private void updateAppCheck(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.update_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                updateApp(_urlApp);
            }
        });
        builder.setNegativeButton(getString(R.string.s_no_part), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void setRequisitosData(String descripcion, String nombre, String req1, String req2,
                                   String versionName, String versionCode, String urlApp, int fichas) {

        this._descripcion = descripcion;
        this._nombre = nombre;
        this._req1 = req1;
        this._req2 = req2;
        this._versionName = versionName;
        this._versionCode = versionCode;
        this._urlApp = urlApp;
        this.fichas = fichas;
    }

    /**
     * Reads sorteos/halloween once. The progress dialog is dismissed in every outcome before the
     * form is shown or hidden.
     */
    private void getSorteosData() {
        mpd.show();
        try {
            final DatabaseReference sorteos = FirebaseDatabase.getInstance().getReference().child("sorteos").child("halloween");
            sorteos.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mpd.dismiss();
                    // Only the value "activo", with every field the form reads, shows the form. Any
                    // other state, no giveaway or a missing field hides it and shows the
                    // no-giveaway text.
                    if (String.valueOf(dataSnapshot.child("estado").getValue()).equals("activo")
                            && dataSnapshot.hasChild("descripcion") && dataSnapshot.hasChild("nombre")
                            && dataSnapshot.hasChild("req1") && dataSnapshot.hasChild("req2")
                            && dataSnapshot.hasChild("urlApp") && dataSnapshot.hasChild("version")
                            && dataSnapshot.hasChild("fichas")) {
                        setVisInvis(true);

                        String descripcion = dataSnapshot.child("descripcion").getValue().toString();
                        String nombre = dataSnapshot.child("nombre").getValue().toString();
                        String req1 = dataSnapshot.child("req1").getValue().toString();
                        String req2 = dataSnapshot.child("req2").getValue().toString();
                        String urlApp = dataSnapshot.child("urlApp").getValue().toString();
                        String version = dataSnapshot.child("version").getValue().toString();
                        String fichas = dataSnapshot.child("fichas").getValue().toString();
                        // Parse
                        String[] parser = version.split("@");
                        String versionCode = parser[0];
                        String versionName = parser[1];

                        mFeedback.setText(descripcion);

                        // The fichas value must be an integer string, for example "5".
                        setRequisitosData(descripcion, nombre, req1, req2, versionName, versionCode, urlApp,
                                Integer.parseInt(fichas));

                    } else {
                        setVisInvis(false);
                        mFeedback.setText(getString(R.string.s_no_sorteos));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mpd.dismiss();
                    setVisInvis(false);
                    mFeedback.setText(getString(R.string.p_err));
                }
            });
        } catch (Exception ex) {
            mpd.dismiss();
            setVisInvis(false);
            mFeedback.setText(getString(R.string.p_err));
        }
    }

    /**
     * INVISIBLE hides the views but keeps their layout space.
     */
    private void setVisInvis(Boolean visible) {
        if (visible) {
            eUsuario.setVisibility(View.VISIBLE);
            eCorreo.setVisibility(View.VISIBLE);
            eInvitado.setVisibility(View.VISIBLE);
            mRequisitos.setVisibility(View.VISIBLE);
            mParticipar.setVisibility(View.VISIBLE);
        } else {
            eUsuario.setVisibility(View.INVISIBLE);
            eCorreo.setVisibility(View.INVISIBLE);
            eInvitado.setVisibility(View.INVISIBLE);
            mRequisitos.setVisibility(View.INVISIBLE);
            mParticipar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * With restart true, the button relaunches Main and closes this screen; with false, it only
     * dismisses. Every call in this class passes false.
     */
    private void showResult(String msg, final Boolean restart) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Sorteos.this);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(restart ? getString(R.string.p_restart) : "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (restart) {
                    startActivity(new Intent(ctx, Main.class));
                    finish();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows _nombre, _req1 and _req2 in a custom dialog that only its own button closes. That
     * button is the only place "seereq" is set to "ok", which unlocks the entry checks.
     */
    private void showPromo() {
        final Dialog ventana = new Dialog(this);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(false);
        ventana.setCanceledOnTouchOutside(false);
        ventana.setContentView(R.layout.sort_prompt);

        TextView bTitulo = (TextView) ventana.findViewById(R.id.titulo);
        TextView bNombre = (TextView) ventana.findViewById(R.id.nombreTit);
        TextView bInit = (TextView) ventana.findViewById(R.id.init);

        bInit.setText(_nombre);
        bTitulo.setText(_req1);
        bNombre.setText(_req2);

        Button bCancel = (Button) ventana.findViewById(R.id.custom_dialog_btn_done);
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ventana.dismiss();
                Widget.putDataPref(ctx, "seereq", "ok");
            }
        });
        ventana.show();
    }

    private void startTask() {
        new AsyncRunner(this).execute();
    }
}
