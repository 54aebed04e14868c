/*
 * Configures walls and snake speed through a check box and a seek bar, restored from shared
 * preferences before their listeners are attached. A click on the check box reports the walls
 * flag. Any change to the seek bar reports both the raw progress and a move delay derived from it,
 * through SpeedListener, which the host must implement.
 */
package com.cyronia.amblyopia.snake;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

import util.Assertions;

public class SpeedConfigFragment extends Fragment implements View.OnClickListener {
    private SpeedListener listener;

    private CheckBox wallsBox = null;
    private SeekBar speedBar = null;

    public interface SpeedListener {
        void onWallsChanged(boolean walls);
        void onSpeedChanged(int speedProgress, long delayMS);
    }

    /**
     * The delay maps progress linearly from 2000 ms at 0 down to 300 ms at 100. For example, the
     * default 82 gives 2000 - 1700 × 0.82 = 606 ms, truncated to a long.
     */
    private long getMoveDelay() {
        float progress = (float) speedBar.getProgress();
        float pct = progress / 100.0f;
        final float slowestDelayMs = 2000.0f;
        final float fastestDelayMs = 300.0f;
        final float diff = -(slowestDelayMs - fastestDelayMs);

        float delay = slowestDelayMs + (diff * pct);

        return (long)delay;
    }
    private void restoreSettings() {
        SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.snake_preference_file_key), Context.MODE_PRIVATE);
        boolean walls = prefs.getBoolean(getString(R.string.snake_settings_walls), true);
        wallsBox.setChecked(walls);

        // The default progress is 82 when nothing is saved.
        int progress = prefs.getInt(getString(R.string.snake_config_settings_movedelay_progress), 82);
        // Set before the seek bar listener exists, so restoring sends no onSpeedChanged.
        speedBar.setProgress(progress);
    }

    private void notifyWalls() {
        listener.onWallsChanged(wallsBox.isChecked());
    }

    private void notifySpeed() {
        listener.onSpeedChanged(speedBar.getProgress(), getMoveDelay());
    }

    public static SpeedConfigFragment newInstance() {
        SpeedConfigFragment fragment = new SpeedConfigFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SpeedListener) {
            listener = (SpeedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement SpeedListener");
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only wallsBox registers this fragment as its click listener.
        Assertions.assertTrue(v == wallsBox);
        notifyWalls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_snake_config_fragment4, container, false);

        wallsBox = (CheckBox) view.findViewById(R.id.WallsCheckBox);
        speedBar = (SeekBar) view.findViewById(R.id.SnakeSpeedSeekBar);

        restoreSettings();

        wallsBox.setOnClickListener(this);
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // =====================================================================================================
            // SeekBar.OnSeekBarChangeListener

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user and programmatic changes alike, reporting both the progress and
                // its derived delay.
                notifySpeed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        }
        );

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }
}
