/*
 * Stand-in for the billing SDK's opening screen, which is not rebuilt here: it opens the game
 * activity that string g_class_name names, then finishes.
 */
package cn.cmgame.billing.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenlemex.moran.R;

public class GameOpenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent().setClassName(this, getString(R.string.g_class_name)));
        finish();
    }
}
