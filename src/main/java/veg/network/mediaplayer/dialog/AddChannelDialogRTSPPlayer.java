/*
 * Builds the dialog that adds or edits a camera channel. It collects a name, URL, credentials,
 * host, port, camera channel and vendor/model, and can show a live preview of the URL in an
 * embedded MediaPlayer, where a tap takes a JPEG snapshot. On save it hands a ChannelInfo to the
 * host activity. setContentValues fills infoStart, which onCreateDialog reads to fill the fields.
 * Player codes reach Status, which posts each one as a Message to handler; handler updates
 * player_state, player_state_error and the progress views. For VRP_NEED_SURFACE the calling thread
 * blocks on waitOnMe until handler notifies it.
 */
package veg.network.mediaplayer.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.controllers.VendorsController;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

public class AddChannelDialogRTSPPlayer extends AddChannelDialogBase implements MediaPlayer.MediaPlayerCallback {
    public static final String TAG = "AddChannelDialogRTSPPlayer";
    /**
     * Disconnected is set by connect, build and play failures and by player errors.
     * hideProgressView shows the disconnected icon only in that state.
     */
    private enum PlayerStatesError { None, Disconnected };
    /**
     * Busy marks a connect or close in progress. While Busy, preview taps are ignored and the stop
     * and disconnect codes do not close or reconnect again.
     */
    private enum PlayerStates {Busy, ReadyForUse};

    /**
     * Path of the snapshot JPEG taken in this dialog, or empty when there is none. It is passed on
     * save as the channel image file, and its file is deleted when a newer snapshot replaces it.
     */
    String mFilePreview = "";
    PlayerStates player_state = PlayerStates.ReadyForUse;
    PlayerStatesError player_state_error = PlayerStatesError.None;

    private MediaPlayer player = null;
    private FrameLayout playerContainer = null;
    private ProgressBar progress_bar = null;

    private ImageView picStatusDisconneted = null;
    private TextView  tvPreview = null;
    private ImageView dialog_imv_preview = null;

    /**
     * Set only through setPlaying. It decides whether a tap on the preview connects (false) or
     * takes a snapshot (true).
     */
    private boolean is_playing  = false;
    /**
     * Guards show against a second call while the dialog is up; onDismiss clears it.
     */
    private boolean is_showing  = false;
    /**
     * True only after a snapshot was written, decoded and displayed; setPlaying(false) clears it
     * again.
     */
    private boolean is_shot_taken = false;
    /**
     * When false, the preview views and the player are never looked up and stay null, so
     * playerConnect returns at once and setPlaying skips them.
     */
    private boolean with_preview = true;

    SharedSettings settings = null;
    private EditText edName = null;
    private EditText edURL = null;
    private EditText edtUsername = null;
    private EditText edtPassword = null;
    private EditText edtPort = null;
    private EditText edtHost = null;
    private EditText edtChannel = null;
    private Button btnGenerateUrl = null;
    private Spinner spinnerVendor = null;
    private Spinner spinnerModel = null;
    private VendorsController vendorsController = null;
    private Activity parent_activity = null;

    /**
     * Values shown when the dialog view is built. setContentValues copies into it, and onDismiss
     * resets only the name, URL, username and password.
     */
    private ChannelInfo infoStart = new ChannelInfo();

    /**
     * Preview stays enabled, the default of with_preview.
     */
    public AddChannelDialogRTSPPlayer(Activity my_activity) {
        parent_activity = my_activity;
    }
    public AddChannelDialogRTSPPlayer(Activity my_activity, boolean with_preview) {
        parent_activity = my_activity;
        this.with_preview = with_preview;
    }

    /**
     * Expects the preview views to exist, that is with_preview true. The disconnected icon stays
     * visible after the spinner hides only when the last error was Disconnected.
     */
    private void hideProgressView(){
        progress_bar.setVisibility(View.INVISIBLE);
        int ConnectVisibility = View.INVISIBLE;
        if( player_state_error == PlayerStatesError.Disconnected )
            ConnectVisibility = View.VISIBLE;
        picStatusDisconneted.setVisibility(ConnectVisibility);
    }

    /**
     * An invalid port shows an alert and leaves the dialog open with nothing saved. Otherwise it
     * stops the preview, cancels the dialog and builds a ChannelInfo from the fields for the
     * listener.
     */
    private void saveChannel(String namePanelView, String urlPanelView){

        int portFieldContent;

        if (!vendorsController.isValidPort()) {
            vendorsController.showAlert(R.string.dialog2_invalid_port_value);
        } else {

            portFieldContent = vendorsController.getPortLikeInteger();

            Log.i(TAG, "debug port=" + portFieldContent);

            // Read before setPlaying(false), which resets is_shot_taken; without this copy the
            // saved channel would never record a snapshot.
            boolean was_shot_taken = is_shot_taken;
            setPlaying(false);

            getDialog().cancel();
            // Send the positive button event back to the host activity
            AddChannelDialogBase.AddChannelDialogListener listener = (AddChannelDialogBase.AddChannelDialogListener) getActivity();
            // The host activity is cast to the listener interface; with no activity attached the
            // result is null and nothing is sent.
            if (listener != null) {
                ChannelInfo info = new ChannelInfo();

                info.setName  (namePanelView);
                info.setUrl   (urlPanelView);
                info.setHost  (edtHost.getText().toString());
                info.setPort  (portFieldContent);
                info.setVendor(String.valueOf(spinnerVendor.getSelectedItem()));
                info.setModel (String.valueOf(spinnerModel.getSelectedItem()));
                info.setUsername(edtUsername.getText().toString());
                info.setPassword(edtPassword.getText().toString());
                info.setCameraChannel(edtChannel.getText().toString());

                // Channel and preview IDs are fixed at 1 here.
                info.setChannelID (1);
                info.setPreviewID (1);
                info.setIsShotTaken(was_shot_taken);
                info.setImageFile(mFilePreview);
                listener.onSaveAddChannelDialog(info);
            }
        }
    }

    /**
     * Shows the spinner and hides the disconnected icon while a connect runs.
     */
    private void showProgressView(){
        progress_bar.setVisibility(View.VISIBLE);
        picStatusDisconneted.setVisibility(View.INVISIBLE);
    }

    @Override
    public int OnReceiveData(ByteBuffer buffer, int severity, long timestamp) {
        return 0;
    }

    /**
     * Runs on the thread whose looper this Handler was created with. It turns each player code
     * posted by Status into state changes and view updates.
     */
    private Handler handler = new Handler()
    {
        String strText = "Status:";
        public void handleMessage(Message msg)
        {
            // Status always puts a PlayerNotifyCodes in msg.obj, so this cast holds for every
            // message it posts.
            MediaPlayer.PlayerNotifyCodes code =(MediaPlayer.PlayerNotifyCodes)msg.obj;
            switch(code) {
                case CP_CONNECT_STARTING:
                    player_state = PlayerStates.Busy;
                    player_state_error = PlayerStatesError.None;
                    showProgressView();
                    break;
                case CP_CONNECT_FAILED:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.Disconnected;
                    hideProgressView();
                    break;
                case PLP_BUILD_FAILED:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.Disconnected;
                    hideProgressView();
                    break;

                // Wakes the thread blocked in Status. Status posts this message while holding
                // waitOnMe and only releases the monitor inside wait(), so this block cannot
                // notify before that thread waits.
                case VRP_NEED_SURFACE:
                    player_state = PlayerStates.Busy;
                    synchronized( waitOnMe ) {
                        waitOnMe.notifyAll();
                    }
                    break;

                case PLP_PLAY_FAILED:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.Disconnected;
                    hideProgressView();
                    break;
                // setPlaying(true) switches the prompt to the snapshot text, so the next tap takes
                // a shot instead of reconnecting.
                case PLP_PLAY_SUCCESSFUL:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.None;
                    hideProgressView();
                    setPlaying(true);
                    break;

                case PLP_ERROR:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.Disconnected;
                    hideProgressView();
                    break;

                case PLP_CLOSE_STARTING:
                    player_state = PlayerStates.Busy;
                    break;
                // Close finished: the player is usable again, and a garbage collection is
                // requested after the stream is released.
                case PLP_CLOSE_SUCCESSFUL:
                    player_state = PlayerStates.ReadyForUse;
                    hideProgressView();
                    System.gc();
                    break;
                case PLP_CLOSE_FAILED:
                    player_state = PlayerStates.ReadyForUse;
                    hideProgressView();
                    break;

                case CP_INTERRUPTED:
                    player_state = PlayerStates.ReadyForUse;
                    hideProgressView();
                    break;
                // Reconnects to the URL now in the field unless already Busy. playerConnect then
                // calls setPlaying(false), closing again, and sets ReadyForUse before opening.
                case CP_ERROR_DISCONNECTED:
                    if( player_state != PlayerStates.Busy ){
                        player_state = PlayerStates.Busy;
                        player.Close();
                        playerConnect( edURL.getText().toString() );
                    }
                    break;
                case CP_STOPPED:
                case VDP_STOPPED:
                case VRP_STOPPED:
                case ADP_STOPPED:
                case ARP_STOPPED:
                    // Close() is called with the state set to Busy so that stop codes arriving
                    // during the close do not close again. The state goes back to ReadyForUse
                    // when the close reports its end.
                    if( player_state != PlayerStates.Busy ){
                        player_state = PlayerStates.Busy;
                        player.Close();
                    }
                    break;
                // Any other code marks the player Busy until a later code sets ReadyForUse.
                default:
                    player_state = PlayerStates.Busy;
                    break;
            }
            strText = strText + " " + code;
        }
    };

    /**
     * Monitor shared by Status and handler for the VRP_NEED_SURFACE handshake.
     */
    private Object waitOnMe = new Object();
    /**
     * Converts the raw code with forValue and always returns 0. Only VRP_NEED_SURFACE blocks the
     * caller; all other codes are posted and return at once.
     */
    public int Status(int code){
        final MediaPlayer.PlayerNotifyCodes status =
            MediaPlayer.PlayerNotifyCodes.forValue(code);

        // With no handler, codes are dropped and the caller never waits.
        if( handler != null ) {
            switch(status) {
                case VRP_NEED_SURFACE:
                    //The thread player is waiting for initialization of the next step
                    synchronized(waitOnMe) {
                        Message msg = new Message();
                        msg.obj = status;
                        handler.sendMessage(msg);
                        try {
                            waitOnMe.wait();
                        }catch( InterruptedException e) {
                        }
                    }
                    break;
                case CP_CONNECT_FAILED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:
                case CP_ERROR_DISCONNECTED:
                    // The error flag is set here as well, so it is already Disconnected before
                    // handler runs for this code.
                    player_state_error = PlayerStatesError.Disconnected;
                    Message msg = new Message();
                    msg.obj = status;
                    msg.what = 1;
                    // Every status is kept, in order, so a play success is not lost to the status
                    // after it.
                    handler.sendMessage(msg);
                    break;
                default:
                    Message msg2 = new Message();
                    msg2.obj = status;
                    msg2.what = 1;
                    handler.sendMessage(msg2);
                    break;
            }
        }
        return 0;
    }

    /**
     * True once a snapshot has been taken and shown in the current play session.
     */
    public boolean isShotTaken(){
        return is_shot_taken;
    }
    @Override
    public boolean isShowing() {
        return is_showing;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.dialog_fullscreendialog));

        infoStart.setUrl( "".equals(infoStart.getUrl()) ? getResources().getString(R.string.prot_pref) : infoStart.getUrl() ); // first time appear dialog - add protocol at field

        mFilePreview = "";
        player = null;
        player_state_error = PlayerStatesError.None;

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_vendors, null);
        builder.setView(view);
        ImageView imv_ic = (ImageView) view.findViewById( R.id.dialog_img_ico  );
        // An IS_EDIT_ID of -1 picks the pl icon; any other value picks the modify icon.
        imv_ic.setImageResource(IS_EDIT_ID==-1 ? R.drawable.pl : R.drawable.modify);
        edName = (EditText) view.findViewById( R.id.dialog_ed_name  );
        edName.setText( infoStart.getName() );
        edName.setHint( getResources().getString(R.string.dialog_name_hint) );
        edURL = (EditText) view.findViewById( R.id.dialog_ed_url  );
        edURL.setText( infoStart.getUrl() );
        edURL.setHint( getResources().getString(R.string.dialog_url_hint) );
        // Any key in the URL field stops a running preview, so the picture never belongs to a URL
        // that was edited. Returning false lets the field still handle the key.
        edURL.setOnKeyListener( new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( is_playing ) {
                    setPlaying( false );
                }
                return false;
            }
        });

        edtUsername = (EditText) view.findViewById(R.id.dialog_edit_username);
        edtUsername.setText(infoStart.getUsername());

        edtPassword = (EditText) view.findViewById(R.id.dialog_edit_password);
        edtPassword.setText(infoStart.getPassword());

        edtHost = (EditText) view.findViewById(R.id.dialog_edit_host);
        edtHost.setText(infoStart.getHost());

        edtPort = (EditText) view.findViewById(R.id.dialog_edit_port);
        // A port of 0 is shown as an empty field.
        if( infoStart.getPort() != 0 ) {
            edtPort.setText(Integer.toString(infoStart.getPort()));
        }else{
            edtPort.setText( "" );
        }

        edtChannel = (EditText) view.findViewById(R.id.dialog_edit_channel);

        Log.i(TAG, "CameraChannel " + infoStart.getCameraChannel());

        edtChannel.setText(infoStart.getCameraChannel());
        Log.i(TAG, "edtChannel: " + infoStart.getCameraChannel());

        spinnerVendor = (Spinner) view.findViewById(R.id.dialog_select_vendor);
        spinnerModel = (Spinner) view.findViewById(R.id.dialog_select_model);
        btnGenerateUrl = (Button) view.findViewById(R.id.dialog_btn_generate_url);

        // Wires the vendor and model spinners, the credential, host, port and channel fields and
        // the generate button to the URL field. saveChannel later uses it to check the port.
        vendorsController = new VendorsController(getActivity(), view,
                spinnerVendor, spinnerModel,
                edtUsername, edtPassword,
                edtHost, edtPort, edtChannel,
                btnGenerateUrl, edURL);

        // Preselects the stored vendor and model in the spinners.
        vendorsController.selectVendorAndModel(infoStart.getVendor(), infoStart.getModel());

        // Preview views are looked up only here, so all of them stay null without preview.
        if(with_preview) {
            progress_bar  = (ProgressBar) view.findViewById(R.id.layout_hide_progress);
            picStatusDisconneted = (ImageView) view.findViewById(R.id.pic_status_disconnected);
            picStatusDisconneted.getDrawable().setLevel(5000);//Set level for to choose second item
            tvPreview = (TextView) view.findViewById(R.id.dialog_status_preview);
            tvPreview.setText(R.string.dialog_preview_first);

            playerContainer = (FrameLayout)view.findViewById (R.id.playerViewPreviewContainer);
            player = (MediaPlayer) view.findViewById(R.id.playerViewPreview);

            // The error state was just reset to None, so this leaves both the spinner and the
            // disconnected icon hidden.
            hideProgressView();

            // playerConnect sets its own timeout before every open, so this value holds only until
            // the first connect.
            player.getConfig().setDataReceiveTimeout(20 * 1000000);
            player.backgroundColor(Color.parseColor("#ffefefef"));
        }

        final Button butSave    = (Button) view.findViewById(R.id.dialog_but_positive);
        final Button butCancel  = (Button) view.findViewById(R.id.dialog_but_negative);

        // Save starts enabled for any non-empty URL. The watcher below checks the trimmed text, so
        // a URL of only spaces disables Save once it is edited.
        butSave.setEnabled( !infoStart.getUrl().isEmpty() );
        edURL.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                butSave.setEnabled( !edURL.getText().toString().trim().isEmpty() );
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        String values[] = getResources().getStringArray(R.array.channel_type_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        int ic_pl2 = R.drawable.ic_pl_2;

        // The snapshot image starts hidden, and setPlaying(false) puts the prompt back to the
        // first-tap text.
        if(with_preview) {
            dialog_imv_preview = (ImageView) view.findViewById(R.id.dialog_imv_preview);
            dialog_imv_preview.setImageResource(ic_pl2);
            dialog_imv_preview.setVisibility(View.INVISIBLE);
            is_shot_taken = false;

            setPlaying(false);

            // A tap does nothing while Busy or with an empty URL. When not playing it connects to
            // the URL; when playing it saves a snapshot and shows it.
            player.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( player_state == PlayerStates.Busy )
                        return;
                    String url = edURL.getText().toString();
                    if( url.isEmpty() )
                        return;

                    if( !is_playing ) {
                        playerConnect( url );
                    } else {
                        // Snapshots go to a subfolder of the app's external files directory. If
                        // the folder is missing, cannot be created and is not a directory, the tap
                        // does nothing.
                        File snapDir = new File(parent_activity.getExternalFilesDir(null), parent_activity.getResources().getString(R.string.storage_thumbs));
                        if (!snapDir.exists() && !snapDir.mkdirs() && !snapDir.isDirectory()) {
                            return;
                        }
                        // Names follow the pattern yyyyMMdd_HHmmssSSS.jpg, so the time in the name
                        // is precise to the millisecond.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
                        String currentTimeStamp = sdf.format(new Date());
                        String path = snapDir.getPath()+File.separator+currentTimeStamp + ".jpg";
                        MediaPlayer.VideoShot dataPreview = player.getVideoShot(-1, -1);
                        // If there is no video shot or the write fails, an alert is shown and the
                        // earlier snapshot and mFilePreview stay as they were.
                        if (dataPreview == null || !take_snapshot( path, dataPreview.getData(), dataPreview.getWidth(), dataPreview.getHeight() )) {
                            //show alert. Unable ot take snapshot
                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle("Alert");
                            alertDialog.setMessage("Sorry, could not take snapshot");
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            return;
                        }

                        // The earlier snapshot from this dialog is deleted before it is replaced,
                        // so each play session leaves at most one file per save.
                        if (mFilePreview.length() > 0) {
                            File fileOld = new File(mFilePreview);
                            if (fileOld.exists()) fileOld.delete();
                            mFilePreview = "";
                        }

                        mFilePreview = path;
                        // The image is shown and is_shot_taken set only when the renamed file
                        // really exists.
                        if (mFilePreview.length() > 0) {
                            File preview_channel = new File(mFilePreview);
                            if (preview_channel.exists()) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                Bitmap myBitmap = BitmapFactory.decodeFile(preview_channel.getAbsolutePath(), options);
                                dialog_imv_preview.setImageBitmap(myBitmap);
                                dialog_imv_preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                dialog_imv_preview.setVisibility(View.VISIBLE);
                                is_shot_taken = true;
                            }
                        }
                    }
                }
            });
        }

        butSave.setOnClickListener(new View.OnClickListener() {
            // A blank name is replaced by "vendor / model" from the spinners, for example "VendorA
            // / Model1".
            @Override
            public void onClick(View v) {
                butSave.requestFocus();
                final String urlSave = edURL.getText().toString();
                String name = edName.getText().toString();
                if( name.trim().isEmpty() ) {
                    name = spinnerVendor.getSelectedItem() + " / " + spinnerModel.getSelectedItem();
                }
                final String nameSave = name;

                final MainActivity main = (MainActivity) getActivity();
                // In add mode (IS_EDIT_ID == -1) a URL already known to MainActivity needs
                // confirmation. Yes saves anyway; No closes only the confirmation and leaves this
                // dialog open.
                if( main != null && !urlSave.isEmpty() && main.isUrlExist(urlSave) && IS_EDIT_ID==-1 ){
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    builder.setMessage( getResources().getString(R.string.dialog_url_exist_message) );
                    builder.setPositiveButton(getResources().getString(R.string.dialog_url_exist_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            saveChannel(nameSave, urlSave);
                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.dialog_url_exist_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else {
                    saveChannel(nameSave, urlSave);
                }
            }
        });
        butCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                butCancel.requestFocus();
                setPlaying( false );
                getDialog().cancel();
                // Send the negative button event back to the host activity
                AddChannelDialogBase.AddChannelDialogListener listener = (AddChannelDialogBase.AddChannelDialogListener) getActivity();
                if (listener != null) {
                    listener.onCancelAddChannelDialog();
                }
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();

        // The window fills the screen with no dimming, no background and no title, and a touch
        // outside does not cancel it.
        if( dialog != null && dialog.getWindow() != null ) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.setCanceledOnTouchOutside(false);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setBackgroundDrawable(null);

            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        is_showing = false;

        infoStart.setName("");
        infoStart.setUrl(getResources().getString(R.string.prot_pref));
        infoStart.setUsername("");
        infoStart.setPassword("");
        super.onDismiss(dialog);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void playerConnect(String url){
        // Does nothing without preview (player null) or without a URL.
        if( player==null || url == null )
            return;
        // Closes any open stream first, then sets ReadyForUse so the codes from the new open start
        // from a clean state.
        setPlaying( false );
        player_state = PlayerStates.ReadyForUse;
        player.getConfig().setDataReceiveTimeout(60 * 1000);
        // Passes this object as the callback, so the player's codes reach Status.
        player.OpenAsPreview(url, player.getConfig().getDataReceiveTimeout(), this);
    }

    @Override
    public boolean refreshPlayer(){
        if( player != null )
            player.requestFocus();
        ImageView imv_ic = (ImageView) getActivity().getLayoutInflater().inflate( with_preview ? R.layout.dialog : R.layout.dialog_no_preview , null ).findViewById( R.id.dialog_img_ico  );
        imv_ic.setImageResource(IS_EDIT_ID==-1 ? R.drawable.pl : R.drawable.modify);
        setPlaying( false );
        return true;
    }

    @Override
    public void setContentValues(final ChannelInfo info) {
        infoStart.copyFrom(info);
    }
    /**
     * true only switches the prompt to the snapshot text. false clears the snapshot flag, hides
     * the snapshot image, resets the prompt and closes the player. The null checks let it run with
     * or without preview views.
     */
    public void setPlaying(boolean play_flag){
        is_playing = play_flag;
        if( is_playing ) {
            if(tvPreview!=null) {
                tvPreview.setText(R.string.dialog_preview_snapshot);
            }
        }else{
            is_shot_taken = false;
            if(dialog_imv_preview != null) {
                dialog_imv_preview.setVisibility(View.INVISIBLE);
            }
            if(tvPreview!=null) {
                tvPreview.setText(R.string.dialog_preview_first);
            }
            if(player!=null) {
                player.Close();
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag){
        if( !is_showing ) {
            super.show(manager, tag);
            is_showing = true;
        }
    }


    /**
     * Writes a JPEG to path_file + "_" and then renames it to path_file, so a finished file never
     * sits under the final name half written. It returns true only when the JPEG is written and
     * the rename succeeds. Write errors are only logged and show up as a false result.
     */
    boolean take_snapshot(String path_file, ByteBuffer pixels_data, int w, int h){
        File dst_file_tmp = null;
        File dst_file = null;

        boolean written = false;
        // ARGB_8888 needs 4 bytes per pixel, so a 640x480 shot needs 1,228,800 bytes in
        // pixels_data; copyPixelsFromBuffer throws if the buffer holds fewer.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Rewinds so the copy starts at position 0 whatever was read from the buffer before.
        pixels_data.rewind();
        bmp.copyPixelsFromBuffer(pixels_data);

        try {
            FileOutputStream out = new FileOutputStream(path_file + "_");
            // Quality 100 is the highest JPEG setting; compress returns false if encoding fails.
            written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "=take_snapshot FileNotFoundException: "+e.getMessage() );
            e.printStackTrace();
        } catch (IOException e) {
            written = false;
            Log.e(TAG, "=take_snapshot IOException: "+e.getMessage() );
            e.printStackTrace();
        }
        boolean channel_renamed = false;
        dst_file_tmp = new File( path_file + "_" );
        dst_file = new File( path_file );
        // The rename runs only after a successful write; otherwise the result stays false.
        if( written && dst_file_tmp.exists() )
            channel_renamed = dst_file_tmp.renameTo( dst_file );

        if(bmp != null) {
            // Frees the bitmap's pixel memory at once instead of waiting for garbage collection.
            bmp.recycle();
        }

        return channel_renamed;
    }
}
