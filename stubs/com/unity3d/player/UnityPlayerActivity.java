// Stand-in for the Unity engine's player activity (the engine is not part of this repository):
// an Activity that shows a plain view where the engine's player view would be.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView playerView = new TextView(this);
        playerView.setText("Unity player");
        playerView.setTextColor(Color.WHITE);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setGravity(Gravity.CENTER);
        setContentView(playerView);
    }
}
