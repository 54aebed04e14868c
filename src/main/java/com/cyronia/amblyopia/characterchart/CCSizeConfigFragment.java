/*
 * Shows a letter-size seek bar in a panel that swallows all touches and reports every bar change
 * to the host activity, which must implement SizeChangeListener or attaching fails with a
 * RuntimeException. Sizes run from 4 to 12: the bar has nine positions, 0 to 8, and a size is the
 * position plus 4. The stored size is only read here, clamped into that range when the view is
 * built; nothing in this class writes it.
 */
package com.cyronia.amblyopia.characterchart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.cyronia.amblyopia.R;

public class CCSizeConfigFragment extends Fragment implements SeekBar.OnSeekBarChangeListener  {

    public interface SizeChangeListener {
        void onSizeChanged(int fontSize);
    }

    private SeekBar letterSizeSeekBar;
    private SizeChangeListener listener;

    private void loadSizeFromPrefs() {
        SharedPreferences sharedPrefs = getActivity().getSharedPreferences
                (getString(R.string.cc_preference_file_key), Context.MODE_PRIVATE);

        int fontSizeMin = 4;
        int fontSize = sharedPrefs.getInt(getString(R.string.character_chart_config_settings_letter_size_vmin), 10);
        // Clamps to 4..12, then shifts to a bar position: the default 10 gives 6, a stored 15
        // gives 8, and a stored 2 gives 0.
        fontSize = Math.max(fontSizeMin, Math.min(fontSizeMin+8, fontSize));
        fontSize -= fontSizeMin;
        letterSizeSeekBar.setProgress(fontSize);
    }

    private void notifySizeChanged(){
        // Inverse of the shift in loadSizeFromPrefs; position 6 reports size 10.
        int fontSize = letterSizeSeekBar.getProgress() + 4;
        listener.onSizeChanged(fontSize);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof SizeChangeListener) {
            listener = (SizeChangeListener) context;
        }else {
            throw new RuntimeException(context.toString()
                    + " must implement SizeChangeListener");
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        notifySizeChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        //nothing
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cc_size_config, container, false);
        // make the entire rectangle consume touches to avoid clicking through to background
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        letterSizeSeekBar = view.findViewById(R.id.letterSizeSeekBar);
        // The maximum is set before loading so the restored position is not limited by the seek
        // bar's default range, and the listener is attached last so restoring does not report a
        // size change.
        letterSizeSeekBar.setMax(8);
        loadSizeFromPrefs();
        letterSizeSeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referring to the host once detached.
        listener = null;
    }
}
