/*
 * Connects a set of Android form widgets to a vendor/model database so a user can pick a vendor
 * and model and build a stream URL into the URL field. The constructor loads the vendor spinner.
 * Choosing a vendor rebuilds the model list through reloadModels. Choosing a model shows or hides
 * the channel field based on that model's URL template. The generate button is enabled only while
 * the host is non-blank; clicking it checks the host, then the port, then fills the template.
 * selectVendorAndModel leaves a model name in mPreselectModel, which the vendor listener applies
 * once the new model list is in place.
 */
package veg.network.mediaplayer.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import veg.network.mediaplayer.data.VendorURLTemplate;
import veg.network.mediaplayer.database.VendorsOpenHelper;
import veg.network.mediaplayer.library.R;

public class VendorsController 
{
	private final String TAG = "VendorsController";
	
	private Context mContext = null;

	private Spinner mSpinnerVendor = null;
	private Spinner mSpinnerModel = null;
	private EditText mEditChannel = null;
	private EditText mEditUsername = null;
	private EditText mEditPassword = null;
	private EditText mEditHost = null;
	private EditText mEditPort = null;
	private EditText mEditUrl = null;
	private Button mBtnGenerateUrl = null;
	
	private ArrayAdapter<String> mAdapterVendors = null;
	private ArrayAdapter<String> mAdapterModels = null;
	
	private VendorsOpenHelper mVendorsHelper = null;
    /**
     * Holds a model name waiting to be selected after the vendor listener reloads models. It is
     * used once and then cleared.
     */
    private String mPreselectModel = null;
	
    /**
     * Setup runs inside one try block. If any step throws, such as loading the vendor list, every
     * listener after that step stays unattached and the error is only logged.
     */
    public VendorsController(Context context, 
			View inflator,
			Spinner spinnerVendor,
			Spinner spinnerModel,
			EditText editUsername,
			EditText editPassword,
			EditText editHost,
			EditText editPort,
			EditText editChannel,
			Button buttonUrl,
			EditText editUrl) 
	{
		super();
		
		mContext = context;
		mSpinnerVendor = spinnerVendor;
		mSpinnerModel = spinnerModel;
		mEditChannel = editChannel;
		
		mEditUsername = editUsername;
		mEditPassword = editPassword;

		mEditHost = editHost;
		mEditPort = editPort;

		mEditUrl = editUrl;
		mBtnGenerateUrl = buttonUrl;
		
		try
		{
			// The channel field starts hidden. Only the model listener makes it visible again.
			mEditChannel.setVisibility(View.GONE);
			
			mVendorsHelper = new VendorsOpenHelper(mContext);

			// SPINNER vendor
			mAdapterVendors = new ArrayAdapter<String>(mContext, 
					android.R.layout.simple_spinner_item, 
					mVendorsHelper.getVendorsList());
			mAdapterVendors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mSpinnerVendor.setAdapter(mAdapterVendors);
			mSpinnerVendor.setOnItemSelectedListener(new OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// Replacing the model adapter resets the model selection, so a pending model
					// must be applied after this call, not before it.
					reloadModels();
					if (mPreselectModel != null)
					{
						selectModel(mPreselectModel);
						// Cleared so that later vendor changes made by the user do not reapply the
						// old preselection.
						mPreselectModel = null;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{

				}
				
			}); 
			
			// CHANNEL edit field visibility depending on selected model
			mSpinnerModel.setOnItemSelectedListener(new OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
				{
					// Change visibility for EditChannel
					String model = mAdapterModels.getItem(position);
					// The template is looked up by the currently selected vendor together with the
					// model at the chosen position.
					VendorURLTemplate modelTemplate = mVendorsHelper.getURLTemplate(getSelectedVendor(),model);
					if (modelTemplate.hasChannel() ||
							modelTemplate.hasCode() ||
							modelTemplate.hasAuth())
					{
						mEditChannel.setVisibility(View.VISIBLE);
						// One field serves three purposes. Its hint follows the priority channel,
						// then code, then auth, which is the same order the click handler uses
						// when filling the URL.
						if (modelTemplate.hasChannel())
							mEditChannel.setHint(mContext.getResources().getString(R.string.dialog2_channel));
						else if (modelTemplate.hasCode())
							mEditChannel.setHint(mContext.getResources().getString(R.string.dialog2_code));
						else if (modelTemplate.hasAuth())
							mEditChannel.setHint(mContext.getResources().getString(R.string.dialog2_auth));
					}
					else
						mEditChannel.setVisibility(View.GONE);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) 
				{
					
				}
				
			});

			// Enable/Disable BUTTON generate url
			mBtnGenerateUrl.setEnabled(!(mEditHost.getText().toString().trim().isEmpty()));
				
			mEditHost.addTextChangedListener(new TextWatcher() 
			{
				@Override
				public void afterTextChanged(Editable s) 
				{
					
				}
	
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) 
				{
					
				}
	
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{
					// Enable/Disable BUTTON
					mBtnGenerateUrl.setEnabled(!(mEditHost.getText().toString().trim().isEmpty()));
				}
				
			});

			mBtnGenerateUrl.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// Validate Host first
					String hostValue = getHostValue();
					
					// IPv4 address
					Pattern patternIPv4 = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
					// IPv6 address, full form
					Pattern patternIPv6 = Pattern.compile("[0-9a-fA-F]{4}(:[0-9a-fA-F]{4}){7}");
					// If it is not a number, then we considers it as a domain name
					Pattern patternDomain = Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9-_]{0,61}[a-zA-Z0-9]{0,1}\\.([a-zA-Z]{1,6}|[a-zA-Z0-9-_]{1,30}\\.[a-zA-Z]+)$");

					Matcher ipv4match = patternIPv4.matcher(hostValue);
					Matcher ipv6match = patternIPv6.matcher(hostValue);
					Matcher domainmatch = patternDomain.matcher(hostValue);

					// The host is checked before the port, so the user sees at most one alert per
					// click.
					if (!ipv4match.matches() &&
							!ipv6match.matches() &&
							!domainmatch.matches()) 
					{
						showAlert(R.string.dialog2_invalid_host_or_ip);
					}
					else if (!isValidPort())
						showAlert(R.string.dialog2_invalid_port_value);
					else
					{
						// isValidPort has already passed at this point. An empty port field passes
						// that check and reaches the template as 0.
						int port = getPortLikeInteger();
						String vendor = getSelectedVendor();
						String model = getSelectedModel();
						
						VendorURLTemplate modelTemplate = mVendorsHelper.getURLTemplate(vendor,model);
						String url = modelTemplate.generateUrl(
								hostValue, 
								port, 
								getUsernameValue(), 
								getPasswordValue());
						
						// Only one substitution is made, using the same priority as the hint. When
						// none of the three applies, the channel field is hidden and its text is
						// ignored.
						if (modelTemplate.hasChannel())
							url = modelTemplate.replaceChannel(url, mEditChannel.getText().toString());
						else if (modelTemplate.hasCode())
							url = modelTemplate.replaceCode(url, mEditChannel.getText().toString());
						else if (modelTemplate.hasAuth())
							url = modelTemplate.replaceAuth(url, mEditChannel.getText().toString());
						
						mEditUrl.setText(url);
					}
				}
			}); 
		}
		catch (Exception e) 
		{
			Log.v(TAG, "VendorsOpenHelper: Failed load vendors");
			Log.e(TAG,e.getMessage());
			e.printStackTrace();
		}
	}

    public String getHostValue()
    {
    	// Each getter like this returns an empty string when its widget is null, so callers never
    	// have to check for null.
    	return (mEditHost != null ? mEditHost.getText().toString() : new String());
    }

    public String getPasswordValue()
    {
    	return (mEditPassword != null ? mEditPassword.getText().toString() : new String());
    }

    /**
     * Returns 0 for an empty or unparsable port; for example, 80a gives 0. No range check is done
     * here, so -5 comes back as -5.
     */
    public int getPortLikeInteger()
    {
    	int res = 0;
    	if (!getPortValue().trim().isEmpty())
		{
			try 
			{
				res = Integer.parseInt(getPortValue().trim());
			} 
			catch (Exception e) 
			{
				res = 0;
			}
		}
    	return res;
    }
    
    public String getPortValue()
    {
    	return (mEditPort != null ? mEditPort.getText().toString() : new String());
    }
    
    public String getSelectedModel()
    {
    	// String.valueOf turns a null selected item, as with an empty spinner, into the text
    	// "null", so the template lookup receives "null".
    	return (mSpinnerModel != null ? 
    			String.valueOf(mSpinnerModel.getSelectedItem()) : 
    				new String());
    }
    
    public String getSelectedVendor()
    {
    	return (mSpinnerVendor != null ? 
    			String.valueOf(mSpinnerVendor.getSelectedItem()) : 
    				new String());
    }

    public String getUsernameValue()
    {
    	return (mEditUsername != null ? mEditUsername.getText().toString() : new String());
    }
    
	/**
	 * An empty field counts as valid with port 0. The value is trimmed before parsing. For
	 * example, " 554 " is valid, while -1, 65536 and abc are all invalid.
	 */
	public boolean isValidPort()
	{
		int port = 0;
		if (!getPortValue().trim().isEmpty())
		{
			try 
			{
				port = Integer.parseInt(getPortValue().trim());
			} 
			catch (Exception e) 
			{
				return false;
			}
		}
		if (port >= 0 && port <= 65535)
			return true;
		else
			return false;
	}
    
	/**
	 * Builds a fresh adapter from the selected vendor's models on every call. Any earlier model
	 * selection is dropped.
	 */
	public void reloadModels()
	{
		try 
		{
			String vendor = getSelectedVendor();
			
			// SPINNER model
			mAdapterModels = new ArrayAdapter<String>(mContext, 
					android.R.layout.simple_spinner_item, 
					mVendorsHelper.getModelsByVendorList(vendor));
			mAdapterModels.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			mSpinnerModel.setAdapter(mAdapterModels);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "=spinnerModel " + e.getMessage());
			e.printStackTrace();
		}
	}
	
    /**
     * The loop does not stop at the first match, so if names repeat the last matching position
     * wins. With no match, the current selection is left as it is.
     */
    public void selectModel(String modelName)
    {
		try 
		{
			int i = 0;
			while(i < mAdapterModels.getCount())
			{
				if (String.valueOf(mAdapterModels.getItem(i)).equals(modelName))
					mSpinnerModel.setSelection(i);
				i++;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "=spinnerModel " + e.getMessage());
			e.printStackTrace();
		}
    }

    /**
     * The pending model is stored only when the vendor is found. The model itself is selected
     * later, by the vendor listener, after the models reload.
     */
    public void selectVendorAndModel(String vendorName, String modelName)
    {
		try 
		{
			int i = 0;
			while(i < mAdapterVendors.getCount())
			{
				if (String.valueOf(mAdapterVendors.getItem(i)).equals(vendorName))
				{
					mSpinnerVendor.setSelection(i);
					mPreselectModel = modelName;
				}
				i++;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "=spinnerVendor " + e.getMessage());
			e.printStackTrace();
		}
    }

    /**
     * messageId must be a string resource. The dialog's single neutral button, labelled with the
     * fixed text OK, only dismisses the dialog.
     */
    public void showAlert(int messageId)
    {
		AlertDialog ad = new AlertDialog.Builder(mContext).create();  
    	ad.setTitle(mContext.getResources().getString(R.string.dialog2_alert));
    	ad.setMessage(mContext.getResources().getString(messageId));
    	ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
    	{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
    	});
    	ad.show();    	
    }
}
