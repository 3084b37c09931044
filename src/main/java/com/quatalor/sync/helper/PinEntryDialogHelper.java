package com.quatalor.sync.helper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatalor.core.R;

public class PinEntryDialogHelper implements View.OnClickListener{
		
		 private char[] mPasscode = new char[4];
		 /**
		  * Index of the next slot to fill, kept between 0 and 3 by onClick.
		  */
		 private int mPasscodeIndex = 0;
		 private TextView passcodeKey1 = null,
		          passcodeKey2 = null,
		          passcodeKey3 = null,
		          passcodeKey4 = null;
		
		 private PinEntryDialogListener listener;
		 private DialogInterface dialog;
			
		 /**
		  * The container must hold four pin glyph views, each with a txtPinEntry text view, plus
		  * the keypad buttons; a missing view throws NullPointerException here or in
		  * setPinClickListeners.
		  */
		 public PinEntryDialogHelper(View containerView, PinEntryDialogListener listener, DialogInterface dialog){
			this.listener = listener;
			this.dialog = dialog;
			final View pinview1 = containerView.findViewById(R.id.pin_glyph1);
			final View pinview2 = containerView.findViewById(R.id.pin_glyph2);
			final View pinview3 = containerView.findViewById(R.id.pin_glyph3);
			final View pinview4 = containerView.findViewById(R.id.pin_glyph4);
	
			passcodeKey1 = ((TextView) pinview1.findViewById(R.id.txtPinEntry));
			passcodeKey2 = ((TextView) pinview2.findViewById(R.id.txtPinEntry));
			passcodeKey3 = ((TextView) pinview3.findViewById(R.id.txtPinEntry));
			passcodeKey4 = ((TextView) pinview4.findViewById(R.id.txtPinEntry));
	
			setPinClickListeners(containerView);
		}

	    private void setPinClickListeners(final View containerView)
	    {
	        containerView.findViewById(R.id.keypadButton1).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton2).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton3).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton4).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton5).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton6).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton7).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton8).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton9).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButton0).setOnClickListener(this);
	        containerView.findViewById(R.id.keypadButtonBack).setOnClickListener(onKeypadBackButton);
	    }

	    /**
	     * Handles click events from the backspace button on the pin screen by clearing
	     * the last entered passcode digit.
	     */
	    private View.OnClickListener onKeypadBackButton = new View.OnClickListener()
	    {
	        @Override
	        public void onClick(final View v)
	        {
	            // The index ranges 0 to 4 in this check, but onClick never moves it past 3. It steps
	            // back unless its own slot is filled, as the fourth is once all four digits are in,
	            // and that slot is blanked, so at index 0 backspace just clears the first digit again.
	            if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length)
	            {
	                // Reset the last visited passcode digit to ' ' so no longer shows on the screen.
	                if (mPasscodeIndex > 0 && mPasscode[mPasscodeIndex] <= ' ')
	                {
	                    mPasscodeIndex--;
	                }
	                // The index always points into the array here, so this write never runs off
	                // the end.
	                mPasscode[mPasscodeIndex] = ' ';
	            }
	            updatePasscodeView();
	        }
	    };

	    public void keypadBackButtonClick(final View v)
	    {
	        keypadBackButtonClick();
	    }

	    /**
	     * Same logic as the backspace listener, kept public so a layout or caller can trigger a
	     * backspace directly.
	     */
	    public void keypadBackButtonClick()
	    {
	        if (mPasscodeIndex >= 0 && mPasscodeIndex <= mPasscode.length)
	        {
	            // Reset the last visited passcode digit to ' ' so no longer shows on the screen.
	            if (mPasscodeIndex > 0 && mPasscode[mPasscodeIndex] <= ' ')
	            {
	                mPasscodeIndex--;
	            }
	            mPasscode[mPasscodeIndex] = ' ';
	        }
	        updatePasscodeView();
	    }

	    public void updatePasscodeView()
	    {
	        final String char1 = String.valueOf(mPasscode[0]);
	        final String char2 = String.valueOf(mPasscode[1]);
	        final String char3 = String.valueOf(mPasscode[2]);
	        final String char4 = String.valueOf(mPasscode[3]);

	        this.passcodeKey1.setText(char1.trim().length() == 0 ? " " : "\u2022");
	        this.passcodeKey2.setText(char2.trim().length() == 0 ? " " : "\u2022");
	        this.passcodeKey3.setText(char3.trim().length() == 0 ? " " : "\u2022");
	        this.passcodeKey4.setText(char4.trim().length() == 0 ? " " : "\u2022");
	    }

	    @Override
	    public void onClick(final View v)
	    {
	    	// Only LinearLayout keys are handled, and their first child is read as a TextView, so
	    	// clicks from any other view type are ignored.
	    	if(v instanceof LinearLayout){
	    		LinearLayout ll = (LinearLayout) v;
	    		TextView button = (TextView) ll.getChildAt(0);
	    		
		        if (button != null && mPasscodeIndex >= 0 && mPasscodeIndex < mPasscode.length)
		        {	        			
		            // Only the first character of the pressed key's label is stored, so each
		            // keypad button must carry a one-character label as its first child; an empty
		            // label would throw here.
		            final char key = button.getText().toString().toCharArray()[0];
		            mPasscode[mPasscodeIndex] = key;
		            updatePasscodeView();
		
		            // On the fourth digit the index stays at 3, so the listener fires with all
		            // four characters, and any further key press overwrites the last digit and
		            // fires the listener again until backspace is used.
		            if (mPasscodeIndex >= 3)
		            {
		            	listener.onPinEntered(new String(mPasscode), dialog);
		            }
		            else
		            {
		                mPasscodeIndex++;
		            }
		        }
	    	}
	    }

		/**
		 * Called each time the fourth digit is entered, with the dialog passed in so the receiver
		 * can dismiss it.
		 */
		public interface PinEntryDialogListener {
			public void onPinEntered(final String pin, final DialogInterface dialog);
		}
		
}
