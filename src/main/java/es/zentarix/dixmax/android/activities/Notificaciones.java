/*
 * Shows one notification card, fed by one of two sources. If the intent carries a titulo extra,
 * the values come from the intent and notif is set. Otherwise the "notif" node of the Firebase
 * Realtime Database is read once behind a progress dialog, and either the card is filled or a "no
 * notifications" message is shown. A value of "-" marks the image or the link as absent: an absent
 * image selects a layout without one and skips loading, and an absent link leaves the card not
 * clickable. notif decides whether leaving the screen starts Main before finishing.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.Main;
import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.MyProgressDialog;

public class Notificaciones extends AppCompatActivity {

    private CardView mItem;
    private ImageView mImagen, autAvatar;
    private TextView mTitulo, mFecha, mAutor;
    private String titulo, fecha, autor, link, imagen;
    private MyProgressDialog mpd;
    /**
     * True only on the intent path; back and up then start Main before finishing.
     */
    private Boolean notif = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog can be cancelled with back but not by touching outside it, and it is shown
        // only while the database read is pending.
        mpd = new MyProgressDialog(this, R.mipmap.ic_launcher);
        mpd.setCancelable(true);
        mpd.setCanceledOnTouchOutside(false);

        // A titulo extra is the switch between the paths; the other extras are read only when it
        // is present.
        if(getIntent().getStringExtra("titulo") != null){
            notif = true;

            titulo = getIntent().getStringExtra("titulo");
            link = getIntent().getStringExtra("link");
            autor = getIntent().getStringExtra("autor");
            fecha = getIntent().getStringExtra("fecha");
            imagen = getIntent().getStringExtra("imagen");

            // The layout is picked before setElements, which looks up its views in whichever
            // layout was set here.
            if(imagen.equals("-")){
                setContentView(R.layout.activity_notificaciones_no_image);
            }else{
                setContentView(R.layout.activity_notificaciones);
            }
            setActionBar();
            setElements();
        }else{
            // The database path always uses the layout with an image view, because both setter and
            // noNots look one up.
            setContentView(R.layout.activity_notificaciones);
            setActionBar();
            cargarNotificacion();
        }
    }

    /**
     * Runs after a successful database read: it loads the image, then setElements fills the texts
     * and click handler, loading the image a second time when it isn't "-".
     */
    private void setter(){
        mImagen = (ImageView) findViewById(R.id.imagen);

        Picasso.with(this)
                .load(imagen)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(mImagen);
        setElements();
    }

    private void cargarNotificacion(){
        // The dialog is dismissed in every outcome: data received, read cancelled, or an exception
        // while setting up the read.
        mpd.show();
        DatabaseReference db_notif;

        try{
            db_notif = FirebaseDatabase.getInstance().getReference().child("notif");
            // A single-value listener reads the node once and then detaches, so later changes to
            // the node are not shown here.
            db_notif.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    mpd.dismiss();
                    // Only an estado of "activo" shows the notification; any other value shows the
                    // empty state.
                    if(snapshot.child("estado").getValue().toString().equals("activo")) {
                        // The title joins two children with a space, e.g. "New" and "episode" give
                        // "New episode".
                        titulo = snapshot.child("titulo1").getValue().toString() + " " + snapshot.child("titulo2").getValue().toString();
                        autor = snapshot.child("autor").getValue().toString();
                        link = snapshot.child("link").getValue().toString();
                        imagen = snapshot.child("imagen").getValue().toString();
                        fecha = snapshot.child("fecha").getValue().toString();

                        setter();
                    }else{
                        noNots();
                    }
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    mpd.dismiss();
                    noNots();
                }
            });
        }catch(Exception e){
            // Any exception while getting the reference or adding the listener falls back to the
            // empty state.
            mpd.dismiss();noNots();
        }
    }

    /**
     * Puts the no-notifications text in the title view and hides the author, date, image and
     * avatar; INVISIBLE keeps their space in the layout, unlike GONE.
     */
    private void noNots(){
        mImagen = (ImageView) findViewById(R.id.imagen);
        autAvatar = (ImageView) findViewById(R.id.imageView);
        mAutor = (TextView) findViewById(R.id.textViewDes);
        mTitulo = (TextView) findViewById(R.id.titulo);
        mFecha = (TextView) findViewById(R.id.textViewFech);
        mItem = (CardView) findViewById(R.id.item);

        mTitulo.setText(getString(R.string.m_notif_no));
        mAutor.setVisibility(View.INVISIBLE);
        mFecha.setVisibility(View.INVISIBLE);
        mImagen.setVisibility(View.INVISIBLE);
        autAvatar.setVisibility(View.INVISIBLE);
    }

    /**
     * Binds the views to the current field values, so it must run after setContentView and after
     * the fields are set by either path.
     */
    private void setElements(){
        mAutor = (TextView) findViewById(R.id.textViewDes);
        mTitulo = (TextView) findViewById(R.id.titulo);
        mFecha = (TextView) findViewById(R.id.textViewFech);
        mItem = (CardView) findViewById(R.id.item);

        mTitulo.setText(titulo);
        mFecha.setText(fecha);
        mAutor.setText(autor);

        // A "-" image is not loaded, matching the no-image layout chosen in onCreate.
        if(!imagen.equals("-")) {
            mImagen = (ImageView) findViewById(R.id.imagen);

            Picasso.with(this)
                    .load(imagen)
                    .placeholder(R.mipmap.ic_launcher)
                    .error(R.mipmap.ic_launcher)
                    .into(mImagen);
        }

        // With a "-" link no listener is attached, so tapping the card does nothing.
        if(!link.equals("-")) {
            mItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Notificaciones.this, WebView.class)
                            .putExtra("titulo", titulo)
                            .putExtra("link", link));
                }
            });
        }
    }

    private void setActionBar(){
        ActionBar ab = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(Color.parseColor("#000000"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.notif));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_notif, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                // On the intent path Main is started first, so closing this screen leads into the
                // app's main screen.
                if(notif){
                    startActivity(new Intent(this, Main.class));
                    finish();
                }else
                    finish();
                return true;

            case R.id.t_twit:
                // The t_twit menu item opens the account's page in the in-app WebView under a
                // fixed title.
                startActivity(new Intent(this, WebView.class)
                        .putExtra("titulo", "DixMax - "+ "Twitter")
                        .putExtra("link", "https://twitter.com/example_account"));

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Same exit rule as the up arrow in onOptionsItemSelected.
        if(notif){
            startActivity(new Intent(this, Main.class));
            finish();
        }else
            finish();
    }
}
