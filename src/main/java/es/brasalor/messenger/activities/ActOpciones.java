/*
 * Hosts a PreferenceFragment that inflates R.xml.preferencias, whose values are stored in the
 * default shared preferences, under a titled toolbar. Up and back both finish the screen with the
 * slide-right animation.
 */
package es.brasalor.messenger.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;

import es.brasalor.messenger.R;

/**
 * Opciones de la aplicación: el sonido de las notificaciones (PREF_SONIDO_NOTIFICACION), que lee
 * GcmMessageListener.
 */
public class ActOpciones extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opciones);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setTitle(getString(R.string.title_opciones));
        }

        // Only on first creation: after a re-creation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.contenedorOpciones, new FragmentOpciones())
                    .commit();
        }
    }

    /**
     * Static so the framework can re-instantiate it without an enclosing activity instance.
     */
    public static class FragmentOpciones extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference screen is defined entirely by this XML resource.
            addPreferencesFromResource(R.xml.preferencias);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                // Back is consumed so the custom animation replaces the default one.
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
