/*
 * Runs the launch and log-in screen. It first fills in missing preference defaults and checks for
 * a network connection. It then checks a stored promo code against the Firebase "promo" node and
 * reads the "version" node to offer an update or a notice. Each network step starts the next from
 * its listener callbacks, and the chain normally ends in continueRun, which either leaves for the
 * home or notification activity when a session id is stored or builds the log-in form. Submitting
 * the form posts the user name and password with OkHttp, and a reply parsed into a user with a
 * session id is saved to preferences before Inicio opens.
 */
package es.zentarix.dixmax.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import es.zentarix.dixmax.android.activities.Descargas;
import es.zentarix.dixmax.android.activities.Inicio;
import es.zentarix.dixmax.android.activities.Notificaciones;
import es.zentarix.dixmax.android.activities.WebView;
import es.zentarix.dixmax.android.data.ObtRecursos;
import es.zentarix.dixmax.android.models.User;
import es.zentarix.dixmax.android.utils.Conexiones;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.MyProgressDialog;
import es.zentarix.dixmax.android.utils.Utils;
import es.zentarix.dixmax.android.utils.Widget;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Handles clicks for its own four log-in views, choosing the action in onClick by view id.
 */
public class Main extends AppCompatActivity implements View.OnClickListener {
    private TextView txt_tool;
    private TextView txt_reg;
    private TextView txt_recover;
    private TextView txt_sesion;
    private EditText mUser;
    private EditText mPass;
    private CardView mSesion;
    private ImageView mTwitter;
    /**
     * Shared progress dialog, shown before each Firebase or HTTP call and dismissed in that call's
     * callbacks.
     */
    private MyProgressDialog mpd;
    /**
     * Static, so the value from the last successful log-in outlives this instance; goSesion sets
     * it and startActivityInicio saves it under "sid".
     */
    private static String sid;
    /**
     * Set together with sid from the same parsed user and saved as "email_fire".
     */
    private String email;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mpd = new MyProgressDialog(this,R.mipmap.ic_launcher);
        // Not cancelable by back or outside touch, so the user cannot skip past a pending remote
        // call; only the callbacks close it.
        mpd.setCancelable(false);
        mpd.setCanceledOnTouchOutside(false);
        // Defaults are written only when a key is missing or empty, so values saved on earlier
        // launches are kept.
        if(Widget.getDataPref(this,"defserver")==null||Widget.getDataPref(this,"defserver").equals("")){
            Widget.putDataPref(this,"defserver","streamcloud");
        }
        if(Widget.getDataPref(this,"defled")==null||Widget.getDataPref(this,"defled").equals("")){
            Widget.putDataPref(this,"defled","Inicio clasico");
        }
        // player, dworden, cusorder and promocode also count as unset when they hold the
        // urlDefault string, which is the value this class stores into promocode to reset it.
        if(Widget.getDataPref(this,"player")==null||Widget.getDataPref(this,"player").equals(getString(R.string.urlDefault))||Widget.getDataPref(this,"player").equals("")){
            Widget.putDataPref(this,"player","L");
        }
        // Unlike the keys around it, isrunnec is cleared on every launch.
        Widget.putDataPref(this,"isrunnec","");
        if(Widget.getDataPref(this,"dworden").equals(getString(R.string.urlDefault))||Widget.getDataPref(this,"dworden").equals("")){
            Widget.putDataPref(this,"dworden","R");
        }
        if(Widget.getDataPref(this,"cusorder").equals(getString(R.string.urlDefault))||Widget.getDataPref(this,"cusorder").equals("")){
            Widget.putDataPref(this,"cusorder","A");
        }
        // With no usable code, the default ad id is stored and promocode is set to urlDefault,
        // which testCode then looks up like any other code.
        if(Widget.getDataPref(this,"promocode")==null||Widget.getDataPref(this,
                "promocode").equals(getString(R.string.urlDefault))||Widget.getDataPref(this,"promocode").equals("")){
            setDefaultAd();
            Widget.putDataPref(this,"promocode",getString(R.string.urlDefault));
        }
        // Nothing else is shown until this chain reaches continueRun, because the layout is only
        // inflated there. Until then only dialogs appear.
        internetTest();
    }
    /**
     * Reached after the version and notice checks are done or skipped. sesionChecker runs first so
     * that a stored session starts another activity, and the log-in layout is still inflated
     * afterwards.
     */
    private void continueRun(){
        sesionChecker();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
        txt_tool = findViewById(R.id.txt_titulo);
        txt_reg = findViewById(R.id.textView2);
        txt_recover = findViewById(R.id.pwrecovery);
       txt_sesion = findViewById(R.id.textView);
        mUser = findViewById(R.id.editText);
        mPass = findViewById(R.id.editText2);
        mSesion = findViewById(R.id.cardView);
        mTwitter = findViewById(R.id.imageView4);
        setFonts();
        setListeners();
    }
    /**
     * Opens url in whatever app handles ACTION_VIEW, as a new task, and finishes this activity, so
     * the start-up chain stops here.
     */
    private void updateApp(final String url){
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
    }
    /**
     * The dialog cannot be cancelled. OMITIR resumes start-up without recording anything, so the
     * notice returns on the next launch. MAS INFO stores notice = 1, which keeps the notice from
     * showing again, and leaves through updateApp.
     */
    private void showNotice(final String message,final String noticeurl){
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setNegativeButton("OMITIR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                continueRun();
            }
        });
        builder.setPositiveButton("MAS INFO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Widget.putDataPref(Main.this,"notice","1");
                updateApp(noticeurl);
            }
        });
        builder.create().show();
    }
    /**
     * Reads the version node once. For example, a code of 16 shows the update dialog, while a code
     * of 15 goes straight to the notice check. Both paths end in continueRun unless the user
     * chooses to open a link.
     */
    private void checkForUpdateApp(){
        try{
            mpd.show();
            FirebaseDatabase.getInstance().getReference().child("version").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot s) {
                            mpd.dismiss();
                            // All six fields are read as strings before any branch is taken, and
                            // code must parse as an int for the comparison below.
                            final String code = s.child("code").getValue().toString();
                            final String url = s.child("url").getValue().toString();
                            final String important = s.child("important").getValue().toString();
                            final String notice = s.child("notice").getValue().toString();
                            final String noticeurl = s.child("noticiaurl").getValue().toString();
                            final String noticestate = s.child("noticiastate").getValue().toString();

                            if(Integer.parseInt(code)>15){
                                AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                                builder.setMessage(getString(R.string.update_text));
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.update_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        updateApp(url);
                                    }
                                });
                                // When important is "1" no negative button is added, and because
                                // the dialog is not cancelable, the only way on is updateApp,
                                // which finishes this activity.
                                if(!important.equals("1")){
                                    builder.setNegativeButton(getString(R.string.update_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            // Same rule as the no-update branch: the notice is
                                            // shown only while noticestate is "1" and the notice
                                            // preference is still empty.
                                            if(noticestate.equals("1")){
                                                String n = Widget.getDataPref(Main.this,"notice");
                                                if(n==null||n.equals("")){
                                                    showNotice(notice,noticeurl);
                                                }else {
                                                    continueRun();
                                                }
                                            }else{
                                                continueRun();
                                            }
                                        }
                                    });
                                }
                                builder.create().show();
                            }else{
                                if(noticestate.equals("1")){
                                    String n = Widget.getDataPref(Main.this,"notice");
                                    if(n==null||n.equals("")){
                                        showNotice(notice,noticeurl);
                                    }else {
                                        continueRun();
                                    }
                                }else{
                                    continueRun();
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            try{
                                mpd.dismiss();
                            }catch (Exception e2){}
                            continueRun();
                        }
                    });
        }catch (Exception e){
            // If the listener cannot even be registered, start-up also continues without the
            // version check.
            mpd.dismiss();
            continueRun();
        }
    }
    /**
     * Stores "111" as id_int in place of the int_id resource written by setDefaultAd; these two
     * methods are the only writers of id_int here.
     */
    private void setNoAds(){
        Widget.putDataPref(Main.this,"id_int","111");
    }
    private void setDefaultAd(){
        Widget.putDataPref(Main.this,"id_int",getString(R.string.int_id));
    }
    /**
     * Checks the stored promo code against the promo node and calls checkForUpdateApp on every
     * outcome, whether success, cancellation or exception.
     */
    private void testCode(){
        mpd.show();
        try{
            FirebaseDatabase.getInstance().getReference().child("promo").addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot s) {
                            mpd.dismiss();
                            try{
                                // hasChild tests the stored code as a child key, and the loop then
                                // looks for a child whose codigo field equals it. If the key
                                // exists but no codigo matches, nothing is changed.
                                if(s.hasChild(Widget.getDataPref(getApplicationContext(),"promocode"))){
                                    for(DataSnapshot r:s.getChildren()){
                                        if(r.child("codigo").getValue().toString().equals(Widget.getDataPref(getApplicationContext(),"promocode"))){
                                            final String codigo = r.child("codigo").getValue().toString();
                                            final String nombre = r.child("nombre").getValue().toString();
                                            final String finicio = r.child("inicio").getValue().toString();
                                            final String ffinal = r.child("fin").getValue().toString();
                                            final String estado = r.child("estado").getValue().toString();
                                            // An active code keeps the ad-free id and saves the
                                            // promo details joined by "@". For example, nombre A,
                                            // inicio B and fin C are stored as "A@B@C".
                                            if(estado.equals("activo")){
                                                Widget.putDataPref(getApplicationContext(),"promocode",codigo);
                                                Widget.putDataPref(getApplicationContext(),"promodata",nombre+"@"+finicio+"@"+ffinal);
                                                setNoAds();
                                            }else{
                                                setDefaultAd();
                                                Widget.putDataPref(getApplicationContext(),"promocode",getString(R.string.urlDefault));
                                            }
                                            // Stops at the first child whose codigo matches.
                                            break;
                                        }
                                    }
                                }else{
                                    // An unknown code resets both the ad id and promocode, so the
                                    // next launch looks up urlDefault.
                                    setDefaultAd();
                                    Widget.putDataPref(getApplicationContext(),"promocode",getString(R.string.urlDefault));
                                }
                            }catch (Exception e){
                                // Any exception while reading restores the default ad id but
                                // leaves the stored promocode as it was.
                                setDefaultAd();
                            }
                            checkForUpdateApp();
                        }
                        @Override
                        public void onCancelled(DatabaseError error) {
                            mpd.dismiss();
                            // A cancelled read is treated the same as an unknown code.
                            setDefaultAd();
                            Widget.putDataPref(getApplicationContext(),"promocode",getString(R.string.urlDefault));
                            checkForUpdateApp();
                        }
                    });
        }catch (Exception e){
            mpd.dismiss();
            // Registration failure gets the same reset before the chain moves on.
            setDefaultAd();
            Widget.putDataPref(getApplicationContext(),"promocode",getString(R.string.urlDefault));
            checkForUpdateApp();
        }
    }
    private void cccError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setMessage("Tenemos problemas con el certificado ccc. Qué desea hacer?");
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                internetTest();
            }
        });
        builder.setNegativeButton("SALIR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                closeApp();
            }
        });
        builder.create().show();
    }
    private void closeApp(){
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }
    /**
     * A non-zero result from compruebaConexion counts as connected and starts the promo check.
     * Zero shows a dialog whose retry button calls this method again, as many times as needed, and
     * whose offline button replaces this screen with Descargas.
     */
    private void internetTest(){
        Conexiones c = new Conexiones();
        int code = c.compruebaConexion(Main.this);
        if(code!=0){
            testCode();
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
            builder.setMessage(getString(R.string.no_conn));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    internetTest();
                }
            });
            builder.setNegativeButton(getString(R.string.m_offline).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    finish();
                    startActivity(new Intent(getApplicationContext(),Descargas.class));
                }
            });
            builder.create().show();
        }
    }
   /**
    * A stored sid that is neither empty nor urlDefault means a session exists. If the launching
    * intent carries a titulo extra, the five notification extras are forwarded to Notificaciones;
    * otherwise Inicio opens. Without a session the method does nothing, and the log-in form is
    * built.
    */
   private void sesionChecker(){
       String s = Widget.getDataPref(this,"sid");
       if(s!=null&&!s.equals(getString(R.string.urlDefault))&&!s.equals("")){
           if(getIntent().getStringExtra("titulo")!=null){
               Intent i = new Intent(Main.this,Notificaciones.class);
               i.putExtra("titulo",getIntent().getStringExtra("titulo")).
                       putExtra("imagen",getIntent().getStringExtra("imagen")).
                       putExtra("link",getIntent().getStringExtra("link")).
                       putExtra("autor",getIntent().getStringExtra("autor")).
                       putExtra("fecha",getIntent().getStringExtra("fecha"));
               startActivity(i);
               finish();
           }else{
               Intent i = new Intent(Main.this,Inicio.class);
               startActivity(i);
               finish();
           }
       }
   }
    private void setFonts(){
        Fuentes fuentes = new Fuentes(this);
        fuentes.setFonts_ed(mUser,mPass);
        fuentes.setFonts_tv(txt_tool,txt_reg,txt_sesion,txt_recover);
    }
    private void setListeners() {
        // Defaults the http preference to "PML2" when it is empty or holds urlDefault, before the
        // click handlers are attached.
        if(Widget.getDataPref(this,"http").equals(getString(R.string.urlDefault))||Widget.getDataPref(this,"http").equals("")){
            Widget.putDataPref(this,"http","PML2");
        }
        txt_reg.setOnClickListener(this);
        txt_recover.setOnClickListener(this);
        mSesion.setOnClickListener(this);
        mTwitter.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.textView2:
                goRegistro();
                break;
            case R.id.pwrecovery:
                goRecoverPass();
                break;
            case R.id.cardView:
                emptyChecker();
                break;
            case R.id.imageView4:
                goTwitter();
                break;
        }
    }
    /**
     * Both fields must be non-empty before any request is sent.
     */
    private void emptyChecker(){
        if(mPass.getText().toString().isEmpty()||mUser.getText().toString().isEmpty()){
            Toast.makeText(this, getString(R.string.empty_field), Toast.LENGTH_SHORT).show();
        }else{
            // Input that Utils.isEmail accepts is rejected with unvalid_user, so log-in requires a
            // user name rather than an address.
            if(Utils.isEmail(mUser.getText().toString())){
                Toast.makeText(this, getString(R.string.unvalid_user), Toast.LENGTH_LONG).show();
            }else{
                goSesion();
            }
        }
    }
    /**
     * Opens the profile page inside the app's WebView activity, not an external browser.
     */
    private void goTwitter(){
        String url ="https://twitter.com/mediaapp_example";
        startWebActivity(url);
    }
    /**
     * The registration and recovery pages open in an external app through ACTION_VIEW.
     */
    private void goRegistro(){
        String uri ="https";
        uri = uri+"://mediaapp.example/register.php";
        Uri uri2 = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri2);
        startActivity(intent);
    }
    private void goRecoverPass(){
        String uri ="https";
        uri = uri+"://mediaapp.example/recovery.php";
        Uri uri2 = Uri.parse(uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri2);
        startActivity(intent);
    }
    private void serverProb(){
        final Context ctx = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setMessage(getString(R.string.server_dw));
        builder.setCancelable(true);
        builder.setPositiveButton("PML2", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Widget.putDataPref(ctx,"http","PML2");
                goSesion();
            }
        });
        builder.setNegativeButton("PML1", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Widget.putDataPref(ctx,"http","PML1");
                goSesion();
            }
        });
        builder.create().show();
    }
    /**
     * Posts the raw, untrimmed user name and password as form fields and handles the reply
     * asynchronously; the stored name is trimmed only later, in startActivityInicio.
     */
    private void goSesion(){

        mpd.show();
        RequestBody formBody = new FormBody.Builder()
                .add("password",mPass.getText().toString())
                .add("username",mUser.getText().toString()).build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://mediaapp.example/api/v1/get/login/YOUR_API_KEY")
                .post(formBody).build();

                // enqueue returns at once, and OkHttp runs both callbacks on a background thread,
                // so toasts and activity starts are posted to the UI thread.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, final IOException e) {
                        mpd.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Main.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call,final Response res) throws IOException {
                        mpd.dismiss();
                        // The body is read here, on the background thread, before the UI work is
                        // posted; OkHttp allows a body to be read only once.
                        final String response = res.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(response!=null){
                                    ObtRecursos o = new ObtRecursos();
                                    // Mode 1 parses the reply into users. A null result shows the
                                    // unverified-or-banned message. An empty list, or a first user
                                    // without a sid, means wrong credentials. Otherwise the first
                                    // user's sid and email are used.
                                    ArrayList<User> usuario = o.obtDatosJSON(response,1);
                                    if(usuario==null){
                                        Toast.makeText(Main.this, "No hemos podido obtener acceso, es posible que tu cuenta no esté verificada o esté baneada.", Toast.LENGTH_LONG).show();
                                    }else{
                                        if(usuario.size()==0){
                                            Toast.makeText(Main.this, getString(R.string.user_pw_err), Toast.LENGTH_LONG).show();
                                        }else{
                                            if(usuario.get(0).getSid()!=null){
                                                sid = usuario.get(0).getSid();
                                                email = usuario.get(0).getEmail();
                                                startActivityInicio();
                                            }else{
                                                Toast.makeText(Main.this, getString(R.string.user_pw_err), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }else{
                                    Toast.makeText(Main.this, getString(R.string.ser_conn_err), Toast.LENGTH_LONG).show();
                                }
                            }
                        });

                    }
                });

    }
   /**
    * Saves the session values from the last goSesion reply, plus the trimmed user name and its
    * Utils.hashCode value, then replaces this screen with Inicio.
    */
   private void startActivityInicio(){
       String user = mUser.getText().toString().trim();
       Widget.putDataPref(this,"sid",sid);
       Widget.putDataPref(this,"email_fire",email);
       Widget.putDataPref(this,"usrhashed",Utils.hashCode(user));
       Widget.putDataPref(this,"usr",user);
       // The password is not kept: the empty value clears one that an earlier log-in stored.
       Widget.putDataPref(this,"orpass","");
       Intent i = new Intent(getApplicationContext(),Inicio.class);
       startActivity(i);
       finish();
    }
    /**
     * Passes a fixed title and the given link as extras to the WebView activity.
     */
    private void startWebActivity(String link){
        Intent i = new Intent(this,WebView.class);
        i.putExtra("titulo","MediaApp - Twitter").putExtra("link",link);
        startActivity(i);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The offline menu item finishes this screen and opens Descargas, the same target as
            // the no-connection dialog; other items fall through to the superclass.
            case R.id.t_offline:
                finish();
                startActivity(new Intent(getApplicationContext(),Descargas.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
