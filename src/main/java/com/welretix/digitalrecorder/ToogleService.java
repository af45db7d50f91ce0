package com.welretix.digitalrecorder;

import android.app.Activity;
import android.os.Bundle;

public class ToogleService extends Activity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.toggleService();
        finish(); //Always finish the activity immediately. Since we aren't showing a UI
    }


}
