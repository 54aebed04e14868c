/*
 * Shows a settings page with a single seek bar for grid strength. When the view is created, the
 * saved strength is read from the breakout shared preferences and applied to the bar. After that
 * the fragment registers itself as the bar's listener. Every progress change is then reported to
 * the host activity through GridStrengthListener, which the host must implement.
 */
package com.cyronia.amblyopia.breakout;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyronia.amblyopia.R;

/**
 * Configuration Fragment 3 - SeekBar control for adjusting overall grid strength
 */
public class GridStrengthFragment extends Fragment
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Set in onAttach and cleared in onDetach; notifyGridStrength dereferences it.
     */
    private GridStrengthListener listener;

    // controls on this page
    private SeekBar gridStrengthSeekBar = null;

    private void restoreGridStrength() {
        FragmentActivity activity = getActivity();
        String prefsKey = getString(R.string.breakout_preference_file_key);
        SharedPreferences sharedPref = activity.getSharedPreferences(
                prefsKey, Context.MODE_PRIVATE);
        // Defaults to 0 when no strength has been saved yet; setProgress keeps the value within
        // the bar's range.
        int gridStrength = sharedPref.getInt(getString(R.string.breakout_config_settings_grid_strength), 0);
        gridStrengthSeekBar.setProgress(gridStrength);
    }

    private void notifyGridStrength() {
        // Reads the bar itself rather than the callback's progress value; both carry the same
        // number.
        int gridStrength = gridStrengthSeekBar.getProgress();
        listener.onGridStrengthChanged(gridStrength);
    }

    public static GridStrengthFragment newInstance() {
        GridStrengthFragment fragment = new GridStrengthFragment();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof GridStrengthFragment.GridStrengthListener) {
            listener = (GridStrengthFragment.GridStrengthListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement GridStrengthListener");
        }
    }

    /**
     * Listener Interface we require the attaching activity to implement
     */
    public interface GridStrengthListener {
        void onGridStrengthChanged(int gridStrength);
    }

    /**
     * Callback for Grid strength seekbar to notify listener of new settings
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reports on every progress step, whether the change came from the user or from code.
        notifyGridStrength();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_bo_config_fragment3, container, false);

        // setup page controls
        gridStrengthSeekBar = (SeekBar) view.findViewById(R.id.GridStrengthSeekBar);
        // Runs before the listener is registered, so restoring the saved value is not reported to
        // the host.
        restoreGridStrength();
        gridStrengthSeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means a late seek-bar callback after detach would find no
        // listener.
        listener = null;
    }

}
