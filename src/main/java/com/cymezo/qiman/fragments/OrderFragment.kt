/*
 * Shows the order history as a list whose rows each give a purchase date, weekday and fee above a
 * four-column grid of image thumbnails. initViews asks the model for orders and observes
 * orderBean: the first emission creates the adapter and later ones refill its list. Tapping a row
 * or a thumbnail opens the saved screen with that order's url_list and isFromOrder set to true.
 * One date formatter and one calendar are shared by every row as it binds.
 */
package com.cymezo.qiman.fragments

import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentOrderBinding
import com.cymezo.qiman.entity.OrderEntity
import com.cymezo.qiman.utils.Utils
import com.makeramen.roundedimageview.RoundedImageView
import java.text.SimpleDateFormat
import java.util.Calendar

class OrderFragment : BaseFragment<FragmentOrderBinding>(R.layout.fragment_order) {
    override val binding: FragmentOrderBinding
        get() = lazyBinding

    /**
     * Side length of each square thumbnail: screen width minus 96dp, split four ways; if the
     * screen is 1080px and dp2Px(96) gives 288, each is (1080-288)/4 = 198px.
     */
    private val itemWidth by lazy { (Utils.screenWidth - Utils.dp2Px(96)) / 4 }
    private val lazyBinding by lazy { FragmentOrderBinding.inflate(layoutInflater) }
    /**
     * Parses item.time; parse throws if the text does not start in this pattern, and
     * SimpleDateFormat is not thread-safe, so rows must bind on one thread.
     */
    private val sdf = SimpleDateFormat("yyyy-MM-dd")
    private val calendar by lazy { Calendar.getInstance() }

    override fun initViews() {
        // The fetch is started before observing; the list appears whenever the model posts
        // orderBean.
        model.getOrderAsync()
        model.orderBean.observe(this, Observer { bean ->
            if(binding.recyclerView.adapter == null){
                binding.recyclerView.adapter = RecyclerOrderAdapter(bean.data).apply {
                    setOnItemClickListener { _, _, position ->
                        this@OrderFragment.view ?: return@setOnItemClickListener
                        val bundle = bundleOf("path" to data[position].url_list, "isFromOrder" to true)
                        findNavController().navigate(R.id.action_orderFragment_to_savedFragment, bundle)
                    }
                }
            }else{
                // The adapter keeps its list; later emissions refill it and redraw.
                (binding.recyclerView.adapter as RecyclerOrderAdapter).data.run { if (this !== bean.data) { clear(); addAll(bean.data) } }
                binding.recyclerView.adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Pops the navigation back stack only while the view exists.
     */
    override fun onBackPressed() {
        view ?: return
        findNavController().popBackStack()
    }

    inner class RecyclerOrderAdapter(list: ArrayList<OrderEntity>) :
        BaseQuickAdapter<OrderEntity, BaseViewHolder>(R.layout.item_order, list) {

        override fun convert(holder: BaseViewHolder, item: OrderEntity) {
            //日期
            val date = sdf.parse(item.time)
            //星期
            calendar.time = date
            // Calendar.MONTH counts from 0, so 1 is added to show January as 1.
            holder.getView<TextView>(R.id.date).text = "${calendar[Calendar.YEAR]}.${calendar[Calendar.MONTH] + 1}.${calendar[Calendar.DAY_OF_MONTH]}"
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday and goes to chineseNumber
            // unchanged.
            holder.getView<TextView>(R.id.time).text = "星期${Utils.chineseNumber(calendar[Calendar.DAY_OF_WEEK])}"
            holder.getView<TextView>(R.id.pay).text = "已支付￥${item.fee}"

            // A new layout manager and inner adapter are made every time a row binds.
            holder.getView<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(requireContext(), 4)
            holder.getView<RecyclerView>(R.id.recyclerView).adapter = object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_image, item.url_list) {
                // Each thumbnail is sized square once, when its holder is created.
                override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
                    super.onItemViewHolderCreated(viewHolder, viewType)
                    val params = viewHolder.getView<RoundedImageView>(R.id.image).layoutParams
                    params.width = itemWidth
                    params.height = itemWidth
                }

                override fun convert(holder: BaseViewHolder, url: String) {
                    Glide.with(this@OrderFragment).load(url).into(holder.getView<ImageView>(R.id.image))
                    // The listener is set again on each bind so it uses the current row's item.
                    holder.itemView.setOnClickListener {
                        this@OrderFragment.view ?: return@setOnClickListener
                        val bundle = bundleOf("path" to item.url_list, "isFromOrder" to true)
                        this@OrderFragment.findNavController().navigate(R.id.action_orderFragment_to_savedFragment, bundle)
                    }
                }
            }
        }
    }
}
