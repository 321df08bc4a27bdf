/*
 * Shows a row of RecyclerChooseEntity cells from one layout, loading a background image and a
 * foreground image with Glide at 200x200. The caller supplies the items through updateList and,
 * separately, a list of checked entities through setCheckList. A cell whose entity is found in
 * that list shows the camera view and gets one border colour; any other cell hides the camera and
 * gets another. Clicks and long clicks are sent to the OnItemClickListener together with the
 * entity bound to that cell.
 */
package com.cymezo.qiman.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cymezo.qiman.R
import com.cymezo.qiman.entity.RecyclerChooseEntity
import com.makeramen.roundedimageview.RoundedImageView

import java.util.ArrayList

class InnerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mItemClickListener: OnItemClickListener? = null

    private var mList: ArrayList<RecyclerChooseEntity>? = null
    /**
     * Membership is tested with contains, so it depends on RecyclerChooseEntity's equals;
     * setCheckList swaps the reference, so later edits to the caller's list take effect at the
     * next bind.
     */
    private var checkList = ArrayList<RecyclerChooseEntity>()

    fun updateList(list: ArrayList<RecyclerChooseEntity>?) {
        mList = list
        // Rebinds every cell; setCheckList does not notify, so a check-list change alone shows up
        // only when cells are next bound.
        notifyDataSetChanged()
    }

    fun setCheckList(list : ArrayList<RecyclerChooseEntity>){
        this.checkList = list
    }

    interface OnItemClickListener{
        /**
         * Passes this adapter and the adapter position along with the entity.
         */
        fun onItemClick(v: View, data: RecyclerChooseEntity, adapter : InnerAdapter, position : Int)
        fun onItemLongClick(v: View, data: RecyclerChooseEntity)

    }

    fun setOnItemClickListener(mItemClickListener: OnItemClickListener?) {
        this.mItemClickListener = mItemClickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.detail_list_item_type_title, parent, false)
        return CellViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (mList != null && holder is CellViewHolder) {
            holder.bindViews(mList!![position])
        }
    }

    override fun getItemCount(): Int {
        return if (mList == null) 0 else mList!!.size
    }

    private inner class CellViewHolder(view: View) : RecyclerView.ViewHolder(view),
        UpdateViewHolder, View.OnClickListener, View.OnLongClickListener {

        /**
         * Reassigned on every bind, so a recycled cell's clicks report the entity it shows now.
         */
        private lateinit var item: RecyclerChooseEntity

        override fun bindViews(data: RecyclerChooseEntity) {

            item = data

            val imgBg : RoundedImageView = itemView.findViewById(R.id.imgBg)
            val imgHm : RoundedImageView = itemView.findViewById(R.id.imgHm)
            val camera : ImageView = itemView.findViewById(R.id.camera)
            Glide.with(itemView.context).load(data.bgurl).override(200,200).into(imgBg)
            Glide.with(itemView.context).load(data.url).override(200,200).into(imgHm)
            if (checkList.contains(data)){
                camera.visibility = View.VISIBLE
                imgHm.borderColor = Color.parseColor("#FFA834")
            }else{
                camera.visibility = View.INVISIBLE
                imgHm.borderColor = Color.parseColor("#FFF7E2")
            }

            // Reattached on each bind; the holder itself handles both events.
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)
        }

        override fun onClick(v: View) {
            if (mItemClickListener != null)
                // adapterPosition is read at click time, so it reflects moves since binding; it is
                // -1 (NO_POSITION) while the row is being removed.
                mItemClickListener!!.onItemClick(v, item, this@InnerAdapter, adapterPosition)
        }

        override fun onLongClick(v: View): Boolean {
            if (mItemClickListener != null)
                mItemClickListener!!.onItemLongClick(v, item)
            // Returns true even with no listener, so the long press is consumed and no ordinary
            // click follows it.
            return true
        }
    }

    /**
     * Bind contract implemented by CellViewHolder.
     */
    private interface UpdateViewHolder {
        fun bindViews(data: RecyclerChooseEntity)
    }
}
