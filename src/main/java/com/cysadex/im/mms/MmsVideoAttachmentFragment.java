/*
 * Builds the detail view for a video attachment by reusing the base attachment view and adapting
 * it for video. It tries to show a thumbnail of the video's first frame, scaled to the thumbnail
 * size resource, with a video glyph over it. It then hides the filename and relabels the view
 * button as a play button. Instances come from either factory method.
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

public class MmsVideoAttachmentFragment extends AttachmentFragment
{
    public static MmsVideoAttachmentFragment newInstance(Context context,
                                                         Uri uri)
    {
        MmsVideoAttachmentFragment newFragment = new MmsVideoAttachmentFragment();
        newFragment.initialise(context, uri);
        return newFragment;
    }

    /**
     * The filename comes before the mimetype here, but they are passed to initialise in mimetype,
     * filename order.
     */
    public static MmsVideoAttachmentFragment newInstance(Uri uri,
                                                         String filename,
                                                         String mimetype)
    {
        MmsVideoAttachmentFragment newFragment = new MmsVideoAttachmentFragment();
        newFragment.initialise(uri, mimetype, filename);
        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        // The base view is built first and returned at the end; this method only changes its child
        // views.
        View detailView = super.onCreateView(inflater,
                                             container,
                                             savedInstanceState);

        // Create the thumbnail
        Bitmap thumbnailBitmap = MmsUtils.getVideoThumbnail(getActivity(),
                                                            mAttachmentUri,
                                                            (int) getActivity().getResources().getDimension(R.dimen.mmsAttachmentThumbnailSize));

        // getVideoThumbnail returns null when the first frame cannot be read or scaled. In that
        // case only the thumbnail is hidden, and the icon is left as the base view set it.
        if (thumbnailBitmap != null)
        {
            // Show the thumbnail and the video glyph on top of it
            mThumbnail.setImageDrawable(new BitmapDrawable(getActivity().getResources(), thumbnailBitmap));
            mThumbnail.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.drawable.mms_vid_thumb);
            mIcon.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hide the thumbnail
            mThumbnail.setVisibility(View.GONE);
        }

        // The filename is hidden in both branches.
        mFilename.setVisibility(View.GONE);

        // Replace text on the button
        mViewButton.setText(getActivity().getString(R.string.mms_attachment_play_button));
        return detailView;
    }
}
