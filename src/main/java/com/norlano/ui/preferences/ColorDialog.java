/*
 * Keeps a position along a colour table as a persisted float from 0 to 1 and edits it in a dialog.
 * Opening the dialog turns the stored float into a seek bar step, and each move recolours the
 * swatch through interpColor. Closing with the positive button turns the step back into a float
 * and saves it if the change listener agrees.
 */
package com.norlano.ui.preferences;

import android.content.Context;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlano.lib.graphics.gl.color.ColorPalette;
import com.norlano.ui.R;

/**
 * Preference that stores a position along a colour table as a float from 0 to 1, picked on a seek
 * bar that shows the colour at that position.
 */
public class ColorDialog extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

    /**
     * There is one seek bar step per gap between table entries, so each step lands exactly on a
     * table colour.
     */
    static final int STEPS = ColorPalette.colors.length - 1;

    private TextView mValueView;
    private ImageView mColorView;
    private SeekBar mSeekBar;

    public ColorDialog( Context i_Context, AttributeSet i_Attrs ) {
        super( i_Context, i_Attrs );
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from( getContext() ).inflate( R.layout.dialog_slider, null );
        view.findViewById( R.id.dialogMessage ).setVisibility( View.GONE );
        mValueView = (TextView) view.findViewById( R.id.current_value );
        mColorView = (ImageView) view.findViewById( R.id.color_view );
        mSeekBar = (SeekBar) view.findViewById( R.id.seek_bar );
        mSeekBar.setMax( STEPS );
        // Nothing stored reads as 0; a stored 0.37 with STEPS 10 rounds 3.7 up to step 4.
        mSeekBar.setProgress( Math.round( getPersistedFloat( 0 ) * STEPS ) );
        mSeekBar.setOnSeekBarChangeListener( this );
        showValue( mSeekBar.getProgress() );
        return view;
    }

    @Override
    protected void onDialogClosed( boolean i_PositiveResult ) {
        super.onDialogClosed( i_PositiveResult );
        // Step 4 of 10 gives 0.4; a cancelled dialog or a listener that refuses leaves the stored
        // value as it was.
        float value = mSeekBar.getProgress() / (float) STEPS;
        if ( i_PositiveResult && callChangeListener( value ) )
            persistFloat( value );
    }

    private void showValue( int i_Progress ) {
        mValueView.setText( i_Progress + "%" );
        mColorView.setBackgroundColor( interpColor( ColorPalette.colors, i_Progress / (float) STEPS ) );
    }

    @Override
    public void onProgressChanged( SeekBar i_SeekBar, int i_Progress, boolean i_FromUser ) {
        showValue( i_Progress );
    }

    @Override
    public void onStartTrackingTouch( SeekBar i_SeekBar ) {
    }

    @Override
    public void onStopTrackingTouch( SeekBar i_SeekBar ) {
    }

    /**
     * The colour at position i_Unit (0 to 1) along a table of colours, each channel interpolated
     * linearly between the two entries around it: 0 gives the first entry and 1 the last.
     */
    public static int interpColor( int[] i_Colors, float i_Unit ) {
        if ( i_Unit <= 0 )
            return i_Colors[0];
        if ( i_Unit >= 1 )
            return i_Colors[i_Colors.length - 1];
        // With five colours and a unit of 0.6, p is 2.4, so entries 2 and 3 blend at 0.4; the
        // early returns keep i + 1 inside the table.
        float p = i_Unit * ( i_Colors.length - 1 );
        int i = (int) p;
        p -= i;
        int c0 = i_Colors[i];
        int c1 = i_Colors[i + 1];
        return Color.argb( ave( Color.alpha( c0 ), Color.alpha( c1 ), p ),
                ave( Color.red( c0 ), Color.red( c1 ), p ),
                ave( Color.green( c0 ), Color.green( c1 ), p ),
                ave( Color.blue( c0 ), Color.blue( c1 ), p ) );
    }

    private static int ave( int i_From, int i_To, float i_Part ) {
        // The channel step is rounded, so going from 100 to 200 at 0.4 gives 140.
        return i_From + Math.round( i_Part * ( i_To - i_From ) );
    }
}
