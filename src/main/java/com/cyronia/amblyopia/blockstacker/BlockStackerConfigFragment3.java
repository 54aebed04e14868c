/*
 * Provides the guide settings page of the block stacker configuration. Two check boxes switch
 * guide dots and guide lines on or off, and a seek bar sets the guide strength. onCreateView finds
 * the views and restores them from shared preferences through loadSettings. Only then does it
 * register this fragment as the click and seek bar listener, so restoring reports nothing. Each
 * later click or progress change sends all three current values to the host activity, which
 * onAttach requires to implement the listener interface.
 */
package com.cyronia.amblyopia.blockstacker;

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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BlockStackerConfigFragment3#newInstance} factory method to
 * create an instance of this fragment.
 *
 *
 */
public class BlockStackerConfigFragment3
        extends Fragment
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private CheckBox showGuideDotsCheckBox = null;
    private CheckBox showGuideLinesCheckBox = null;
    private SeekBar guideStrengthSeekBar = null;

    private OnBlockStackerConfigFragment3Listener listener;

    public interface OnBlockStackerConfigFragment3Listener {
        void onGuideConfigChanged(boolean showDots, boolean showLines, int strength);
    }

    private void loadSettings() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getString(R.string.blockstacker_preference_file_key),
                Context.MODE_PRIVATE);

        // When nothing has been saved, both guides default to shown and the strength to 40.
        boolean showGuideDots = sharedPref.getBoolean(getString(R.string.blockstacker_settings_guidedots), true);
        boolean showGuideLines = sharedPref.getBoolean(getString(R.string.blockstacker_settings_guidelines), true);
        int guideStrength = sharedPref.getInt(getString(R.string.blockstacker_config_settings_guide_strength),
                40);

        // Runs before onCreateView attaches the listeners, so these calls send nothing to the
        // host.
        showGuideDotsCheckBox.setChecked(showGuideDots);
        showGuideLinesCheckBox.setChecked(showGuideLines);
        guideStrengthSeekBar.setProgress(guideStrength);
    }

    /**
     * Reports the complete guide state read from the widgets, whichever widget changed.
     */
    private void notifyGuideChanged() {
        boolean showGuideDots = showGuideDotsCheckBox.isChecked();
        boolean showGuideLines = showGuideLinesCheckBox.isChecked();
        int guideStrength = guideStrengthSeekBar.getProgress();

        listener.onGuideConfigChanged(showGuideDots, showGuideLines, guideStrength);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment BlockStackerConfigFragment3.
     */
    public static BlockStackerConfigFragment3 newInstance() {
        BlockStackerConfigFragment3 fragment = new BlockStackerConfigFragment3();
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface stops the attach with a
        // RuntimeException.
        if (context instanceof OnBlockStackerConfigFragment3Listener) {
            listener = (OnBlockStackerConfigFragment3Listener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnBlockStackerConfigFragment3Listener");
        }
    }

    @Override
    public void onClick(View view) {
        notifyGuideChanged();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so changes made by code are reported as well as user drags.
        notifyGuideChanged();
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
        View rootView =  inflater.inflate(R.layout.fragment_blockstacker_config_fragment3,
                                container,
                                false);
        showGuideDotsCheckBox = rootView.findViewById(R.id.ShowGuideDotsCheckBox);
        showGuideLinesCheckBox = rootView.findViewById(R.id.ShowGuideLinesCheckBox);
        guideStrengthSeekBar = rootView.findViewById(R.id.GuideStrengthSeekBar);

        loadSettings();

        // Hook up event handlers
        showGuideDotsCheckBox.setOnClickListener(this);
        // Both check boxes use this fragment as their click listener. User clicks reach
        // notifyGuideChanged, while setChecked called from code does not.
        showGuideLinesCheckBox.setOnClickListener(this);

        guideStrengthSeekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
