/*
 * Activity base that applies the configured toolbar colour in onCreate, after the platform setup,
 * for each subclass that calls super.onCreate.
 */
package uk.co.wellelor.aftersalesv2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.wellelor.aftersalesv2.Common.Utilities;

public class BaseAppCompatActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utilities.SetToolbarColor(this);
    }
}
