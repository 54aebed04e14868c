/*
 * Shows one seek bar for grid strength, fills it from the shared preference file, and reports its
 * position to the host activity on every change. The saved value is restored before this fragment
 * registers as the bar's listener, so restoring does not report. The host must implement
 * GridStrengthListener, or attachment throws.
 */
package com.cyronia.amblyopia.flappy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class GridStrengthFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener {

    public interface GridStrengthListener {

        public void onGridStrengthChanged(int strength);

    }

    private SeekBar gridBar = null;

    private GridStrengthListener listener;

    private void restoreSettings(){
        SharedPreferences prefs = getActivity().getSharedPreferences(
                getString(R.string.flappy_preference_file_key), Context.MODE_PRIVATE);

        // The default of 0 matches FlappyConfigActivity.loadSettings for the same key.
        int gridStrength = prefs.getInt(getString(R.string.flappy_config_settings_grid_strength), 0);
        gridBar.setProgress(gridStrength);

    }

    /**
     * listener must be non-null, which holds between onAttach and onDetach.
     */
    private void notifyGridChanged() {
        listener.onGridStrengthChanged(gridBar.getProgress());
    }

    public static GridStrengthFragment newInstance() {
        return new GridStrengthFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Host activity must implement the interface; otherwise a RuntimeException naming the
        // context is thrown.
        if (context instanceof GridStrengthListener) {
            listener = (GridStrengthListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GridStrengthListener");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reports user drags and programmatic changes alike, since fromUser is ignored.
        notifyGridChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_flappy_config_fragment3,container,false);

        gridBar = (SeekBar)root.findViewById(R.id.GridStrengthSeekBar);

        // Must follow the findViewById above and come before the listener registration, so the
        // restored value is not reported back to the activity.
        restoreSettings();

        gridBar.setOnSeekBarChangeListener(this);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
