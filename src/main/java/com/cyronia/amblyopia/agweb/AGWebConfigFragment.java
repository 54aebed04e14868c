/*
 * Gives the user two spinners and six seek bars to set the left and right eye colour indexes,
 * saturation and lightness, plus the bar and transition sizes. Every spinner selection or seek bar
 * change sends all eight current values to the host activity through
 * OnAGWebConfigFragmentListener. The host is bound in onAttach and released in onDetach. When the
 * view is created, the controls are first loaded from the agweb SharedPreferences file and only
 * then get this fragment as their listener.
 */
package com.cyronia.amblyopia.agweb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyronia.amblyopia.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class AGWebConfigFragment
        extends Fragment
        implements AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener
{

    /**
     * Implemented by the host activity. It receives the full set of values on every change, not
     * only the value that changed.
     */
    public interface OnAGWebConfigFragmentListener {
        void applySettings(int leftColorIdx, int rightColorIdx,
                           int leftSaturation, int rightSaturation,
                           int leftLightness, int rightLightness,
                           int barSize, int transitionSize);
    }

    /**
     * Set only while the fragment is attached to a host.
     */
    private OnAGWebConfigFragmentListener mListener;
    /**
     * Index 0 is the left eye and index 1 is the right eye. The same holds for the two seek bar
     * arrays below.
     */
    private Spinner[] colorSpinners = new Spinner[2];
    private SeekBar[] saturationSeekBars = new SeekBar[2];
    private SeekBar[] lightnessSeekBars = new SeekBar[2];

    private SeekBar barSizeSeekBar;
    private SeekBar transitionSizeSeekBar;

    /**
     * Reads stored values, with defaults when a key is absent: left colour 0, right colour 1,
     * saturation 100, lightness 0, bar 50, transition 25. It pushes them into the controls. The
     * fragment only reads this file and does not write to it. The controls must already be looked
     * up in onCreateView before this is called.
     */
    private void restoreSettings()
    {
        SharedPreferences sharedPreferences = this.getActivity().getSharedPreferences(
                getString(R.string.agweb_preference_file_key),
                Context.MODE_PRIVATE);

        int leftColorIdx = sharedPreferences.getInt(getString(R.string.agweb_config_settings_lefteyecolor_idx), 0);
        int rightColorIdx = sharedPreferences.getInt(getString(R.string.agweb_config_settings_righteyecolor_idx), 1);

        int leftSaturation = sharedPreferences.getInt(getString(R.string.agweb_config_settings_left_sat), 100);
        int leftLightness = sharedPreferences.getInt(getString(R.string.agweb_config_settings_left_light), 0);

        int rightSaturation = sharedPreferences.getInt(getString(R.string.agweb_config_settings_right_sat), 100);
        int rightLightness = sharedPreferences.getInt(getString(R.string.agweb_config_settings_right_light), 0);

        int barSize = sharedPreferences.getInt(getString(R.string.agweb_config_settings_bar_size), 50);
        int transitionSize = sharedPreferences.getInt(getString(R.string.agweb_config_settings_transition_size), 25);

        colorSpinners[0].setSelection(leftColorIdx);
        colorSpinners[1].setSelection(rightColorIdx);

        saturationSeekBars[0].setProgress(leftSaturation);
        saturationSeekBars[1].setProgress(rightSaturation);

        lightnessSeekBars[0].setProgress(leftLightness);
        lightnessSeekBars[1].setProgress(rightLightness);

        barSizeSeekBar.setProgress(barSize);
        transitionSizeSeekBar.setProgress(transitionSize);
    }

    /**
     * The colours are sent as spinner positions in the shared colour array, not as colour values.
     */
    private void notifySettingsChanged()
    {
        int leftColorIdx = colorSpinners[0].getSelectedItemPosition();
        int rightColorIdx = colorSpinners[1].getSelectedItemPosition();

        mListener.applySettings(
                leftColorIdx,
                rightColorIdx,
                saturationSeekBars[0].getProgress(),
                saturationSeekBars[1].getProgress(),
                lightnessSeekBars[0].getProgress(),
                lightnessSeekBars[1].getProgress(),
                barSizeSeekBar.getProgress(),
                transitionSizeSeekBar.getProgress()
                );
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Fails fast with a RuntimeException, so a host that does not implement the interface is
        // caught at attach time.
        if (context instanceof OnAGWebConfigFragmentListener) {
            mListener = (OnAGWebConfigFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAGWebConfigFragmentListener");
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        notifySettingsChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        // Nothing to do here.
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_agweb_config, container, false);

        // Returning true consumes every touch that reaches the fragment's root view, so it is not
        // passed on to the view handling beneath it.
        view.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        FragmentActivity context = this.getActivity();

        colorSpinners[0] = view.findViewById(R.id.ColorSpinnerLeft);
        // Each spinner gets its own adapter built from the same colour array, so positions mean
        // the same colour on both sides.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context,
                R.array.shared_color_config_colors_array,
                android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[0].setAdapter(adapter);

        adapter = ArrayAdapter.createFromResource(
                context,
                R.array.shared_color_config_colors_array,
                android.R.layout.simple_spinner_item);

        colorSpinners[1] = view.findViewById(R.id.ColorSpinnerRight);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        colorSpinners[1].setAdapter(adapter);

        saturationSeekBars[0] = view.findViewById(R.id.ColorSaturationSeekBarLeft);
        saturationSeekBars[1] = view.findViewById(R.id.ColorSaturationSeekBarRight);


        lightnessSeekBars[0] = view.findViewById(R.id.ColorLightnessSeekBarLeft);
        lightnessSeekBars[1] = view.findViewById(R.id.ColorLightnessSeekBarRight);

        barSizeSeekBar = view.findViewById(R.id.BarSizeSeekBar);
        transitionSizeSeekBar = view.findViewById(R.id.TransitionSizeSeekBar);

        // Restoring before the listeners are attached keeps the setProgress calls from reporting
        // each restored value back to the host.
        this.restoreSettings();

        colorSpinners[0].setOnItemSelectedListener(this);
        colorSpinners[1].setOnItemSelectedListener(this);

        saturationSeekBars[0].setOnSeekBarChangeListener(this);
        saturationSeekBars[1].setOnSeekBarChangeListener(this);

        lightnessSeekBars[0].setOnSeekBarChangeListener(this);
        lightnessSeekBars[1].setOnSeekBarChangeListener(this);

        barSizeSeekBar.setOnSeekBarChangeListener(this);
        transitionSizeSeekBar.setOnSeekBarChangeListener(this);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Fires for changes made in code as well as by the user, because fromUser is ignored.
        notifySettingsChanged();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
