/*
 * Base for the suite's screens: onCreate inflates the layout a subclass names through getLayoutId,
 * and initTitle then fills the shared title bar and makes its back control close the screen.
 */
package com.bytedance.sdk.openadsdk.mtestsuite.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.sdk.openadsdk.mtestsuite.R;

/**
 * A test suite screen: shows its layout, whose title bar holds the title and a back button.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    /**
     * Call only after onCreate has set the content view, and only with a layout holding tt_title
     * and tt_back; otherwise findViewById finds nothing.
     */
    public void initTitle(String title, boolean showBack) {
        ((TextView) findViewById(R.id.tt_title)).setText(title);
        View back = findViewById(R.id.tt_back);
        back.setVisibility(showBack ? View.VISIBLE : View.GONE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
