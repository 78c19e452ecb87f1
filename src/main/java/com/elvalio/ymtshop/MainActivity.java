/*
 * Launch screen: it starts SecondActivity with the linkurl extra set to index.html and then closes
 * itself.
 */
package com.elvalio.ymtshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

//启动页：打开首页
public class MainActivity extends Activity 
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Intent intent = new Intent(this, SecondActivity.class);
        intent.putExtra("linkurl", "index.html");
        startActivity(intent);
        // Finishing removes this blank screen from the back stack, so Back from the home page
        // leaves the app.
        finish();
    }
}
