// Stands in for LockPatternActivity of haibison's android-lockpattern library (not served here):
// a 3x3 grid of buttons; the pattern is the sequence of touched cell indexes ('0'..'8') as chars.
package haibison.android.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class LockPatternActivity extends Activity {

    private static final String CLASSNAME = LockPatternActivity.class.getName();
    public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".CREATE_PATTERN";
    public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".COMPARE_PATTERN";
    public static final String EXTRA_PATTERN = CLASSNAME + ".PATTERN";
    public static final int RESULT_FAILED = RESULT_FIRST_USER + 1;
    public static final int RESULT_FORGOT_PATTERN = RESULT_FIRST_USER + 2;

    private static final int MIN_CELLS = 4;
    private static final int MAX_RETRIES = 5;

    private final StringBuilder entry = new StringBuilder();
    private TextView prompt;
    private int retries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        prompt = new TextView(this);
        root.addView(prompt);
        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            for (int col = 0; col < 3; col++) {
                final char cell = (char) ('0' + row * 3 + col);
                Button button = new Button(this);
                button.setText(String.valueOf(cell));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A cell joins the pattern once
                        if (entry.indexOf(String.valueOf(cell)) < 0) {
                            entry.append(cell);
                            prompt.setText(entry);
                        }
                    }
                });
                line.addView(button);
            }
            root.addView(line);
        }
        Button confirm = new Button(this);
        confirm.setText(android.R.string.ok);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(confirm);
        setContentView(root);
    }

    private void confirm() {
        char[] pattern = entry.toString().toCharArray();
        entry.setLength(0);
        if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
            if (pattern.length < MIN_CELLS) {
                prompt.setText("Connect at least " + MIN_CELLS + " dots");
                return;
            }
            // The first entry is returned at once, whereas the library asks the user to draw the
            // pattern a second time to confirm it before returning.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_PATTERN, pattern));
            finish();
        } else if (Arrays.equals(pattern, getIntent().getCharArrayExtra(EXTRA_PATTERN))) {
            setResult(RESULT_OK);
            finish();
        } else if (++retries >= MAX_RETRIES) {
            setResult(RESULT_FAILED);
            finish();
        } else {
            prompt.setText("Wrong pattern");
        }
    }
}
