/*
 * Builds a registration form: first name, last name, email and a profession spinner inside a
 * scroll view, with a centered progress overlay on top. Every edit or spinner change calls
 * updateUI, which validates the fields, shows any error text and sets the register button's label
 * and enabled state. Pressing the button runs an Authentication on a new thread. Its reply either
 * restores the form with the login error or is forwarded to the caller's handler.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.model.ProfXmlListModel;
import com.quanetix.android.sync.Authentication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncRegisterView extends RelativeLayout {
	
	private EditText firstNameET, lastNameET, emailET;
	private Spinner professionSpinner;
	private ScrollView scrollView;
	private Button registerButton;
	private TextView loginErrorTV;
	private LinearLayout authProgBarLL;
	/**
	 * When true the register button stays enabled even with incomplete input, and only its label
	 * changes.
	 */
	private boolean registrationOptional;
	
	/**
	 * Any character other than digits, ASCII letters, underscore, dot, @, *, !, #, space,
	 * parentheses or hyphen makes a name invalid.
	 */
	private Pattern badNameCharPattern = Pattern.compile("[^0-9A-Za-z_.@*!# ()-]"); // matches characters not allowed in names
	
	
	public SyncRegisterView(Context context) {
		super(context);
	}

	public SyncRegisterView(final UBActivity activity, final String baseUrl, final Handler buttonHandler) {
		super(activity);
		
		setBackgroundColor(Color.WHITE);
		
		scrollView = (ScrollView)activity.getLayoutInflater().inflate(R.layout.sync_register_sv, null);
		registrationOptional = UBActivity.isOptionalRegistrationApp(activity);
		
		loginErrorTV = (TextView)scrollView.findViewById(R.id.login_error_tv);
		
		firstNameET = (EditText)scrollView.findViewById(R.id.first_name_et);
		lastNameET = (EditText)scrollView.findViewById(R.id.last_name_et);
		emailET = (EditText)scrollView.findViewById(R.id.email_et);
		// textWatcher is an instance field initializer, so it is already set when this constructor
		// body runs.
		firstNameET.addTextChangedListener(textWatcher);
		lastNameET.addTextChangedListener(textWatcher);
		emailET.addTextChangedListener(textWatcher);
		
		// profession spinner
		professionSpinner = (Spinner)scrollView.findViewById(R.id.profession_sp);
		ProfXmlListModel listModel = new ProfXmlListModel(activity, R.xml.profession);
		professionSpinner.setAdapter(listModel);
		
        professionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				updateUI(null);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        }); 
		
		registerButton = (Button)scrollView.findViewById(R.id.register_b);
		registerButton.setOnClickListener(new OnClickListener() { 
			public void onClick(View view) {
				if (buttonHandler != null) {
					// create a user from the users inputs and pass it back to the handler 
					// which will attempt to login with it.
					
				   	String profCode = null;
					// Position 0 counts as no profession chosen, so profCode stays null; otherwise
					// the code is the selected tag's first attribute.
					if (professionSpinner.getSelectedItemPosition() > 0) {
				    	ProfXmlListModel.SingleXMLTag xmlTag = (ProfXmlListModel.SingleXMLTag)professionSpinner.getSelectedItem();
				    	if (xmlTag != null) profCode = xmlTag.getAttr(0);
				    }
					
					
				    Authentication auth = new Authentication(activity, 
				    							 baseUrl, 
				    							 firstNameET.getText().toString(), 
				    							 lastNameET.getText().toString(), 
				    							 emailET.getText().toString(), 
				    							 profCode,
				    							 new Handler(new Handler.Callback() {
				    	
						@Override
						public boolean handleMessage(Message msg) {
							// A positive arg1 marks a failed login: the overlay is hidden, the
							// form re-enabled and the error merged into the validation text. Any
							// other value forwards msg.obj to buttonHandler and leaves the form
							// disabled.
							if (msg.arg1 > 0) {
								// unsuccessful login, show the error in this view
								String errorMsg = (String)msg.obj;
								authProgBarLL.setVisibility(View.GONE);
								UBActivity.setViewEnabled((ViewGroup)scrollView.getChildAt(0), true);
								updateUI(errorMsg);
							} else {
								if (buttonHandler != null) {
									Message resendMsg = new Message();
									resendMsg.obj = msg.obj; // error msg, if there is one	
									buttonHandler.sendMessage(resendMsg);
								}
							}
							return false;
						}
				    	
				    }));
					
					// The form is disabled and the overlay shown just after the thread starts; the
					// failure branch above undoes both.
					new Thread(auth).start();
					authProgBarLL.setVisibility(View.VISIBLE);
					UBActivity.setViewEnabled((ViewGroup)scrollView.getChildAt(0), false);
				}
			} 
		});
		
		
		// add scrollView
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(scrollView, params);
		
		
		// progress bar
		authProgBarLL = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.inverse_prog_bar, null);
		authProgBarLL.setVisibility(View.GONE);
		params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT); 
		
		this.addView(authProgBarLL, params);
		
		// Called last because updateUI reads every field and touches the button and error text.
		updateUI(null); // updates registerButton
	}
	
	
	private void updateUI(String errorMsgFromLogin) {
		// refreshes the error text and the register button state
		
		String firstName = firstNameET.getText().toString(),
		   	   lastName = lastNameET.getText().toString();
		   	   
		boolean isProfession = (professionSpinner != null && professionSpinner.getSelectedItemPosition() > 0);
		String email = emailET.getText().toString();
		// A login error, when given, goes first, which also keeps isProperName from adding a name
		// error, since it appends only to an empty builder.
		StringBuilder errorMsgSB = errorMsgFromLogin != null ? new StringBuilder(errorMsgFromLogin) : new StringBuilder();
		
		boolean isValidFirst = isProperName(firstName, errorMsgSB);
		boolean isValidLast = isProperName(lastName, errorMsgSB);
		boolean isValidEmail = isProperEmailAddy(email);


		// Example: a first name "Ann$" puts "$ " plus the invalid-character message in the
		// builder, so the text is shown.
		if (errorMsgSB.length() > 0) {
			loginErrorTV.setVisibility(View.VISIBLE);
			loginErrorTV.setText(errorMsgSB.toString());
		} else {
			loginErrorTV.setVisibility(View.GONE);
			loginErrorTV.setText("");			
		}
		
		boolean isEnabled = isValidFirst && isValidLast && isValidEmail && isProfession;
		
		// register button
		if (!registrationOptional) {
			registerButton.setText(R.string.register);
			registerButton.setEnabled(isEnabled);

		} else {
			registerButton.setText(isEnabled ? R.string.register : R.string.register_optional);
			registerButton.setEnabled(true);
			
		}
		
	}
	
	private boolean isProperName(String nameStr, StringBuilder errorMsgSB) {
		
		// An empty name is invalid but produces no message, and only the first bad character found
		// is reported.
		if (nameStr == null || nameStr.length() <= 0) {
			return false;
		}

		Matcher m = badNameCharPattern.matcher(nameStr);

		if (m.find() == true) {
			// found a bad character; only show one error message at a time
			if (errorMsgSB.length() == 0) {
				String errMsg = m.group()+" " + getContext().getString(R.string.invalid_name_character_message);
				errorMsgSB.append(errMsg);
			}
			return false;
		}

		return true;
	}
	
	private boolean isProperEmailAddy(String addyStr) {
		if (addyStr == null || addyStr.length() == 0) {
			return false;
		}
		int indexOfAt = addyStr.indexOf('@');
		if (indexOfAt == -1) return false; // no @
		
		int indexOfLastDot = addyStr.lastIndexOf('.');
		if (indexOfLastDot == -1) return false; // no dot
		
		// check for beginning and end
		if (indexOfAt > 0 && indexOfLastDot < (addyStr.length() -1)) {
			// @ and . must be at least one character apart
			return (indexOfLastDot - indexOfAt) > 1 ? true : false;
		}
		
		return false;
	}
	
    /**
     * Revalidates on every keystroke in any of the three text fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateUI(null);
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
    	
    }; 
}
