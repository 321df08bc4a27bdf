/*
 * Lets the user pick exactly as many images as the current package allows, then pay for them and
 * request a merge of the chosen images. The priceResult observer sets the limit, price and package
 * id, and the imageResult observer fills the grouped list shown by OuterAdapter. Item clicks
 * toggle entries in checkList, which the adapter also receives. The confirm button opens a pay
 * dialog whose options create an order through parentActivity. A successful payment callback sends
 * the merge request and navigates to the saved screen.
 */
package com.cymezo.qiman.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.Navigation
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.adapter.InnerAdapter
import com.cymezo.qiman.adapter.OuterAdapter
import com.cymezo.qiman.databinding.FragmentChooseBinding
import com.cymezo.qiman.entity.RecyclerChooseEntity
import com.cymezo.qiman.http.ToastUtils
import com.cymezo.qiman.imp.UPayInterface
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import java.util.concurrent.TimeUnit

class ChooseFragment : BaseFragment<FragmentChooseBinding>(R.layout.fragment_choose) {

    /**
     * 最大数量
     */
    private var maxSize = 0
    /**
     * Holds pairs of entries: a group name followed by an ArrayList<RecyclerChooseEntity> of that
     * group's choices. OuterAdapter gets this mixed list.
     */
    private val recyclerList = ArrayList<Any>()

    /**
     * 已选中的图片列表
     */
    private val checkList = ArrayList<RecyclerChooseEntity>()
    /**
     * Package id from priceResult, passed to createOrder. It stays empty until a package arrives.
     */
    private var pId = ""
    override val binding: FragmentChooseBinding by lazy {
        FragmentChooseBinding.inflate(layoutInflater)
    }


    /**
     * Turns each selected entity into a map with "bg" and "url" keys and sends them with the
     * activity's order id to imageMerge. It runs async in lifecycleScope, and the caller does not
     * await the returned Deferred.
     */
    fun downloadImage(): Deferred<Unit> = lifecycleScope.async {

        //构建图片合成的实体数据
        val list =ArrayList<HashMap<String,String?>>()
        checkList.forEach {
            val hashMap = HashMap<String,String?>()
            hashMap["bg"]=it.bgurl
            hashMap["url"] =it.url
            list.add(hashMap)
        }

        model.imageMerge(parentActivity.orderId,list)


    }

    override fun initViews() {

        //初始化上方背景图片
        val bmp: Bitmap? =  BitmapFactory.decodeResource(resources, R.mipmap.title_yellow)
        // The `!!` makes a failed resource decode throw here rather than skip the header image.
        // The bitmap is scaled to the screen's width and height.
        convertBmp = bmp!!.convertSize(Utils.getScreenWidth(),Utils.getScreenHeight(),true)
        if (convertBmp != null)
            binding.bgTop.setImageBitmap(convertBmp)



        with(binding) {
            //初始化不同种类的数量和价格
            model.priceResult.observe(this@ChooseFragment){
                val result = it["package"]
                if (result != null) {
                    result as Map<String,*>
                    // The unit value is parsed as a double and rounded, so "3.0" becomes 3. Until
                    // a package arrives, maxSize stays 0 and every selection attempt is refused.
                    maxSize = Math.round(result["unit"]!!.toString().toDouble()).toInt()
                    tvCount.text = checkList.size.toString()+"/"+maxSize+"张"
                    tvPrice.text =result["price"].toString()
                    pId =result["id"].toString()
                }
            }

           //初始化recyclerview
            recyclerView.setHasFixedSize(true)
            val outerAdapter = OuterAdapter(object : InnerAdapter.OnItemClickListener {
                override fun onItemClick(
                    view: View,
                    data: RecyclerChooseEntity,
                    adapter: InnerAdapter,
                    position: Int
                ) {
                    //根据传入的数据判断是否在已选列表中
                    if (checkList.contains(data)) {
                        checkList.remove(data)
                    } else {
                        //超过最多可选的数量
                        if (checkList.size < maxSize)
                            checkList.add(data)
                        else{
                            ToastUtils.showLong("最多选择${maxSize}张图片")
                        }
                    }
                    // Refreshes the counter after every toggle, e.g. "2/3张".
                    tvCount.text =checkList.size.toString()+"/"+maxSize+"张"
                    //刷新
                    adapter.notifyDataSetChanged()
                }

                override fun onItemLongClick(view: View, data: RecyclerChooseEntity) {
                }
            }, checkList)
            recyclerView.adapter = outerAdapter


            appCompatButton.setOnClickListener {
                //检测选择图片数量是否合理
                if (checkList.size < maxSize) {
                    ToastUtils.showShort("必须选择${maxSize}张照片哦！")
                    return@setOnClickListener
                }

                showPayDialog()
            }
        }


        //check回来的结果
        model.imageResult.observe(this) {
            // Only entries marked isDo are kept. One with two bg items adds its name, then a list
            // of two entities that share im.url and differ by bgurl.
            if (it.data.isNotEmpty()) {
                for (im in it.data) {
                    //检测返回的结果是否可用
                    if (im.isDo) {
                        recyclerList.add(im.name)
                        val innerList = ArrayList<RecyclerChooseEntity>()
                        for (bgList in im.bg) {
                            innerList.add(RecyclerChooseEntity(im.url, bgList.bgurl))
                        }
                        recyclerList.add(innerList)
                    }
                }
            }
            (binding.recyclerView.adapter as? OuterAdapter)?.updateList(recyclerList)
        }

        // Analytics event for entering this screen.
        model.buriedPointAsync("Package_buy","Enter","")

    }

    /**
     * The pay callback is registered when the dialog view is set up, before any payment option can
     * be tapped. The analytics event below is sent right after the dialog is requested.
     */
    private fun showPayDialog() {
        Utils.showD(requireActivity(), R.layout.dialog_pay, object : Utils.Iview2 {
            override fun setView(view: View?, dialog: Dialog?) {

                if (dialog != null) {
                    dialog.setCanceledOnTouchOutside(true)

                    // This replaces any callback set by an earlier dialog. onDestroyView clears it
                    // so the activity stops calling into this fragment after its view is gone.
                    parentActivity.setPayInterface(object : UPayInterface {
                        override fun payResult(success: Boolean) {
                            if (success) {
                                // The merge request starts, then navigation to the saved screen
                                // follows. The loading dialog is dismissed whether or not payment
                                // succeeded.
                                downloadImage()

                                this@ChooseFragment.view?.let { Navigation.findNavController(it).navigate(R.id.action_chooseFragment_to_savedFragment) }
                            }
                            parentActivity.dismissLoadingDialog()


                        }
                    })
                }

                if (view != null) {
                    //微信点击
                    view.findViewById<ImageView>(R.id.imageView6).clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS).subscribe {
                        parentActivity.createOrder(BuyFragment.ORDER_TYPE_WECHAT,pId)
                        dialog?.dismiss()
                    }

                    //支付宝
                    view.findViewById<ImageView>(R.id.imageView7).clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS).subscribe {
                        parentActivity.createOrder(BuyFragment.ORDER_TYPE_ALIPAY,pId)
                        dialog?.dismiss()
                    }

                    //关闭点击
                    view.findViewById<ImageView>(R.id.close).clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS).subscribe {
                        dialog?.dismiss()
                    }
                }
            }
        })

        //埋点
        val list =ArrayList<HashMap<String,String?>>()
        checkList.forEach {
            val hashMap = HashMap<String,String?>()
            hashMap["bg"]=it.bgurl
            hashMap["url"] =it.url
            list.add(hashMap)
        }
        model.buriedPointAsync("Package_buy","Click_pay",list)

    }


    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the payment callback registered in showPayDialog.
        parentActivity.setPayInterface(null)

    }

    /**
     * Logs the return event before popping the navigation back stack. If the view is already gone,
     * no navigation happens.
     */
    override fun onBackPressed() {
        model.buriedPointAsync("Package_buy","Click_return","")
        view?.let { Navigation.findNavController(it).popBackStack() }
    }

}
