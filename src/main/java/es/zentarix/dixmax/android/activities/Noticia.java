/*
 * Shows a single news item whose fields arrive as string extras in the launching intent. onCreate
 * reads the extras, styles the action bar, locks portrait, inflates the layout, finds the views
 * and fills them, then wires three actions: share the article link, open the image in an external
 * viewer, and open the link in the in-app WebView activity. The extras must be read before
 * prepare() and the click handlers run, because both use the fields.
 */
package es.zentarix.dixmax.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import es.zentarix.dixmax.android.R;
import es.zentarix.dixmax.android.utils.Fuentes;
import es.zentarix.dixmax.android.utils.Widget;

public class Noticia extends AppCompatActivity {

    private TextView mTitulo, mResumen, mFecha, mAutor;
    private FloatingActionButton mFab;
    private ImageView mImagen;
    private Button mReadMore;
    /**
     * Copies of the intent extras made by setArgs; an extra that is absent stays null.
     */
    private String autor, fecha, imagen, resumen, titulo, link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setArgs();
        setActionBar();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_noticia);

        mTitulo = (TextView) findViewById(R.id.mTitulo);
        mResumen = (TextView) findViewById(R.id.mDesc);
        mFecha = (TextView) findViewById(R.id.mFecha);
        mAutor = (TextView) findViewById(R.id.mAutor);
        mImagen = (ImageView) findViewById(R.id.mImagen);
        mReadMore = (Button) findViewById(R.id.button3);
        mFab = (FloatingActionButton) findViewById(R.id.fab);

        // setFonts and prepare need the views found above, so they must follow the lookups.
        setFonts();
        prepare();

        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Widget.shareText supplies the share Intent for the link, and createChooser makes
                // the user pick the target app each time, titled with the play_news string.
                startActivity( Intent.createChooser(Widget.shareText(link, Noticia.this), getString(R.string.play_news)));
            }
        });

        mImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(imagen), "image/*");
                startActivity(intent);
            }
        });

        mReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The WebView activity receives the link and title under the same keys this
                // activity reads from its own intent.
                Intent webView = new Intent(getApplicationContext(), WebView.class);
                webView.putExtra("link", link);
                webView.putExtra("titulo", titulo);
                startActivity(webView);
            }
        });
    }

    private void setActionBar(){
        ActionBar ab = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(Color.parseColor("#10000000"));
        ab.setBackgroundDrawable(colorDrawable);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");
    }

    private void setFonts(){
        Fuentes f = new Fuentes(this);
        f.setFonts_tv(mTitulo, mResumen);
    }

    private void setArgs(){
        titulo = getIntent().getStringExtra("titulo");
        resumen = getIntent().getStringExtra("resumen");
        fecha = getIntent().getStringExtra("fecha");
        imagen = getIntent().getStringExtra("imagen");
        autor = getIntent().getStringExtra("autor");
        link = getIntent().getStringExtra("link");
    }

    private void prepare(){
        // Picasso loads asynchronously, showing the launcher icon while loading and again if the
        // load fails.
        Picasso.with(this).load(imagen).error(R.mipmap.ic_launcher).placeholder(R.mipmap.ic_launcher).into(mImagen);
        mTitulo.setText(titulo);
        // One space is prefixed to the summary; a null summary displays as " null" because string
        // concatenation turns null into that text.
        mResumen.setText(" " + resumen);
        mFecha.setText(fecha);
        mAutor.setText(autor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow just closes this screen instead of navigating to a parent activity.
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
}
