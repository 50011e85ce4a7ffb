/*
 * Lets the user check a promo code against the "promo" node of the Firebase Realtime Database and
 * then accept or decline it. A single-value read looks up the typed code, and showPromo displays
 * its name and dates. Accepting stores the code in the "promocode" preference and writes a device
 * record under "promousr" via registerPromo. A missing or inactive code, a read error, or
 * declining resets "promocode" to the R.string.urlDefault string. When the activity opens with a
 * stored code, setPromoProg shows that promo read-only, so the preferences written here shape what
 * later launches see.
 */
package es.zentarix.dixmax.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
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

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.Format;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Widget;

import java.util.Iterator;

/**
 * Reads and writes preferences through Widget under the keys "promocode", "promodata", "id_int"
 * and "usr".
 */
public class Promociones extends AppCompatActivity {
    private EditText mPromoCode;
    private Button mProbar;
    private Context ctx;
    public int end;
    /**
     * Blocking progress dialog shown during the Firebase read and the registration write. It is
     * made non-cancelable in onCreate, so only the code dismisses it.
     */
    private MyProgressDialog mpd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promociones);
        ctx = this;
        mPromoCode = (EditText) findViewById(R.id.editText3);
        mProbar = (Button) findViewById(R.id.button2);
        mpd = new MyProgressDialog(ctx, R.mipmap.ic_launcher);
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        setActionBar();
        mProbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isEmpty checks only for zero length, so a code made of spaces still goes to
                // Firebase.
                if (isEmpty()) {
                    showResult(getString(R.string.p_code_empty), false);
                } else {
                    testCode();
                }
            }
        });
        // Runs after the listener is attached, so the stored promo dialog appears on top of the
        // ready screen.
        setPromoProg();

    }

    private void setPromoProg() {
        // A stored code counts only if it is non-null, not the urlDefault marker and not empty.
        // That marker is what every failure path writes back.
        if (Widget.getDataPref(this, "promocode") != null && !Widget.getDataPref(this, "promocode").equals(getString(R.string.urlDefault)) && !Widget.getDataPref(this, "promocode").equals("")) {
            // "promodata" is expected as three '@'-separated fields; for example
            // "Summer@01/06@30/06" gives nombre "Summer", inicio "01/06", fin "30/06". Fewer than
            // three fields throws ArrayIndexOutOfBoundsException here, and this class does not
            // write that preference.
            String data = Widget.getDataPref(ctx, "promodata");
            String nombre = data.split("@")[0];
            String inicio = data.split("@")[1];
            String fin = data.split("@")[2];
            showPromo(Widget.getDataPref(ctx, "promocode"), nombre, inicio, fin, true);
        }
    }

    private void testCode() {
        mpd.show();
        try {
            // Reads the whole "promo" node once, not as a live subscription; the callbacks run on
            // the main thread.
            FirebaseDatabase.getInstance().getReference().child("promo").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    mpd.dismiss();
                    try {
                        // The typed text must first exist as a child key; the loop then looks for
                        // the child whose "codigo" field equals it.
                        if (dataSnapshot.hasChild(mPromoCode.getText().toString())) {
                            Iterator<DataSnapshot> dataSnapshotIterator = dataSnapshot.getChildren().iterator();
                            while (dataSnapshotIterator.hasNext()) {
                                DataSnapshot node = dataSnapshotIterator.next();
                                // Any missing field makes getValue() return null, and the
                                // resulting exception is handled by the catch below as a generic
                                // error.
                                if (node.child("codigo").getValue().toString().equals(mPromoCode.getText().toString())) {
                                    String codigo = node.child("codigo").getValue().toString();
                                    String nombre = node.child("nombre").getValue().toString();
                                    String inicio = node.child("inicio").getValue().toString();
                                    String fin = node.child("fin").getValue().toString();
                                    String estado = node.child("estado").getValue().toString();
                                    // Only the exact string "activo" opens the accept dialog; any
                                    // other state reports the promo as ended.
                                    if (estado.equals("activo")) {
                                        showPromo(codigo, nombre, inicio, fin, false);
                                    } else {
                                        showResult(getString(R.string.p_end_promo), false);
                                        Widget.putDataPref(ctx, "promocode", getString(R.string.urlDefault));
                                    }
                                    // Stops at the first match, so only one promo dialog is
                                    // opened.
                                    return;
                                }
                            }
                        } else {
                            showResult(getString(R.string.p_not_found), false);
                            Widget.putDataPref(ctx, "promocode", getString(R.string.urlDefault));
                        }
                    } catch (Exception ignored) {
                        showResult(getString(R.string.p_err), false);
                        Widget.putDataPref(ctx, "promocode", getString(R.string.urlDefault));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    mpd.dismiss();
                    showResult(getString(R.string.p_err), false);
                    Widget.putDataPref(ctx, "promocode", getString(R.string.urlDefault));
                }

            });
        } catch (Exception e) {
            mpd.dismiss();
            showResult(getString(R.string.p_err), false);
            Widget.putDataPref(ctx, "promocode", getString(R.string.urlDefault));
        }
    }

    /**
     * b true shows the stored promo read-only: Done is hidden and Cancel just closes the activity.
     * b false offers the choice for a freshly checked code. The dialog cannot be dismissed by back
     * or an outside touch, so a button must be pressed.
     */
    private void showPromo(final String cod, String title, String fecha, String finNumerico, Boolean b) {
        final Dialog ventana = new Dialog(Promociones.this);
        ventana.requestWindowFeature(Window.FEATURE_NO_TITLE);
        ventana.setCancelable(false);
        ventana.setCanceledOnTouchOutside(false);
        ventana.setContentView(R.layout.promo_prompt);
        TextView mTitulo = (TextView) ventana.findViewById(R.id.subtitulo);
        TextView mSubtitulo = (TextView) ventana.findViewById(R.id.nombre);
        TextView mFecha = (TextView) ventana.findViewById(R.id.fecha);
        TextView mFechaFin = (TextView) ventana.findViewById(R.id.fechaFin);
        mTitulo.setText(cod);
        mSubtitulo.setText(title);
        mFecha.setText(fecha);
        mFechaFin.setText(finNumerico);
        Button mDone = (Button) ventana.findViewById(R.id.custom_dialog_btn_done);
        Button mCancel = (Button) ventana.findViewById(R.id.custom_dialog_btn_cancel);

        if (b) {
            mDone.setVisibility(View.INVISIBLE);
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ventana.dismiss();
                    finish();
                }
            });

        } else {
            mDone.setVisibility(View.VISIBLE);
            mDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ventana.dismiss();
                    // The code is saved before registerPromo runs, because registerPromo reads
                    // "promocode" back from preferences for the record it writes.
                    Widget.putDataPref(ctx, "promocode", cod);
                    Widget.putDataPref(ctx, "id_int", "1111");
                    registerPromo();
                }
            });
            mCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ventana.dismiss();
                    showResult(getString(R.string.p_not_app), false);
                    // Declining restores both preferences: promocode to the urlDefault marker and
                    // id_int to the R.string.int_id resource value.
                    Widget.putDataPref(ctx, "promocode", getString(R.string.urlDefault));
                    Widget.putDataPref(ctx, "id_int", getString(R.string.int_id));
                }
            });
        }
        ventana.show();
    }

    private void registerPromo() {
        mpd.show();
        // "-" marks that no identifier has been obtained yet.
        String id = "-";
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            // Fall back to the Wi-Fi MAC address as device identifier
            try {
                WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
                id = wm.getConnectionInfo().getMacAddress();
            } catch (Exception ee) {
                // If the MAC fallback also fails, the method returns without writing a Firebase
                // record.
                if (!id.equals("-")) {
                    mpd.dismiss();
                    showResult(getString(R.string.p_err), false);
                }
                return;
            }
        }
        try {
            // The key is the "usr" preference, a dash and the device id; the value is the current
            // time, '@' and the promo code. setValue only queues the write, so the success message
            // does not wait for the server.
            FirebaseDatabase.getInstance().getReference().child("promousr").child(Widget.getDataPref(this, "usr") + "-" + id).setValue(Format.getCurrTime() + "@" + Widget.getDataPref(this, "promocode"));
            mpd.dismiss();
            showResult(getString(R.string.p_success), true);
        } catch (Exception ignored) {
            // The catch shows the same success message and restart as the normal path.
            mpd.dismiss();
            showResult(getString(R.string.p_success), true);
        }
    }

    /**
     * With restart true the single button reads R.string.p_restart and reopens Main before
     * finishing. Otherwise it reads "OK" and only closes the alert. The alert is non-cancelable,
     * so the button is the only way out.
     */
    private void showResult(String msj, final Boolean restart) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(msj);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(restart ? getString(R.string.p_restart) : "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (restart) {
                    startActivity(new Intent(ctx, Main.class));
                    finish();
                }
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private Boolean isEmpty() {
        if (mPromoCode.getText().toString().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    private void setActionBar() {
        // getSupportActionBar() is used without a null check, so the activity theme must provide
        // an action bar.
        ActionBar ab = getSupportActionBar();
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.p_bar));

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
            case android.R.id.home:
                finish();
                return true;

            case R.id.t_twit:
                // Opens the WebView activity with a title and a link passed as the "titulo" and
                // "link" extras.
                startActivity(new Intent(this, WebView.class).putExtra("titulo", "DixMax - Twitter").putExtra("link", "https://social.example/streamapp"));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onBackPressed() {
        // finish() after super.onBackPressed() ends the activity even if the default handling did
        // not.
        super.onBackPressed();
        finish();
    }
}
