/*
 * Builds a small confirmation screen entirely in code, with no layout file: a centred message
 * saying the screen was saved to the Download folder, and a confirm button below it that closes
 * the activity.
 */
package org.dalnoza.app.disastersafety;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kr.go.nema.disasteralert_new.R;

/**
 * Tells the user that the page's screenshot was saved to the Download folder.
 */
public class SaveFacilityActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("화면을 다운로드 폴더에 저장했습니다.");
        message.setGravity(Gravity.CENTER);
        // These are raw pixels, not dp, so the padding looks smaller on denser screens.
        message.setPadding(48, 48, 48, 48);
        Button close = new Button(this);
        close.setText(R.string.confirm);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns the user to whichever activity opened this one.
                finish();
            }
        });
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(message);
        root.addView(close);
        setContentView(root);
    }
}
