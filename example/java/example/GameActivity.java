package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvefen.lib.propeller.PropellerSDK;

/**
 * The example game's Activity: it hands its lifecycle to the SDK as a game does.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PropellerSDK.onCreate(this);
        // A tapped SDK notification starts the game with its payload.
        PropellerSDK.handleNotification(this, getIntent().getExtras(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PropellerSDK.handleNotification(this, intent.getExtras(), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PropellerSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PropellerSDK.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PropellerSDK.onActivityResult(this, requestCode, resultCode, data);
    }
}
