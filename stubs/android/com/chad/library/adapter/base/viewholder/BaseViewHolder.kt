// Stand-in for BaseRecyclerViewAdapterHelper 3.x's BaseViewHolder, which no registry here serves:
// a small working replacement with only the members this app calls.
package com.chad.library.adapter.base.viewholder

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T =
        (views.get(viewId) ?: itemView.findViewById<View>(viewId)?.also { views.put(viewId, it) }
        ?: throw IllegalStateException("No view found with id $viewId")) as T
}
