/*
 * Shows a camera's capture history, read from a private app file named "log" plus the camera id,
 * and lets the user delete that file from the menu. onCreate takes the camera from the launching
 * intent before readTxt runs, because both readTxt and the clear action build the file name from
 * it. readTxt turns each "timestamp::message" line into a dated line of text and puts the newest
 * entry on top.
 */
package com.fenrotec.camera.setting;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrotec.R;
import com.fenrotec.api.model.Camera;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraCaptureHistoryActivity extends Activity {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture_history);

        // Read on every start: a recreated screen keeps its intent.
        camera = getIntent().getParcelableExtra("camera");

        TextView historyText = (TextView) findViewById(R.id.capture_history_txt);
        historyText.setText(readTxt());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.camera_capture_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_clear) {
            // Uses the same name that readTxt reads, so the next reading of the history finds no
            // file.
            String fileName = "log" + camera.getId();
            deleteFile(fileName);
            Toast.makeText(this, "History Cleared", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns null when the file cannot be opened or read, or when no line parses. Otherwise it
     * returns one line per entry, each followed by the platform line separator.
     */
    private String readTxt(){
        String fileName = "log" + camera.getId();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
        String data = null;
        FileInputStream fis = null;
        BufferedReader reader = null;
        try {
            fis = openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(fis));

            String line = reader.readLine();
            while(line != null){
                System.out.println(line);

                // Only lines that split into exactly two parts are shown. A message that itself
                // contains "::" gives three or more parts, so that line is skipped.
                String[] tokens = line.split("::");
                if(tokens != null && tokens.length == 2) {
                    // The first part is taken as milliseconds since the epoch. Each entry is put
                    // in front of the text built so far, so lines A then B in the file come out as
                    // B, then A.
                    long timestamp = Long.valueOf(tokens[0]);
                    String msg = tokens[1];
                    Date date = new Date(timestamp);
                    // newest entries first
                    data = sdf.format(date) + " " + msg + System.getProperty("line.separator") + (data == null ? "" : data);
                }
                line = reader.readLine();
            }

        } catch (FileNotFoundException e) {
            Log.d("CameraCaptureHistoryActivity", e.toString());
        } catch (IOException e) {
            Log.d("CameraCaptureHistoryActivity", e.toString());
        } finally {
            // The reader is closed before the stream it wraps, and either may be null if
            // openFileInput failed.
            try {
                if(reader != null) {
                    reader.close();
                }

                if(fis != null){
                    fis.close();
                }

            } catch (IOException e) {
                Log.d("CameraCaptureHistoryActivity", e.toString());
            }
        }
        return data;
    }
}
