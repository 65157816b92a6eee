/*
 * Shows an attachment that has no dedicated viewer. It reuses the base attachment view, puts a
 * fixed unsupported icon in the thumbnail, and replaces the filename line with a fixed
 * unsupported-attachment message.
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;

public class MmsUnsupportedAttachmentFragment extends AttachmentFragment {

    public static MmsUnsupportedAttachmentFragment newInstance (Context context, Uri attachmentUri) {
        MmsUnsupportedAttachmentFragment mmsUnsupportedAttachmentFragment = new MmsUnsupportedAttachmentFragment();
        mmsUnsupportedAttachmentFragment.initialise(context, attachmentUri);
        return mmsUnsupportedAttachmentFragment;
    }

    public static MmsUnsupportedAttachmentFragment newInstance(Uri messageUri, String attachmentType, String filename) {
        MmsUnsupportedAttachmentFragment mmsUnsupportedAttachmentFragment = new MmsUnsupportedAttachmentFragment();
        mmsUnsupportedAttachmentFragment.initialise(messageUri, filename, attachmentType);
        return mmsUnsupportedAttachmentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Unlike the audio and image fragments, which set a background, this sets the image
        // content of the thumbnail view.
        mThumbnail.setImageResource(R.drawable.mms_unsupported);
        mThumbnail.setVisibility(View.VISIBLE);

        // Both views are forced visible, so the notice shows whatever visibility the base view
        // left them in.
        mFilename.setVisibility(View.VISIBLE);
        mFilename.setText(R.string.mms_unsupported_attachment);

        return view;
    }
}
