/*
 * Fills a RecyclerView with one header row followed by one row per Game, and opens the game screen
 * when a playable row is tapped. update rebuilds gameList with a placeholder at index 0, so list
 * indexes equal adapter positions and getItemViewType can pick the header by position alone. Game
 * rows show a countdown to epochTimePlayableAt, restarted when a row is attached to the window and
 * stopped when it is detached. A tap on a playable row calls peService.getGame through the
 * activity in activityWeakRef and, on success, starts GameActivity; a tap on any other row opens a
 * dialog. The header text comes from getPlayableGameCount at bind time.
 */
package com.taldeno.venues.adapters

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.agrawalsuneet.loaderspack.loaders.MultipleRippleLoader
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.ViewHolder
import com.taldeno.venues.R
import com.taldeno.venues.activities.BaseActivity
import com.taldeno.venues.activities.GameActivity
import com.taldeno.venues.extensions.Fonts
import com.taldeno.venues.extensions.setFont
import com.taldeno.venues.extensions.toColorOrDefault
import com.taldeno.venues.preferences.UserPref
import com.taldeno.venues.rest.response.GetGameResponse
import com.taldeno.venues.storage.Game
import com.taldeno.venues.utilities.RoundedTransformation
import com.taldeno.venues.utilities.dpToPixels
import com.squareup.picasso.Picasso

import io.realm.RealmResults

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.item_game.view.*
import kotlinx.android.synthetic.main.item_game_header.view.*

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import com.taldeno.venues.events.UnsuccessfulNetworkRequestEvent

/**
 * The activity is held weakly, so each use goes through get(), which returns null once the
 * activity is collected; the click path then enqueues no request.
 */
class GamesAdapter(var activityWeakRef: WeakReference<BaseActivity>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Header rows are type 0 and game rows type 1; getItemViewType returns the header type only
     * for position 0.
     */
    private val VIEW_TYPE_GAME = 1
    private var VIEW_TYPE_HEADER = 0

    /**
     * Empty until update runs; afterwards it holds the placeholder plus the games, so three games
     * give a size of 4 with games at positions 1 to 3.
     */
    var gameList = mutableListOf<Game>()

    /**
     * Clears and refills the list, then calls notifyDataSetChanged, so every row is rebound,
     * including the header and its playable count.
     */
    fun update(games: RealmResults<Game>) {
        gameList.clear()
        gameList.add(Game())  // Add a dud game to account for index 0 of the header
        gameList.addAll(games)

        println("ZZ games adpter update size: ${gameList.size}")
        notifyDataSetChanged()
    }


    /**
     * Fonts are applied once, when the view is created, rather than on every bind.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_HEADER) {
            val view: View =
                LayoutInflater.from(parent.context).inflate(R.layout.item_game_header, parent, false)
            view.gameHeader.setFont(Fonts.LATO_REGULAR)
            return GameHeaderViewHolder(view)
        }

        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_game, parent, false)
        view.tvName.setFont(Fonts.ARIMO_BOLD)
        view.tvPrize.setFont(Fonts.OPEN_SANS_REGULAR)
        view.tvTouchPlay.setFont(Fonts.NUNITO_BOLD)
        return GameViewHolder(view)

    }

    /**
     * The header binds without an item; a game row reads gameList at its own position, which works
     * because of the placeholder at index 0.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            (holder as GameHeaderViewHolder).bindView()
        } else {
            val game: Game = gameList[position]
            (holder as GameViewHolder).bindView(game, position)
        }
    }

    /**
     * Restarts the countdown each time a row comes back on screen, because
     * onViewDetachedFromWindow stopped it. A game playable at now plus 90000 ms gets 90000; a past
     * time gives a negative value, which refreshTimer shows as zeros. The safe cast leaves the
     * header untouched.
     */
    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        val position = holder.adapterPosition
        if (gameList[position].epochTimePlayableAt != null) {
            val gvh = holder as? GameViewHolder
            gvh?.refreshTimer(gameList[position].epochTimePlayableAt!! - System.currentTimeMillis())
        }
    }

    /**
     * The cast yields null for the header, so only game rows have a timer to stop.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        val gvh = holder as? GameViewHolder
        gvh?.stopTimer()
    }

    /**
     * Scales the view from 60% to full size around its centre over 600 ms, speeding up as it goes.
     */
    private fun setScaleAnimation(view: View) {
        val anim = ScaleAnimation(0.6f, 1.0f, 0.6f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.interpolator = AccelerateInterpolator()
        anim.duration = 600L
        view.startAnimation(anim)
    }

    /**
     * Includes the header row, so the count is one more than the number of games.
     */
    override fun getItemCount(): Int {
        return gameList.size
    }

    /**
     * Counts only game rows (index 0 is skipped) whose playable time has passed. A game with no
     * playable time is not counted.
     */
    fun getPlayableGameCount(): Int {
        var count = 0
        val now = System.currentTimeMillis()
        gameList.forEachIndexed { index, game: Game ->
            if (getItemViewType(index) == VIEW_TYPE_GAME) {
                val playableAt = game.epochTimePlayableAt
                if (playableAt != null && now >= playableAt) {
                    count += 1
                }
            }
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        return if (position==0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_GAME
        }
    }

    /**
     * isPlayable is set at bind time and set again on every tap.
     */
    inner class GameViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var isPlayable = false

        fun bindView(game: Game, position: Int) {
            val now = System.currentTimeMillis()
            // Game rows must have a gameId; it is captured here for the request and the intent.
            val gameId = game.gameId!!
            // This value decides whether the overlay is shown below. Time passes after binding, so
            // the click listener computes it again.
            isPlayable = game.epochTimePlayableAt != null && System.currentTimeMillis() >= game.epochTimePlayableAt!!
            itemView.setOnClickListener {
                isPlayable = game.epochTimePlayableAt != null && System.currentTimeMillis() >= game.epochTimePlayableAt!!
                if (isPlayable) {
                    // Setting alpha to 1 shows the cover and loader while the request runs; both
                    // callbacks set it back to 0.
                    itemView.findViewById<View>(R.id.gameCoverBg).alpha = 1f
                    itemView.findViewById<MultipleRippleLoader>(R.id.gameCoverLoader).alpha = 1f
                    activityWeakRef.get()?.peService?.getGame(UserPref.userId,gameId.toString())?.enqueue(object: Callback<GetGameResponse>{
                        override fun onFailure(call: Call<GetGameResponse>?, t: Throwable) {
                            itemView.findViewById<View>(R.id.gameCoverBg).alpha = 0f
                            itemView.findViewById<MultipleRippleLoader>(R.id.gameCoverLoader).alpha = 0f
                            EventBus.getDefault().post(UnsuccessfulNetworkRequestEvent())
                        }
                        // A success status of 204 posts the error event instead of opening the
                        // game. Any other success starts GameActivity, and the try block turns a
                        // missing body, gameCode or activity into that same event.
                        override fun onResponse(call: Call<GetGameResponse>?, response: Response<GetGameResponse>) {
                            if (response.isSuccessful) {
                                if (response.raw().code() == 204) {
                                    // Display error
                                    EventBus.getDefault().post(UnsuccessfulNetworkRequestEvent())
                                }
                                else {
                                    try {
                                        val intent = Intent(activityWeakRef.get(), GameActivity::class.java)
                                        intent.putExtra("gameId", gameId)
                                        intent.putExtra("gameToken", response.body()!!.gameToken)
                                        intent.putExtra("gameCode", response.body()!!.gameCode!!)
                                        activityWeakRef.get()!!.startActivity(intent)
                                    } catch (ex: Exception) {
                                        EventBus.getDefault().post(UnsuccessfulNetworkRequestEvent())
                                    }
                                }

                            }
                            // Runs for every response, successful or not, so the loader is hidden
                            // once the request ends.
                            itemView.findViewById<View>(R.id.gameCoverBg).alpha = 0f
                            itemView.findViewById<MultipleRippleLoader>(R.id.gameCoverLoader).alpha = 0f
                        }

                    })
                } else showNotPlayableDialog(itemView)
            }

            // A game with no playable time starts no countdown.
            game.epochTimePlayableAt?.let { refreshTimer(it-now) }
            // Set the game cover image using picasso
            Picasso.get().load(game.thumbnailUrl)
                .resize((UserPref.deviceWidth),0)
                .onlyScaleDown()
                .transform(RoundedTransformation(
                    12.dpToPixels()))
                .into(itemView.findViewById<ImageView>(R.id.ivGame))


            itemView.tvName.text = game.name
            itemView.tvPrize.text = game.prizeText

            // The overlay with the countdown is shown only while the game is not yet playable.
            if (isPlayable)
                itemView.playableContainer.visibility = View.GONE
            else
                itemView.playableContainer.visibility = View.VISIBLE


            // When the countdown reaches zero, the overlay is hidden. The click listener set above
            // checks isPlayable again at tap time, so the next tap calls getGame.
            itemView.cdvPlayAgain.setOnCountdownEndListener {


                itemView.playableContainer.visibility = View.GONE
            }

            // When gameHexColor is null, this bind does not set the card background.
            if (game.gameHexColor != null) {
                itemView.cvGame.setCardBackgroundColor(game.gameHexColor!!.toColorOrDefault(Color.BLACK))
            }

        }

        /**
         * A positive remaining time starts the countdown. Zero or a negative value stops it and
         * shows all zeros.
         */
        fun refreshTimer(leftTime: Long) {
            if (leftTime > 0) {
                itemView.cdvPlayAgain.start(leftTime)
            } else {
                itemView.cdvPlayAgain.stop()
                itemView.cdvPlayAgain.allShowZero()
            }
        }

        fun stopTimer() {
            itemView.cdvPlayAgain.stop()
        }
    }

    inner class GameHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The count is computed again for each branch. For example, 0 gives "PLAY AGAIN SOON", 1
         * gives the singular text and 3 gives "3 GAMES TO PLAY". The text changes only when the
         * header is rebound, not when a countdown ends.
         */
        fun bindView() {
            if (getPlayableGameCount() == 0) {
                itemView.gameHeader.text = "PLAY AGAIN SOON"
            } else if (getPlayableGameCount() == 1) {
                itemView.gameHeader.text = "1 GAME TO PLAY"
            } else itemView.gameHeader.text = getPlayableGameCount().toString() + " GAMES TO PLAY"
        }
    }

    /**
     * Shows a cancelable, centred, full-width dialog; only a click on btnClose dismisses it from
     * inside.
     */
    fun showNotPlayableDialog(view: View) {
        val notPlayableDialog = DialogPlus.newDialog(view.context)
            .setContentHolder(ViewHolder(R.layout.dialog_notplayable))
            .setCancelable(true)
            .setGravity(Gravity.CENTER)
            .setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
            .setOnClickListener { dialog, view ->
                if (view.id == R.id.btnClose) {
                    dialog.dismiss()
                }
            }
            .setExpanded(false)
            .create()
        notPlayableDialog.show()
    }

    /**
     * Returns 0, the same position that getItemViewType treats as the header.
     */
    private fun getHeaderPosition(): Int {
        return 0
    }

}
