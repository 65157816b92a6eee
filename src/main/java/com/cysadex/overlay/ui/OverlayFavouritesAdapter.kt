/*
 * Shows a list of favourite contacts as avatar rows in the in-call overlay and turns touches on
 * each avatar into either a call or a drag. updateFavouriteUiModels replaces the whole list and
 * rebinds every row. onBindViewHolder fills in the name, avatar and presence, then attaches
 * listeners that look up the holder's adapter position when the event fires, not when the row was
 * bound. An ACTION_DOWN saves its time and raw coordinates in fields shared by all rows and starts
 * a drag through the drag delegate. The matching ACTION_UP compares against those fields: a click
 * collapses the overlay and places a native call, anything else ends the drag.
 */
package com.cysadex.overlay.ui

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.avatar.IDContactImageLoader
import com.cysadex.avatar.ImageSize
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.overlay.OverlayFavouriteUiModel
import com.cysadex.overlay.drag.FavouriteDragDelegate

import kotlin.math.abs

/**
 * Adapter displaying the favourites in the in-call overlay.
 */
class OverlayFavouritesAdapter(
    private val context: Context,
    private val dragDelegate: FavouriteDragDelegate,
    private val inCallOverlay: InCallOverlay
) : RecyclerView.Adapter<OverlayFavouritesAdapter.OverlayFavouriteViewHolder>() {

    /**
     * Raw screen coordinates and wall-clock time of the latest ACTION_DOWN on any row; a later
     * DOWN on another row overwrites them before ACTION_UP reads them.
     */
    private var initialTouchX = 0f
    private var initialTouchY = 0f
    private var lastTouchDown = 0L

    private val log = Logger(this::class.java)

    /**
     * The positions the RecyclerView reports index straight into this list, so it is only ever
     * replaced as a whole.
     */
    private var favouriteUiModels: List<OverlayFavouriteUiModel> = emptyList()
    /**
     * The Handler is bound to the looper of the thread that constructs the adapter; the loader is
     * released in finalize.
     */
    private val contactImageLoader =
        IDContactImageLoader(
            App.context,
            Handler(),
            ImageSize.SMALL
        )

    /** ViewHolder for an overlay favourite avatar item */
    inner class OverlayFavouriteViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        val avatarContainer: FrameLayout = itemView.findViewById(R.id.avatar_container)
        val avatarView: ImageView = itemView.findViewById(R.id.avatar_image)
        val avatarInitialsView: TextView = itemView.findViewById(R.id.avatar_initials)
        val presenceView: ImageView =
            itemView.findViewById(R.id.favourite_presence)
        val presenceViewBackground: ImageView =
            itemView.findViewById(R.id.favourite_presence_background)
        val nameView: TextView = itemView.findViewById(R.id.favourite_name)
        // Made visible by onBindViewHolder for position 0.
        val paddingTop: View = itemView.findViewById(R.id.favourite_padding_top)
    }

    /**
     * The item view is inflated without attaching it to the parent, because the RecyclerView
     * attaches item views itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OverlayFavouriteViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.overlay_favourite, parent, false)
        return OverlayFavouriteViewHolder(view)
    }

    /**
     * The listeners capture the holder rather than the position, so an event after the list
     * changes resolves the row's current position.
     */
    override fun onBindViewHolder(holder: OverlayFavouriteViewHolder, position: Int) {
        log.i("onBindViewHolder position $position")
        val uiModel = getModelAtPosition(position)
        holder.nameView.text = uiModel.name
        setAvatar(holder.avatarView, holder.avatarInitialsView, uiModel.contactId, uiModel.initials)
        holder.avatarView.contentDescription = uiModel.name
        // A null presence and an icon id of 0 or less both hide the badge and its background.
        val presenceId: Int = uiModel.presence?.getIconId(0) ?: 0
        if (presenceId > 0) {
            holder.presenceView.setImageResource(presenceId)
            holder.presenceView.visibility = View.VISIBLE
            holder.presenceViewBackground.visibility = View.VISIBLE
        } else {
            holder.presenceView.visibility = View.GONE
            holder.presenceViewBackground.visibility = View.GONE
        }
        // Clears any description left on a recycled presence view.
        holder.presenceView.contentDescription = null

        // All three views call the same click handler. The avatar and initials views also get
        // touch listeners that return true, so on those two a click only arrives through the
        // performClick in onAvatarTouched.
        holder.nameView.setOnClickListener { onAvatarClicked(holder) }
        holder.avatarView.setOnClickListener { onAvatarClicked(holder) }
        holder.avatarInitialsView.setOnClickListener { onAvatarClicked(holder) }
        holder.avatarView.setOnTouchListener { view, event ->
            onAvatarTouched(holder, event, view)
        }
        holder.avatarInitialsView.setOnTouchListener { view, event ->
            onAvatarTouched(holder, event, view)
        }

        // Show the padding area above the first favourite.
        if (position == 0) {
            holder.paddingTop.visibility = View.VISIBLE
        }

        // Since our views are reused, we need to restore them to a blank state.
        holder.nameView.visibility = View.VISIBLE
        holder.nameView.alpha = 1f
    }

    /**
     * Is 0 when no favourites or a null list were supplied.
     */
    override fun getItemCount(): Int {
        return favouriteUiModels.count()
    }

    /**
     * After notifyDataSetChanged, adapter positions read as NO_POSITION until the next layout; the
     * click and touch handlers check for that.
     */
    fun updateFavouriteUiModels(newFavouriteUiModels: List<OverlayFavouriteUiModel>?) {
        log.i("Update favourites")
        // Default to an empty list if nothing was supplied.
        favouriteUiModels = newFavouriteUiModels ?: emptyList()
        notifyDataSetChanged()
    }

    private fun onAvatarClicked(
        holder: OverlayFavouriteViewHolder
    ) {
        val position = holder.adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            // The overlay collapses before the number is checked, so it closes even when no call
            // is placed.
            inCallOverlay.collapse()

            val number = getModelAtPosition(position).number
            log.user("Clicked favourite avatar at position $position to call $number")
            // A null or empty number shows a toast instead of dialling.
            if (!number.isNullOrEmpty()) {
                AnalyticsAgent.logEvent(
                    "Overlay Favourite Call",
                    "Overlay Favourite Dragged",
                    false
                )
                NativeTelephonyUtils.makeNativeCall(context, number, null, null)
            } else {
                log.w("Clicked favourite with no associated phone number - don't call them.")
                ToastDisplayer(context).showToast(
                    context.getString(R.string.overlay_unable_to_call_favourite_without_number),
                    Toast.LENGTH_SHORT
                )
            }
        } else {
            log.w("Ignoring click as adapter is mid-refresh")
        }
    }

    /**
     * Returns true for every action, so the view's own click detection never runs. Short,
     * near-stationary touches are turned into clicks on ACTION_UP instead.
     */
    private fun onAvatarTouched(
        holder: OverlayFavouriteViewHolder,
        motionEvent: MotionEvent,
        view: View
    ): Boolean {
        log.i("onAvatarTouched")
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                val position = holder.adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    log.i("Starting drag for avatar in position $position")
                    val model = getModelAtPosition(position)
                    // Example: DOWN at (100, 200), then UP at (105, 203) after 150 ms gives xDiff
                    // 5 and yDiff 3, both under 10, within 200 ms, so it is a click. An UP at
                    // (100, 230) gives yDiff 30, so endDrag is called.
                    lastTouchDown = System.currentTimeMillis()
                    initialTouchX = motionEvent.rawX
                    initialTouchY = motionEvent.rawY
                    dragDelegate.startDrag(
                        holder.avatarContainer,
                        model.number,
                        initialTouchX,
                        initialTouchY
                    )
                } else {
                    log.w("Ignore ACTION_DOWN as adapter is mid-refresh")
                }
            }
            // These actions leave the drag state as it is.
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> {
            }
            MotionEvent.ACTION_UP -> {
                // The difference is truncated to Int before abs is applied, so a movement under
                // one pixel counts as 0.
                val xDiff = abs((motionEvent.rawX - initialTouchX).toInt())
                val yDiff = abs((motionEvent.rawY - initialTouchY).toInt())

                if (System.currentTimeMillis() - lastTouchDown < CLICK_DURATION_THRESHOLD_MS
                    && xDiff < CLICK_DISTANCE_THRESHOLD_PX
                    && yDiff < CLICK_DISTANCE_THRESHOLD_PX
                ) {
                    // A short, near-stationary touch is treated as a click.
                    log.v("Detected ACTION_UP within requisite time and distance, performing click")
                    view.performClick()
                } else {
                    dragDelegate.endDrag()
                }
            }
            else -> {
                dragDelegate.endDrag()
            }
        }
        return true
    }

    private fun setAvatar(
        avatarImageView: ImageView,
        avatarInitialsView: TextView,
        contactId: Long,
        initials: String?
    ) {
        // The initials are set on every bind; the image is then requested by contact id for the
        // image view.
        avatarInitialsView.text = initials

        contactImageLoader.setContactImage(contactId, avatarImageView)
    }

    /**
     * Throws if position is outside the list. Callers pass a bind position or an adapter position
     * already checked against NO_POSITION.
     */
    private fun getModelAtPosition(position: Int): OverlayFavouriteUiModel {
        return favouriteUiModels[position]
    }

    public fun finalize() {
        // Runs when the garbage collector finalizes the adapter, so when the loader is released
        // depends on garbage collection.
        contactImageLoader.onDestroy()
    }

    /**
     * Both checks are strict: a click needs less than 200 ms between DOWN and UP and less than 10
     * px of movement on each axis.
     */
    companion object {
        /* Max time between DOWN and UP for an action to be considered a click (ms) */
        private const val CLICK_DURATION_THRESHOLD_MS: Int = 200
        /* Max distance between ACTION_DOWN X/Y coordinates for an action to be considered a click (px) */
        private const val CLICK_DISTANCE_THRESHOLD_PX: Int = 10
    }
}
