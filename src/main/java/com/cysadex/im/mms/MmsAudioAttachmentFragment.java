/*
 * Shows an audio attachment: it reuses the base attachment view, relabels its button as a play
 * button and shows a fixed audio image as the thumbnail. It also shows the attachment's filename
 * when one can be resolved.
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMProvider;

public class MmsAudioAttachmentFragment extends AttachmentFragment {

    /**
     * Builds the fragment from a context and the attachment's URI; the second overload builds it
     * from a message URI, a type and a filename instead.
     */
    public static MmsAudioAttachmentFragment newInstance (Context context, Uri attachmentUri) {
        MmsAudioAttachmentFragment mmsAudioAttachmentFragment = new MmsAudioAttachmentFragment();
        mmsAudioAttachmentFragment.initialise(context, attachmentUri);
        return mmsAudioAttachmentFragment;
    }

    public static MmsAudioAttachmentFragment newInstance(Uri messageUri, String attachmentType, String filename) {
        MmsAudioAttachmentFragment mmsAudioAttachmentFragment = new MmsAudioAttachmentFragment();
        mmsAudioAttachmentFragment.initialise(messageUri, filename, attachmentType);
        return mmsAudioAttachmentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        mViewButton.setText(getActivity().getString(R.string.mms_attachment_play_button));

        mThumbnail.setBackgroundResource(R.drawable.mms_audio_clipped);
        mThumbnail.setVisibility(View.VISIBLE);

        // filenameFromUri may return null; in that case the filename view is hidden rather than
        // left empty.
        String filename = IMProvider.filenameFromUri(getActivity().getContentResolver(), mAttachmentUri);
        if (filename != null) {
            mFilename.setText(filename);
            mFilename.setVisibility(View.VISIBLE);
        }
        else {
            mFilename.setVisibility(View.GONE);
        }

        return view;
    }

}
