package uk.co.wellelor.aftersalesv2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.wellelor.aftersalesv2.Common.Utilities;

/**
 * A base activity class that applies the configured toolbar colour.
 */
public class BaseActivity extends AppCompatActivity
{
    /**
     * The toolbar colour is applied right after super.onCreate, before any subclass setup runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utilities.SetToolbarColor(this);
    }
}
