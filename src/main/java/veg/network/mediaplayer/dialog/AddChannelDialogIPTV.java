/*
 * Shows a dialog for entering or editing a channel's name and URL. In the layout with a preview,
 * the user can play the URL in an embedded MediaPlayer and tap it to store a JPEG snapshot as the
 * channel image. onCreateDialog builds the views from infoStart, which setContentValues fills
 * beforehand and onDismiss resets to the URL prefix. Player status codes arrive through Status and
 * are forwarded to handler, whose handleMessage moves player_state between Busy and ReadyForUse;
 * that state gates taps on the preview. Save and Cancel both stop the preview, close the dialog
 * and report to the activity cast to AddChannelDialogListener.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.network.mediaplayer.activity.MainActivity;
import veg.network.mediaplayer.library.R;
import veg.network.mediaplayer.util.SharedSettings;

/**
 * Implements MediaPlayerCallback so the preview player can report its status codes to Status and
 * its data to OnReceiveData.
 */
public class AddChannelDialogIPTV extends AddChannelDialogBase implements MediaPlayer.MediaPlayerCallback
{
    /**
     * Disconnected is set by failure statuses and makes hideProgressView show the disconnected
     * icon; a connect start or a successful play sets it back to None.
     */
    private enum PlayerStatesError {None, Disconnected}
    /**
     * Busy while a connect, a close or an unlisted status is in progress; the preview's click
     * listener ignores taps until a status sets ReadyForUse again.
     */
    private enum PlayerStates {Busy, ReadyForUse};
    public static final String TAG = "AddChannelDialogIPTV";

    /**
     * Path of the latest snapshot JPEG; each new snapshot deletes the older file, and saveChannel
     * passes this path as the channel image.
     */
    String mFilePreview = "";
    /**
     * URL of the last playerConnect call, reused to reconnect after CP_ERROR_DISCONNECTED.
     */
    String mCurUrl = "";

    PlayerStates player_state = PlayerStates.ReadyForUse;
    PlayerStatesError player_state_error = PlayerStatesError.None;

    private MediaPlayer player = null;
    private FrameLayout playerContainer  = null;
    private ProgressBar progress_bar = null;
    private ImageView picStatusDisconneted  = null;
    private TextView tvPreview  = null;
    private ImageView dialog_imv_preview = null;
    private boolean is_playing = false;
    /**
     * Set by show and cleared by onDismiss, so a second show while the dialog is up is ignored.
     */
    private boolean is_showing = false;
    private boolean is_shot_taken = false;
    /**
     * True only when IS_EDIT_ID is not -1; chooses the preview layout and whether the name field
     * is read.
     */
    private boolean with_preview = false;
    SharedSettings settings = null;
    private EditText edName = null;
    private EditText edURL = null;

    private Activity parent_activity = null;
    /**
     * Values the dialog opens with; setContentValues fills them before the dialog is created.
     */
    private ChannelInfo infoStart = new ChannelInfo();

    /**
     * Lock on which the status callback waits for VRP_NEED_SURFACE until handleMessage has
     * processed that code.
     */
    private Object waitOnMe = new Object();

    public AddChannelDialogIPTV(Activity activity){
        super();

        parent_activity = activity;
    }
    public AddChannelDialogIPTV(Activity activity, boolean preview){
        super();

        parent_activity = activity;
    }

    /**
     * Hides the spinner, and shows the disconnected icon only when the last status marked an
     * error, so a failed attempt leaves a visible indicator.
     */
    private void hideProgressView(){
        progress_bar.setVisibility(View.INVISIBLE);
        picStatusDisconneted.setVisibility((player_state_error == PlayerStatesError.Disconnected ? View.VISIBLE : View.INVISIBLE));
    }
    /**
     * is_shot_taken is read before setPlaying(false) because setPlaying(false) clears it; the
     * saved ChannelInfo therefore records whether a snapshot existed when Save was pressed. The
     * dialog is cancelled before the listener receives the channel.
     */
    private void saveChannel(String name, String url){
        boolean isShotTaken = is_shot_taken;
        setPlaying(false);

        getDialog().cancel();

        ChannelInfo info = new ChannelInfo();
        info.setName(name);
        info.setUrl(url);
        info.setIsShotTaken(isShotTaken);
        info.setImageFile(mFilePreview);

        AddChannelDialogListener listener = (AddChannelDialogListener) getActivity();
        if(listener != null){
            listener.onSaveAddChannelDialog(info);
        }
    }
    /**
     * Called on CP_CONNECT_STARTING; the icon is hidden so an old failure is not shown during a
     * new attempt.
     */
    private void showProgressView(){
        progress_bar.setVisibility(View.VISIBLE);
        picStatusDisconneted.setVisibility(View.INVISIBLE);
    }

    /**
     * Incoming data is not used; returns 0 for every buffer.
     */
    @Override
    public int OnReceiveData(ByteBuffer buffer, int datasize, long offset){
        return 0;
    }
    // Callback (MediaPlayer.MediaPlayerCallback) that notifies about player actions
    @Override
    public int Status(final int arg){
        Log.i(TAG, "=Status arg=" + arg);

        // Maps the raw int to an enum code; the switch below dispatches on it, and all view
        // changes happen later in handleMessage.
        final MediaPlayer.PlayerNotifyCodes nCode = MediaPlayer.PlayerNotifyCodes.forValue(arg);

        {
            if(handler != null) {

                switch(nCode){
                case VRP_NEED_SURFACE:
                    // The message is sent while holding waitOnMe, so handleMessage cannot reach
                    // notifyAll until wait below has released the lock. The wakeup therefore
                    // cannot be missed, and this callback returns only after the handler has seen
                    // the surface request.
                    synchronized (waitOnMe) {
                        Message m = new Message();
                        m.obj = nCode;
                        handler.sendMessage(m);

                        try {
                            // An interrupt ends the wait silently, and the callback returns as if
                            // the surface request had been handled.
                            waitOnMe.wait();
                        }
                        catch(InterruptedException ex) {
                        }
                    }
                    break;
                case CP_CONNECT_FAILED:
                case PLP_BUILD_FAILED:
                case PLP_PLAY_FAILED:
                case PLP_ERROR:
                case CP_ERROR_DISCONNECTED:
                    // Marks the failure at once, before handleMessage runs; the message is still
                    // posted below, through the default branch.
                    this.player_state_error = PlayerStatesError.Disconnected;
                    // fall through
                default:
                    {
                        Message m = new Message();
                        m.obj = nCode;
                        m.what = 1;

                        // Every status is kept, in order, so a play success is not lost to the
                        // status after it.
                        handler.sendMessage(m);
                    }
                    break;
                }
            }
        }

        return 0;
    }

    public boolean isShotTaken()
    { return is_shot_taken; }

    @Override
    public boolean isShowing(){
        return is_showing;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.v(TAG, "=>onCancel");

        super.onCancel(dialog);
        Log.v(TAG, "<=onCancel");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // An empty stored URL is replaced by the protocol prefix string so the field opens
        // pre-filled; a non-empty URL is kept as is.
        infoStart.setUrl(("".equals(infoStart.getUrl()) ? getResources().getString(R.string.prot_pref) : infoStart.getUrl()) );
        // Preview state is reset on each creation of the dialog, so a previous session's snapshot
        // path or player is not reused.
        mFilePreview = "";
        mCurUrl = "";
        player = null;
        player_state_error = PlayerStatesError.None;
        with_preview = ( IS_EDIT_ID == -1 ? false : true );

        View dialogView = getActivity().getLayoutInflater().inflate(( with_preview ? R.layout.dialog_iptv : R.layout.dialog_no_preview_iptv), null);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(dialogView);

        if(IS_EDIT_ID != -1){
            final ImageView dialog_img_ico = (ImageView) dialogView.findViewById(R.id.dialog_img_ico);
            dialog_img_ico.setImageResource(R.drawable.modify);
        }

        final Button butSave = (Button) dialogView.findViewById(R.id.dialog_but_positive);
        final Button butCancel = (Button) dialogView.findViewById(R.id.dialog_but_negative);
        // edName is looked up only in the preview layout, because only that layout has a name
        // field.
        if(IS_EDIT_ID != -1){
            edName = (EditText) dialogView.findViewById(R.id.dialog_ed_name);
            edName.setText(infoStart.getName());
            edName.setHint(getResources().getString(R.string.dialog_name_hint));
        }
        edURL= (EditText) dialogView.findViewById(R.id.dialog_ed_url);
        edURL.setText(infoStart.getUrl());

        edURL.setHint(getResources().getString(R.string.dialog_url_hint));
        edURL.setOnKeyListener(new View.OnKeyListener() {//определение нажатия кнопки Enter
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "=onKey keyCode=" + keyCode);
                // Only key-down is handled, so one Enter press clicks Save once and the key-up
                // event passes through.
                if (event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode){
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            butSave.performClick();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        if(IS_EDIT_ID != -1) {
            // These views exist only in the preview layout; hideProgressView needs progress_bar
            // and picStatusDisconneted, so both are looked up before it is called.
            progress_bar = (ProgressBar) dialogView.findViewById(R.id.layout_hide_progress);
            picStatusDisconneted = (ImageView) dialogView.findViewById(R.id.pic_status_disconnected);
            picStatusDisconneted.getDrawable().setLevel(5000);

            tvPreview = (TextView) dialogView.findViewById(R.id.dialog_status_preview);
            tvPreview.setText(R.string.dialog_preview_first);
            playerContainer = (FrameLayout) dialogView.findViewById(R.id.playerViewPreviewContainer);
            player = (MediaPlayer) dialogView.findViewById(R.id.playerViewPreview);
            hideProgressView();

            // playerConnect replaces this timeout before every open.
            player.getConfig().setDataReceiveTimeout(20000000);
            player.backgroundColor(Color.parseColor("#FFEFEFEF"));
        }

        // Save starts enabled only when the incoming channel has a name; the watchers below update
        // it as soon as a field changes.
        butSave.setEnabled(infoStart.getName().isEmpty() ? false : true);
        edURL.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String strName = (with_preview ? edName : AddChannelDialogIPTV.this.edURL).getText().toString();
                // The name field, in the layout that has one, must not be empty either; without it
                // the URL alone counts.
                if(editable == null || editable.length()==0  ||
                        strName == null || strName.length()==0
                        ){
                    butSave.setEnabled(false);
                }
                else{
                    butSave.setEnabled(true);
                }
            }
        });
        if(edName !=  null){
            edName.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Mirrors the URL watcher: Save is enabled only when both name and URL are
                    // non-empty, e.g. the name News with an empty URL leaves it disabled.
                    String strUrl = AddChannelDialogIPTV.this.edURL.getText().toString();
                    if(editable == null || editable.length()==0  ||
                            strUrl == null || strUrl.length()==0
                            ){
                        butSave.setEnabled(false);
                    }
                    else{
                        butSave.setEnabled(true);
                    }
                }
            });
        }

        final String[] language = getResources().getStringArray(R.array.channel_type_array);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, language);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        // Placeholder image for the preview view, which stays hidden until a snapshot is taken.
        int imgResId    = R.drawable.ic_pl_2;

        if(IS_EDIT_ID != -1) {
            dialog_imv_preview = (ImageView) dialogView.findViewById(R.id.dialog_imv_preview);
            dialog_imv_preview.setImageResource(imgResId);
            dialog_imv_preview.setVisibility(View.INVISIBLE);

            // The dialog opens with no snapshot and the player closed.
            is_shot_taken = false;
            setPlaying(false);

            player.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(TAG, "=onClick is_playing=" + is_playing + " player_state=" + player_state);

                    // Taps are ignored while a connect or close is in progress, or when there is
                    // no URL to play.
                    if (player_state == PlayerStates.Busy || AddChannelDialogIPTV.this.edURL.getText().toString().isEmpty() == true) {
                        return;
                    }

                    // The first tap starts the preview; once PLP_PLAY_SUCCESSFUL has set
                    // is_playing, later taps take snapshots instead.
                    if (!is_playing) {
                        playerConnect(AddChannelDialogIPTV.this.edURL.getText().toString());
                    } else {
                        // Snapshots go to an app-specific folder on external storage, named by the
                        // storage_thumbs string.
                        File mediaStorageDir = new File(parent_activity.getExternalFilesDir(null),
                                parent_activity.getResources().getString(R.string.storage_thumbs));

                        // mkdirs returns false when the folder already exists, so isDirectory
                        // covers a folder created between the two checks.
                        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs() || mediaStorageDir.isDirectory()) {
                            // Millisecond timestamps keep two quick snapshots from writing to the
                            // same file name.
                            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
                            String utils_filename = mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg";

                            MediaPlayer.VideoShot videoshot = player.getVideoShot(-1, -1);
                            if (videoshot != null) {
                                if (take_snapshot(utils_filename, videoshot.getData(), videoshot.getWidth(), videoshot.getHeight()) == true) {

                                    // Deletes the previous snapshot so that only the latest one of
                                    // this session stays on disk.
                                    if (mFilePreview.length() > 0) {
                                        File old_file = new File(mFilePreview);
                                        if (old_file.exists()) {
                                            old_file.delete();
                                        }
                                        mFilePreview = "";
                                    }
                                    mFilePreview = utils_filename;
                                    if (mFilePreview.length() > 0) {
                                        File file = new File(mFilePreview);
                                        if (file.exists()) {

                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // Decodes the saved file rather than the raw shot, so
                                            // the preview shows exactly what was written.
                                            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                            dialog_imv_preview.setImageBitmap(bitmap);
                                            dialog_imv_preview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                            dialog_imv_preview.setVisibility(View.VISIBLE);
                                            // Set only after the file has been written, decoded
                                            // and shown.
                                            is_shot_taken = true;
                                        }
                                    }
                                }
                            }

                        } else {
                            Log.e(TAG, "<=error mediaStorageDir can't created" + mediaStorageDir);
                        }
                    }

                }
            });
        }

        butSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                butSave.requestFocus();

                final String urlSave = AddChannelDialogIPTV.this.edURL.getText().toString();
                // Without the name field, the channel is saved under the fixed name m3u.
                final String nameSave = (with_preview == true && edName !=  null?edName.getText().toString():"m3u");

                final MainActivity MainAct = (MainActivity)getActivity();
                // Duplicate URLs are checked only when adding (IS_EDIT_ID is -1), and the user
                // confirms or goes back. Declining closes only the confirmation and leaves this
                // dialog open.
                if(MainAct != null && urlSave.isEmpty() == false && MainAct.isUrlExist(urlSave) == true && IS_EDIT_ID == -1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(R.string.dialog_url_exist_message));
                    builder.setPositiveButton(getResources().getString(R.string.dialog_url_exist_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            saveChannel(nameSave, urlSave);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.dialog_url_exist_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }else{
                    saveChannel(nameSave, urlSave);
                }
            }
        });
        butCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                butCancel.requestFocus();
                // Stops the preview before closing so the player does not keep running after the
                // dialog is gone.
                setPlaying(false);

                getDialog().cancel();

                AddChannelDialogListener listener = (AddChannelDialogListener) getActivity();
                if(listener != null){
                    listener.onCancelAddChannelDialog();
                }
            }
        });

        // Create the AlertDialog object and return it
        AlertDialog alertDialog = builder.create();

        // Removes the dimming behind the dialog and stops an outside touch from closing it.
        if(alertDialog != null && alertDialog.getWindow() != null) {
            alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            alertDialog.setCanceledOnTouchOutside(false);
        }
        return alertDialog;
    }

    @Override
    public void onDismiss (DialogInterface dialog){
        // Resets the URL to the prefix so the next creation starts from it unless setContentValues
        // sets it again; the name is not reset here.
        is_showing = false;

        infoStart.setUrl( getResources().getString(R.string.prot_pref) );
        super.onDismiss(dialog);
    }
    /**
     * Does nothing in the layout without a preview, where player is null. Otherwise it closes any
     * running preview, stores the URL for reconnects and opens it with a 60000 receive timeout,
     * passing this dialog as the status callback.
     */
    public void playerConnect(String strUrl){
        if(player != null && strUrl != null) {
            setPlaying(false);
            player_state = PlayerStates.ReadyForUse;
            mCurUrl = strUrl;

            Log.i(TAG, "=playerConnect url=" + strUrl);

            player.getConfig().setDataReceiveTimeout(60000);
            player.OpenAsPreview(strUrl, player.getConfig().getDataReceiveTimeout(), this);
        }
    }

    @Override
    public boolean refreshPlayer() {
        // Gives the player focus and stops any preview; returns true in every case.
        if (player != null) {
            player.requestFocus();
        }

        getActivity().getLayoutInflater().inflate((with_preview ? R.layout.dialog : R.layout.dialog_no_preview), null);
        setPlaying(false);

        return true;
    }
    @Override
    public void setContentValues(ChannelInfo info){
        // Must be called before the dialog is created, since onCreateDialog reads infoStart only
        // at that point.
        infoStart.copyFrom(info);
    }

    /**
     * true only updates the hint text. false also clears the snapshot flag, hides the preview
     * image and closes the player, which then reports PLP_CLOSE statuses to handler.
     */
    public void setPlaying(boolean play_flag)
    {
        is_playing = play_flag;
        if(is_playing){
            if(tvPreview != null) tvPreview.setText(R.string.dialog_preview_snapshot);
        }else{
            is_shot_taken = false;

            if(dialog_imv_preview != null){
                dialog_imv_preview.setVisibility(View.INVISIBLE);
            }

            if(tvPreview != null) tvPreview.setText(R.string.dialog_preview_first);
            if(player != null) player.Close();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if(is_showing == false) {
            super.show(manager, tag);
            is_showing = true;
        }
    }

    /**
     * Copies the raw frame into an ARGB_8888 bitmap, so dataBuffer must hold at least
     * width*height*4 bytes from its start; for 640x480 that is 1,228,800 bytes. rewind moves the
     * read position back to zero first, in case the buffer was already read.
     */
    boolean take_snapshot(String path_file, ByteBuffer dataBuffer, int width, int height){
        Log.v(TAG, "=>take_snapshot " + width + "xheight, file=" + path_file);

        boolean res = false;
        boolean written = false;
        Bitmap bitmap =  Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Buffer buffer = dataBuffer;
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        try
        {
            // Writes to path_file plus an underscore at JPEG quality 100 and renames the file only
            // after a full write, so a file with the final name is never half written.
            FileOutputStream fos = new FileOutputStream(path_file + "_");
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            written = false;
            e.printStackTrace();
        }

        File tmp_file = new File(path_file + "_");
        File final_file = new File(path_file);
        // If writing failed, the result stays false and a temp file it left is not renamed.
        if(written && tmp_file.exists()) {
            res = tmp_file.renameTo(final_file);
        }

        // releasing the bitmap object
        if (bitmap != null){
            // Frees the bitmap's pixel memory at once instead of waiting for garbage collection.
            bitmap.recycle();
        }
        Log.v(TAG, "<=take_snapshot res=" + res);

        return res;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the dialog; all state and view changes driven by player statuses happen there.
     */
    private Handler handler = new Handler()
    {
        String strText = "Status:";

        @Override
        public void handleMessage(android.os.Message msg)
        {
            Object obj = msg.obj;
            final MediaPlayer.PlayerNotifyCodes nCode = (MediaPlayer.PlayerNotifyCodes)obj;
            Log.e(TAG, "Notify: " + obj);

            switch(nCode) {
                case CP_CONNECT_STARTING:
                    player_state = PlayerStates.Busy;
                    player_state_error = PlayerStatesError.None;

                    showProgressView();
                    break;

                case CP_ERROR_DISCONNECTED:
                    // A disconnect while Busy is dropped. Otherwise the player is closed and
                    // playerConnect reopens mCurUrl; that sets ReadyForUse until
                    // CP_CONNECT_STARTING marks Busy again.
                    if(player_state == PlayerStates.Busy){
                        // BUSY
                        break;
                    }
                    else{
                        player_state = PlayerStates.Busy;
                        Log.e(TAG, "CONTENT_PROVIDER_ERROR_DISCONNECTED Close.");
                        player.Close();

                        Log.e(TAG, "Reconnecting: " + player.getConfig().getDataReceiveTimeout());
                        playerConnect(mCurUrl);
                    }

                    break;
                case CP_INTERRUPTED:
                    player_state = PlayerStates.ReadyForUse;

                    hideProgressView();
                    break;

                // Each failure frees the player for a new tap and sets the error flag, so
                // hideProgressView shows the disconnected icon.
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
                case PLP_PLAY_SUCCESSFUL:
                    // Playing sets is_playing through setPlaying(true), so the next tap on the
                    // preview takes a snapshot.
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.None;

                    hideProgressView();
                    setPlaying(true);
                    break;
                case PLP_PLAY_FAILED:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.Disconnected;

                    hideProgressView();

                    break;
                case PLP_CLOSE_STARTING:
                    player_state = PlayerStates.Busy;
                    break;
                case PLP_CLOSE_SUCCESSFUL:
                    // After a close ends, ReadyForUse lets a new tap connect again.
                    player_state = PlayerStates.ReadyForUse;

                    hideProgressView();
                    System.gc();

                    break;
                case PLP_CLOSE_FAILED:
                    player_state = PlayerStates.ReadyForUse;

                    hideProgressView();
                    break;

                case PLP_ERROR:
                    player_state = PlayerStates.ReadyForUse;
                    player_state_error = PlayerStatesError.Disconnected;

                    hideProgressView();
                    break;

                case VDP_STOPPED:
                case ADP_STOPPED:
                case VRP_STOPPED:
                case ARP_STOPPED:
                case CP_STOPPED:
                    // Any stopped pipeline stage closes the player once; the Busy check keeps the
                    // other stages' stop messages from closing it again, until the close reports
                    // its end.
                    if(player_state == PlayerStates.Busy){
                        // BUSY
                        break;
                    }
                    else{
                        player_state = PlayerStates.Busy;
                        Log.e(TAG, "AUDIO_RENDERER_PROVIDER_STOPPED_THREAD Close.");
                        player.Close();
                    }
                    break;

                case VRP_FIRSTFRAME:
                    break;
                case VRP_NEED_SURFACE:
                    // Marks Busy and wakes the status callback that waits on waitOnMe.
                    player_state = PlayerStates.Busy;
                    synchronized (waitOnMe) {
                        waitOnMe.notifyAll();
                    }
                    break;

                default:
                    // Any code not listed marks the player Busy, so taps are ignored until a later
                    // listed code sets ReadyForUse.
                    player_state = PlayerStates.Busy;
                    break;
            }
            // Appends every code to strText, which keeps growing for as long as the handler
            // exists.
            this.strText += (" " + obj);
        }
    };
}
