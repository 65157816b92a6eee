/*
 * Shows a dialog listing the MMS attachment sources the device can offer and reports the picked
 * one back to the Fragment that opened it. newInstance records that Fragment as the target, and
 * onCreateView inflates the list and requests the title icon. onActivityCreated then fills three
 * parallel collections (labels, icons, and a position-to-choice map) and attaches the adapter. A
 * tap in onItemClick looks up the choice constant for the tapped row, passes it to the target's
 * listener method and dismisses the dialog. Capture entries appear only when the matching
 * capability check passes, so row positions differ between devices.
 */
package com.cysadex.im.mms;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cysadex.common.frontend.MaxDialogFragment;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

import java.util.ArrayList;

/**
 * Simple DialogFragment that shows a list of the possible attachment types, and returns
 * the user's choice to the target Fragment.
 */
public class MmsAttachmentTypeChooserDialogFragment extends MaxDialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Maps each row position to one of the choice constants below. This is needed because the
     * optional capture rows shift the positions after them: with a camera, pick video is row 2;
     * without one it is row 1.
     */
    private final SparseIntArray mChoicesMap = new SparseIntArray();
    private final ArrayList<String> mStrings = new ArrayList<String>();
    private final ArrayList<Integer> mImageIds = new ArrayList<Integer>();

    /**
     * Assigned in onCreateView and given its adapter in onActivityCreated, which runs afterwards.
     */
    ListView mList;

    /**
     * Result codes passed to the listener; each value is distinct, so the receiver can switch on
     * it.
     */
    public static final int MMS_PICK_PHOTO_CHOICE = 200;
    public static final int MMS_CAPTURE_PHOTO_CHOICE = 201;
    public static final int MMS_PICK_VIDEO_CHOICE = 204;
    public static final int MMS_CAPTURE_VIDEO_CHOICE = 205;
    public static final int MMS_PICK_AUDIO_CHOICE = 202;
    public static final int MMS_CAPTURE_AUDIO_CHOICE = 203;
    public static final int FILE_TRANSFER_PICKER = 250;

    public interface MmsAttachmentTypeChooserDialogListener {
        /**
         * Receives one of the choice constants; the target Fragment must implement this interface
         * or the cast in onItemClick fails.
         */
        void onFinishMmsAttachmentTypeChooserDialog(Integer choice);
    }
    
    /**
     * Create a new instance of this DialogFragment.
     * 
     * @param targetFragment The Fragment that wants this one to manage a dialog.
     * @return A new instance of this Fragment.
     */
    public static MmsAttachmentTypeChooserDialogFragment newInstance(Fragment targetFragment) {
        MmsAttachmentTypeChooserDialogFragment f = new MmsAttachmentTypeChooserDialogFragment();

        // Stored so that onItemClick can read the target back and deliver the choice to it.
        f.setTargetFragment(targetFragment, 0);

        return f;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag is already in the manager, so repeated calls
        // do not stack duplicate dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.mms_attachment_type_chooser_dialog_fragment, null, false);

        mList = (ListView)view.findViewById(R.id.list);

        // Set the title on the dialog and allow a left icon to be shown
        getDialog().setTitle(getString(R.string.mms_attachment_type_chooser_title));

        // The icon feature is requested here, before the dialog content is installed; the drawable
        // itself is set later, in onActivityCreated.
        getDialog().requestWindowFeature(Window.FEATURE_LEFT_ICON);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getDialog().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.mms_attach);

        // Populate the list of attachment choices.
        mStrings.add(getString(R.string.mms_pick_photo_attachment));
        mImageIds.add(R.drawable.mms_attach_pick_pic);
        // The new row's position is the list size minus one, so a row's label, icon and choice
        // share one index; the three adds must stay together and in this order.
        mChoicesMap.put(mStrings.size()-1, MMS_PICK_PHOTO_CHOICE);

        if (canCaptureImage()) {
            mStrings.add(getString(R.string.mms_capture_photo_attachment));
            mImageIds.add(R.drawable.mms_attach_take_pic);
            mChoicesMap.put(mStrings.size()-1, MMS_CAPTURE_PHOTO_CHOICE);
        }

        mStrings.add(getString(R.string.mms_pick_video_attachment));
        mImageIds.add(R.drawable.mms_attach_pick_vid);
        mChoicesMap.put(mStrings.size()-1, MMS_PICK_VIDEO_CHOICE);

        if (canCaptureVideo()) {
            mStrings.add(getString(R.string.mms_capture_video_attachment));
            mImageIds.add(R.drawable.mms_attach_rec_vid);
            mChoicesMap.put(mStrings.size()-1, MMS_CAPTURE_VIDEO_CHOICE);
        }

        mStrings.add(getString(R.string.mms_pick_audio_attachment));
        mImageIds.add(R.drawable.mms_attach_pick_audio);
        mChoicesMap.put(mStrings.size()-1, MMS_PICK_AUDIO_CHOICE);

        // canCaptureAudio always returns true, so this row is always present and always last.
        if (canCaptureAudio()) {
            mStrings.add(getString(R.string.mms_capture_audio_attachment));
            mImageIds.add(R.drawable.mms_attach_rec_audio);
            mChoicesMap.put(mStrings.size()-1, MMS_CAPTURE_AUDIO_CHOICE);
        }

        CustomList list = new CustomList(getActivity(), mStrings, mImageIds);

        mList.setAdapter(list);
        mList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MmsAttachmentTypeChooserDialogListener listener = (MmsAttachmentTypeChooserDialogListener) getTargetFragment();
        // mChoicesMap.get returns 0 for a position with no entry; every row built in
        // onActivityCreated has one.
        listener.onFinishMmsAttachmentTypeChooserDialog(mChoicesMap.get(position));

        dismiss();
    }

    /**
     * Asks the package manager whether the device reports the camera feature; both the image and
     * the video capture rows depend on this answer.
     */
    public boolean hasCamera() {
        return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean canCaptureVideo() {
        return hasCamera();
    }

    public boolean canCaptureImage() {
        return hasCamera();
    }

    public boolean canCaptureAudio() {
        return true;
    }

    /**
     * Customised ArrayAdapter needed to show the dialog displaying the list of attachment choices
     * correctly.
     */
    private static class CustomList extends ArrayAdapter<String>{

        private final Activity context;
        private final ArrayList<String> mStrings;
        private final ArrayList<Integer> mImageIds;

        /**
         * Keeps the same list objects the fragment filled, so labels and icons are looked up by
         * the same position.
         */
        public CustomList(Activity context, ArrayList<String> strings, ArrayList<Integer> imageIds) {
            super(context, R.layout.mms_attachment_chooser_list_item, strings);
            this.context = context;
            this.mStrings = strings;
            this.mImageIds = imageIds;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            // A new row is inflated on each call, and its text and icon are taken from the
            // parallel lists at the given position, so both lists must have the same length.
            View rowView = inflater.inflate(R.layout.mms_attachment_chooser_list_item, null, true);

            TextView txtTitle = (TextView) rowView.findViewById(R.id.txt);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.img);

            txtTitle.setText(mStrings.get(position));

            imageView.setImageResource(mImageIds.get(position));
            return rowView;
        }
    }
}
