package com.jaldalix.handheld.cbihandheld;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

/**
 * The launcher. It shows the pull screen and passes each barcode on to it. The handheld's scanner
 * types a barcode as key presses ending with Enter, so the typed characters are gathered here
 * and the whole barcode is handed on when Enter comes.
 */
public class MainActivity extends AppCompatActivity implements PullPackagesFragment.OnFragmentInteractionListener {
    /**
     * The operator's name that requests send, from USERNAME in the preferences that also hold
     * HOSTNAME and PORTNUMBER.
     */
    public static String userName;
    private final StringBuilder scannedCharacters = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userName = getPreferences(MODE_PRIVATE).getString("USERNAME", "");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new PullPackagesFragment())
                    .commit();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                String barcode = scannedCharacters.toString();
                scannedCharacters.setLength(0);
                ((PullPackagesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).myOnBarcodeRead(barcode);
                return true;
            }
            int character = event.getUnicodeChar();
            if (character != 0) {
                scannedCharacters.append((char) character);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
