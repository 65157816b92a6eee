/*
 * Shows an image attachment with a thumbnail built at a fixed size, passing in the rotation read
 * for that image. The thumbnail is hidden if none can be made, and the filename is always hidden.
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.im.IMProvider;

public class MmsImageAttachmentFragment extends AttachmentFragment {

    public static MmsImageAttachmentFragment newInstance (Context context, Uri attachmentUri) {
        MmsImageAttachmentFragment mmsImageAttachmentFragment = new MmsImageAttachmentFragment();
        mmsImageAttachmentFragment.initialise(context, attachmentUri);
        return mmsImageAttachmentFragment;
    }

    public static MmsImageAttachmentFragment newInstance(Uri messageUri, String attachmentType, String filename) {
        MmsImageAttachmentFragment mmsImageAttachmentFragment = new MmsImageAttachmentFragment();
        mmsImageAttachmentFragment.initialise(messageUri, filename, attachmentType);
        return mmsImageAttachmentFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The rotation is read first so it can be handed to the thumbnail builder below.
        long rotationAngle = IMProvider.getImageRotation(getActivity(), mAttachmentUri);

        // getDimension returns pixels as a float, and the cast truncates it; for example, 96.7
        // becomes 96.
        int thumbnailSize = (int)getActivity().getResources().getDimension(R.dimen.mmsAttachmentThumbnailSize);
        Bitmap thumbnail = MmsUtils.getImageThumbnail(getActivity(), mAttachmentUri, thumbnailSize, rotationAngle);
        // A null thumbnail hides the view instead of leaving an empty frame.
        if (thumbnail != null) {
            mThumbnail.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), thumbnail));
            mThumbnail.setVisibility(View.VISIBLE);
        }
        else {
            mThumbnail.setVisibility(View.GONE);
        }

        // Image attachments are shown by their thumbnail, so the filename line is never shown
        // here.
        mFilename.setVisibility(View.GONE);

        return view;
    }
}
