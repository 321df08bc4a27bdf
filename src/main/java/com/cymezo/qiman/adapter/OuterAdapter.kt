/*
 * Shows a list whose entries are either a String title or an ArrayList of RecyclerChooseEntity,
 * and the runtime type of each entry picks the view type. Each ArrayList entry becomes a
 * horizontal RecyclerView with its own InnerAdapter, and every one of these views uses a single
 * shared RecycledViewPool. Title entries inflate a layout holding one TextView. The click listener
 * and the same checkList object go to every InnerAdapter. When a row is recycled, its first
 * visible item is saved by adapter position and scrolled back to on the next bind of that
 * position.
 */
package com.cymezo.qiman.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.cymezo.qiman.R
import com.cymezo.qiman.entity.RecyclerChooseEntity

import java.util.ArrayList
import java.util.HashMap

/**
 * checkList is held by reference and handed to each inner adapter at bind time.
 */
class OuterAdapter(private val mItemClickListener: InnerAdapter.OnItemClickListener?, val checkList : ArrayList<RecyclerChooseEntity>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Entries must be String or ArrayList<RecyclerChooseEntity>; any other type fails the String
     * cast in onBindViewHolder.
     */
    private var mList: ArrayList<Any>? = null
    /**
     * 记录第一个展示的 position， 用于 onBindViewHolder 中适配器在重用时保持位置
     */
    private val listPosition: HashMap<Int, Int> = HashMap()
    /**
     * One pool for all rows, so cells scrolled out of one row can be reused in another; every
     * InnerAdapter cell uses the same layout.
     */
    private var sharedPool = RecyclerView.RecycledViewPool()
    private val VIEW_TYPE_ARRAY = 1
    private val VIEW_TYPE_TITLE = 2

    fun updateList(list: ArrayList<Any>?) {
        mList = list
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ARRAY) {
            val recyclerView = RecyclerView(parent.context)
            val layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)
            // Lets up to 7 cells of this row be prefetched when the row is about to come on
            // screen.
            layoutManager.initialPrefetchItemCount = 7
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = layoutManager
            recyclerView.setRecycledViewPool(sharedPool)
            CellViewHolder(recyclerView, mItemClickListener)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_title, parent, false)
            CellTitleViewHolder(view)
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (mList != null) {
            // The element type is erased at runtime, so only ArrayList can be checked and the next
            // cast is unchecked.
            if (mList!![position] is ArrayList<*>) {
                val holder = viewHolder as CellViewHolder
                val list = mList!![position] as ArrayList<RecyclerChooseEntity>
                holder.setData(list)
                var positionInList = listPosition[position]
                // A missing or negative saved value, e.g. -1 from an empty row, falls back to 0. A
                // saved 4 puts item 4 at the row's start with offset 0.
                positionInList = if (positionInList != null && positionInList >= 0) positionInList else 0
                holder.getLinearLayoutManager().scrollToPositionWithOffset(positionInList, 0)
            } else {
                val holder = viewHolder as CellTitleViewHolder
                holder.bindViews(mList!![position] as String)
            }
        }
    }

    override fun onViewRecycled(viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is CellViewHolder) {
            // Read before super; if the item was removed this is -1, which is stored under key -1
            // and never looked up by onBindViewHolder.
            val adapterPosition = viewHolder.getAdapterPosition()
            val currentSelectedPosition =
                viewHolder.getLinearLayoutManager().findFirstVisibleItemPosition()
            listPosition[adapterPosition] = currentSelectedPosition
        }
        super.onViewRecycled(viewHolder)
    }

    override fun getItemViewType(position: Int): Int {
        // Uses the same test as onBindViewHolder, so the view type and the holder cast agree.
        return if (mList!![position] is ArrayList<*>) {
            VIEW_TYPE_ARRAY
        } else {
            VIEW_TYPE_TITLE
        }
    }

    override fun getItemCount(): Int {
        return if (mList == null || mList!!.isEmpty()) {
            0
        } else mList!!.size
    }

    private inner class CellViewHolder(val rv: RecyclerView, listener: InnerAdapter.OnItemClickListener?) :
        RecyclerView.ViewHolder(rv) {
        private val mAdapter: InnerAdapter

        init {
            mAdapter = InnerAdapter()
            mAdapter.setOnItemClickListener(listener)
            rv.adapter = mAdapter
            // Stops the horizontal row from passing its scrolls to a nested-scrolling parent.
            rv.isNestedScrollingEnabled = false

            val snapHelper = StartSnapHelper()
            snapHelper.attachToRecyclerView(rv)
        }

        fun getLinearLayoutManager(): LinearLayoutManager {
            return rv.layoutManager as LinearLayoutManager
        }

        fun setData(list: ArrayList<RecyclerChooseEntity>) {
            mAdapter.updateList(list)
            // updateList has already requested a rebind, which runs at the next layout pass after
            // this call, so the rebind sees the new check list.
            mAdapter.setCheckList(checkList)
        }
    }

    private inner class CellTitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.title)

        fun bindViews(data: String) {
            title.text = data
        }
    }
}
