/*
 * Displays a caller-owned list of bound game accounts in a RecyclerView and fills each row with
 * its account, bind time and platform text. Tapping the card, the arrow or the unbind button, or
 * long-pressing the card, all lead to one helper that opens UnbindVerificationActivity for that
 * row. The list is shared by reference, so removeItem changes it directly and then notifies the
 * view. swipeStates is a position-keyed map that is updated alongside the list.
 */
package com.pelnotec.app.security

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

class GameItemAdapter(
    private val gameList: MutableList<GameItem>,
    private val context: Context
) : RecyclerView.Adapter<GameItemAdapter.GameItemViewHolder>() {
    
    /**
     * Maps an adapter position to a swiped flag. Only setSwipeState writes entries, and only
     * removeItem drops them.
     */
    val swipeStates = mutableMapOf<Int, Boolean>()
    
    class GameItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val gameAccount: TextView = itemView.findViewById(R.id.game_account)
        val bindTime: TextView = itemView.findViewById(R.id.bind_time)
        val platform: TextView = itemView.findViewById(R.id.platform)
        val foregroundView: CardView = itemView.findViewById(R.id.game_item_foreground)
        val backgroundView: CardView = itemView.findViewById(R.id.unbind_button_background)
        val unbindButton: Button = itemView.findViewById(R.id.unbind_button)
        val rightArrow: TextView = itemView.findViewById(R.id.right_arrow)
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GameItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_game, parent, false)
        return GameItemViewHolder(view)
    }
    
    /**
     * Binding sets the unbind background from swipeStates every time, so a swiped row shows its
     * unbind button and a recycled row never keeps the one from its previous item.
     */
    override fun onBindViewHolder(holder: GameItemViewHolder, position: Int) {
        val gameItem = gameList[position]
        holder.gameAccount.text = gameItem.account
        holder.bindTime.text = gameItem.bindTime
        holder.platform.text = gameItem.platform
        
        // 滑动过的行显示解绑按钮，其余隐藏
        holder.backgroundView.visibility = if (swipeStates[position] == true) View.VISIBLE else View.GONE
        
        // 设置解绑按钮点击事件
        holder.unbindButton.setOnClickListener {
            startUnbindActivity(gameItem, context)
        }
        
        // 设置右侧区域点击事件
        holder.rightArrow.setOnClickListener {
            startUnbindActivity(gameItem, context)
        }
        
        // 设置整个卡片点击事件
        holder.foregroundView.setOnClickListener {
            startUnbindActivity(gameItem, context)
        }
        
        // 设置长按事件
        holder.foregroundView.setOnLongClickListener {
            startUnbindActivity(gameItem, context)
            // Returning true consumes the long press, so it does not also fire the click listener.
            true
        }
    }
    
    private fun startUnbindActivity(gameItem: GameItem, context: Context) {
        val intent = Intent(context, UnbindVerificationActivity::class.java)
        intent.putExtra("game_account", gameItem.account)
        intent.putExtra("platform", gameItem.platform)
        // The activity is only started when the context is an AppCompatActivity, and with any
        // other context nothing happens. Its outcome returns through onActivityResult with request
        // code MainActivity.UNBIND_GAME_REQUEST_CODE.
        if (context is AppCompatActivity) {
            context.startActivityForResult(intent, MainActivity.UNBIND_GAME_REQUEST_CODE)
        }
    }
    
    override fun getItemCount(): Int {
        return gameList.size
    }
    
    /**
     * 删除项目
     */
    fun removeItem(position: Int) {
        // The item is removed from the list before notifying, so getItemCount already reports the
        // new size when RecyclerView animates the removal.
        gameList.removeAt(position)
        swipeStates.remove(position)
        notifyItemRemoved(position)
    }
    
    /**
     * 设置滑动状态
     */
    fun setSwipeState(position: Int, isSwiped: Boolean) {
        swipeStates[position] = isSwiped
        notifyItemChanged(position)
    }
}
