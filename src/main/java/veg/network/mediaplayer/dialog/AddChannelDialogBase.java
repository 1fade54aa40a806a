package veg.network.mediaplayer.dialog;

import android.app.DialogFragment;

/**
 * Base of the add/edit channel dialogs. IS_EDIT_ID is the id of the channel being edited, or -1
 * when a new channel is added.
 */
public abstract class AddChannelDialogBase extends DialogFragment {

    /**
     * Set this before the dialog is shown. The default of -1 means a new channel is added.
     */
    public long IS_EDIT_ID = -1;

    /** The activity hosting the dialog implements this to receive the result. */
    public interface AddChannelDialogListener {
        void onSaveAddChannelDialog(ChannelInfo info);
        void onCancelAddChannelDialog();
    }

    /**
     * DialogFragment needs a public no-argument constructor, since the framework recreates it by
     * reflection after a configuration change.
     */
    public AddChannelDialogBase() {
        super();
    }

    public abstract boolean isShowing();

    public abstract boolean refreshPlayer();

    public abstract void setContentValues(ChannelInfo info);
}
