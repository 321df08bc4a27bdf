/*
 * Shows a result screen where the user picks one of several processed portrait photos and a
 * background for it, previews both in two large rounded images, and moves on to a purchase screen
 * with the two chosen URLs. loadData fills humanList and backgroundList from the model's
 * imageResult and selects the first of each. After a short delay on first start, initViews
 * attaches two adapters over those lists. The two check positions hold the selection: tap handlers
 * write them, the adapters read them to highlight rows, and the save button reads them to build
 * its navigation arguments.
 */
package com.cymezo.qiman.fragments

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Outline
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.qiman.App
import com.cymezo.qiman.Constants
import com.cymezo.qiman.R
import com.cymezo.qiman.databinding.FragmentPreviewBinding
import com.cymezo.qiman.entity.BackgroundResultEntity
import com.cymezo.qiman.entity.ImageResultEntity
import com.cymezo.qiman.http.HttpFactory
import com.cymezo.qiman.http.ToastUtils
import com.cymezo.qiman.utils.Utils
import com.cymezo.qiman.utils.convertSize
import com.cymezo.qiman.view.GridSpacingItemDecoration
import com.makeramen.roundedimageview.RoundedImageView
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

class PreviewFragment :
    BaseFragment<FragmentPreviewBinding>(R.layout.fragment_preview) {

    /**
     * Index of the selected photo in humanList, or -1 before any data arrives; the photo adapter
     * compares it with each row's position to draw the highlight.
     */
    private var humanCheckPos = -1
    /**
     * Index into backgroundList of the chosen background, or -1 before any data arrives; it is
     * reset to 0 whenever the photo changes.
     */
    private var backGroundCheckPos = -1
    /**
     * Replaced as a whole by loadData; each entry carries its own background list and an isDo flag
     * telling whether its url already points to a processed image.
     */
    private val humanList = arrayListOf<ImageResultEntity>()
    /**
     * Holds only the backgrounds of the currently selected photo; it is cleared and refilled
     * whenever that selection changes.
     */
    private val backgroundList = arrayListOf<BackgroundResultEntity>()

    private val lazyBinding by lazy {
        FragmentPreviewBinding.inflate(layoutInflater)
    }
    override val binding: FragmentPreviewBinding
        get() = lazyBinding

    /**
     * Five square cells across the screen after subtracting 72dp; on a 1080px screen at 3px per
     * dp, (1080 - 216) / 5 = 172px, truncated by integer division.
     */
    private val itemBackgroundWidth by lazy {
        (Utils.getScreenWidth() - Utils.dp2Px(72)) / 5
    }

    /**
     * Same five-column split with 20dp subtracted: (1080 - 60) / 5 = 204px on that screen.
     */
    private val itemPhotoWidth by lazy {
        (Utils.getScreenWidth() - Utils.dp2Px(20)) / 5
    }

    /**
     * Rounds the preview container's corners by 30dp; it only clips because initViews also sets
     * clipToOutline.
     */
    private val viewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            outline?.setRoundRect(0, 0, view!!.width, view.height, Utils.dp2Px(30).toFloat())
        }
    }

    /**
     * On screens 2000px tall or less, the top block's layout weight is set to 4.5 first. post
     * waits for layout so the height is measured. The ratio of 250dp to that height then picks a
     * scale: with 750px for 250dp, a 1500px block gives 0.5, below 0.6, so the scale becomes 1.15.
     * An 800px block gives 0.94, above 0.9, so it shrinks to 0.76. Ratios from 0.6 to 0.9 leave
     * the scale unchanged.
     */
    private fun adjustInsets() {
        val topConst = binding.topConst
        if (Utils.getScreenHeight() <= 2000) {
            val params = topConst.layoutParams as LinearLayoutCompat.LayoutParams
            params.weight = 4.5f
            topConst.layoutParams = params
        }
        topConst.post {
            val changeRatio = Utils.dp2Px(250).toFloat() / topConst.height
            if (changeRatio < 0.6f) {
                topConst.scaleX = 1 + changeRatio * 0.3f
                topConst.scaleY = 1 + changeRatio * 0.3f
            } else if (changeRatio > 0.9f) {
                topConst.scaleX = 0.76f
                topConst.scaleY = 0.76f
            }
        }
    }

    override fun initViews() {

        adjustInsets()

        // The yellow background is resized to the full screen size; if the conversion yields null,
        // the view keeps its previous image.
        val bg = BitmapFactory.decodeResource(resources, R.mipmap.bg_yellow)
        convertBmp = bg!!.convertSize(Utils.getScreenWidth(), Utils.getScreenHeight(), true)
        if (convertBmp != null)
            binding.background.setImageBitmap(convertBmp)

        // The observer is registered before the adapters exist. If data arrives first, the
        // adapter?.notify calls do nothing, but the lists are already filled when the adapters are
        // created below.
        loadData()

        // On first start the listeners and adapters are set 300 ms later, otherwise at once. The
        // delay is read when postDelayed is called, before the runnable clears the flag.
        Handler(Looper.getMainLooper()).postDelayed({

            App.isFirstStart = false

            with(binding) {

                previewConst.clipToOutline = true
                previewConst.outlineProvider = viewOutlineProvider

                recyclerPhoto.adapter =
                    RecyclerPhotoAdapter(humanList).apply {
                        setOnItemClickListener { _, _, position ->

                            humanCheckPos = position

                            // The background choices become the tapped photo's own list and its
                            // first background is selected, so backGroundCheckPos stays in range
                            // for the new list.
                            backgroundList.clear()
                            backgroundList.addAll(humanList[position].bg)

                            backGroundCheckPos = 0

                            //判断该头像是否已经制作过，制作过就不需要再请求接口了
                            if (!humanList[position].isDo) {
                                // In this branch the preview and the list redraw are left to
                                // doPhoto's success callback.
                                doPhoto(humanList[position].mark_id, humanList[position].style, position)
                            } else {
                                // Using the current drawable as placeholder keeps the old image on
                                // screen until the new one has loaded.
                                Glide.with(this@PreviewFragment)
                                    .load(humanList[position].url)
                                    .placeholder(binding.roundedHuman.drawable)
                                    .into(binding.roundedHuman)
                                notifyDataSetChanged()
                            }

                            // A photo with no backgrounds leaves the old background preview
                            // showing, but with index 0 on an empty list the save guard below
                            // rejects the save.
                            if (backgroundList.isNotEmpty()) {
                                Glide.with(this@PreviewFragment)
                                    .load(backgroundList[0].bgurl)
                                    .placeholder(roundedBackground.drawable)
                                    .into(binding.roundedBackground)
                            }
                            recyclerBackground.adapter?.notifyDataSetChanged()

                        }
                    }
                // Five-column spacing. The bottom gap equals one cell width. The binding outlives
                // the view, so the decoration is added on the first visit only.
                if (recyclerBackground.itemDecorationCount == 0)
                    recyclerBackground.addItemDecoration(GridSpacingItemDecoration(5, 8, false).apply {
                        bottom = itemBackgroundWidth
                    })
                recyclerBackground.adapter =
                    RecyclerBackgroundAdapter(backgroundList).apply {
                        setOnItemClickListener { _, _, position ->
                            backGroundCheckPos = position
                            Glide.with(this@PreviewFragment)
                                .load(backgroundList[position].bgurl)
                                .placeholder(binding.roundedBackground.drawable)
                                .into(binding.roundedBackground)
                            notifyDataSetChanged()
                        }
                    }

                btnCancel.setOnClickListener {
                    model.buriedPointAsync("Select_photo", "Click_return", "")
                    onBackPressed()
                }

                // throttleFirst lets the first click through and drops further ones for
                // Constants.THROTTLEFIRST milliseconds, so a double tap cannot navigate twice.
                btnSave.clicks().throttleFirst(Constants.THROTTLEFIRST, TimeUnit.MILLISECONDS)
                    .subscribe {
                        // Nothing is saved until a photo and one of its backgrounds are chosen.
                        if (humanCheckPos !in humanList.indices || backGroundCheckPos !in backgroundList.indices)
                            return@subscribe

                        // The analytics event records the chosen background URL as the style.
                        model.buriedPointAsync(
                            "Select_photo",
                            "Click_save",
                            hashMapOf("style" to backgroundList[backGroundCheckPos].bgurl)
                        )

                        // view is null once the fragment's view is gone, and the click is then
                        // ignored; the buy screen receives the two URLs under the keys human and
                        // background.
                        view?.let { nonNullView ->
                            Navigation.findNavController(nonNullView).navigate(
                                R.id.action_to_buyFragment,
                                bundleOf(
                                    "human" to humanList[humanCheckPos].url,
                                    "background" to backgroundList[backGroundCheckPos].bgurl
                                )
                            )
                        }
                    }
            }
        }, if (App.isFirstStart) 300L else 0L)
    }

    /**
     * Sends a JSON body with mark_id and style and shows the loading dialog until the last
     * callback dismisses it. Success requires code to be exactly 200. Then data is used as the new
     * image URL: it is shown in the preview, written into humanList[pos] and marked isDo, so a
     * later tap on that row needs no new request. A null or other code, and the second callback,
     * show the same failure toast and leave the entry unchanged.
     */
    private fun doPhoto(mark_id: Long, style: String, pos: Int) {
        parentActivity.showLoadingDialog()
        val requestBody =
            Gson().toJson(
                hashMapOf(
                    "mark_id" to mark_id,
                    "style" to style
                )
            )
                .toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())

        HttpFactory.transPhoto(
            requestBody,
            { transPhotoBean ->
                if (transPhotoBean.code == null || transPhotoBean.code != 200) {
                    ToastUtils.showLong("头像制作失败！")
                } else {
                    Glide.with(this)
                        .load(transPhotoBean.data)
                        .into(binding.roundedHuman)
                    humanList[pos].url = transPhotoBean.data
                    humanList[pos].isDo = true
                    binding.recyclerPhoto.adapter?.notifyDataSetChanged()
                }
            },
            {
                ToastUtils.showLong("头像制作失败！")
            },
            {
                parentActivity.dismissLoadingDialog()
            })
    }

    /**
     * Observes the model's image result while the view lives. A non-empty list replaces humanList,
     * loads the first entry's backgrounds and selects index 0 of both; an empty list or a null
     * result changes nothing.
     */
    private fun loadData() {

        model.imageResult.observe(viewLifecycleOwner) { imageResultBean ->
            imageResultBean?.let {
                it.data.let { entities ->
                    if (entities.isNotEmpty()) {
                        humanList.clear()
                        entities[0].isDo = true //第一张默认视为已制作
                        humanList.addAll(entities)

                        backgroundList.clear()
                        backgroundList.addAll(entities[0].bg)

                        backGroundCheckPos = 0
                        humanCheckPos = 0

                        with(binding) {
                            if (humanList.isNotEmpty()) {
                                Glide.with(this@PreviewFragment)
                                    .load(humanList[0].url)
                                    .into(binding.roundedHuman)
                            }
                            if (backgroundList.isNotEmpty()) {
                                Glide.with(this@PreviewFragment)
                                    .load(backgroundList[0].bgurl)
                                    .into(binding.roundedBackground)
                            }
                            // Both lists are redrawn so their highlights move to row 0.
                            recyclerPhoto.adapter?.notifyDataSetChanged()
                            recyclerBackground.adapter?.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
    }

    /**
     * The selected photo row gets a highlighted label and border and a visible camera icon; other
     * rows get the plain colours and no icon.
     */
    inner class RecyclerPhotoAdapter(list: ArrayList<ImageResultEntity>) :
        BaseQuickAdapter<ImageResultEntity, BaseViewHolder>(R.layout.item_photo, list) {

        /**
         * Runs once per created holder, so every photo cell is square at itemPhotoWidth before it
         * is first bound.
         */
        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            super.onItemViewHolderCreated(viewHolder, viewType)
            val photo = viewHolder.getView<ImageView>(R.id.photo)
            photo.layoutParams.apply {
                width = itemPhotoWidth
                height = itemPhotoWidth
            }
        }

        override fun convert(helper: BaseViewHolder, item: ImageResultEntity) {
            val photo = helper.getView<RoundedImageView>(R.id.photo)
            val textView = helper.getView<TextView>(R.id.tv)
            val camera = helper.getView<ImageView>(R.id.camera)
            textView.text = item.name
            // Thumbnails are requested at 200x200 whatever the cell size.
            Glide.with(this@PreviewFragment)
                .load(item.url)
                .override(200, 200)
                .into(photo)
            // Every selection change rebinds all rows through notifyDataSetChanged, so this
            // comparison is what moves the highlight.
            if (humanCheckPos == helper.adapterPosition) {
                textView.setTextColor(Color.parseColor("#FFA834"))
                photo.setBorderColor(Color.parseColor("#FFA834"))
                camera.visibility = View.VISIBLE
            } else {
                textView.setTextColor(Color.parseColor("#FFFFFF"))
                photo.setBorderColor(Color.parseColor("#22223C"))
                camera.visibility = View.GONE
            }
        }
    }

    /**
     * The selected background row shows the photoBg overlay.
     */
    inner class RecyclerBackgroundAdapter(list: ArrayList<BackgroundResultEntity>) :
        BaseQuickAdapter<BackgroundResultEntity, BaseViewHolder>(
            R.layout.item_background,
            list
        ) {

        /**
         * The image and its overlay get the same square size so the overlay lines up with the
         * image.
         */
        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            super.onItemViewHolderCreated(viewHolder, viewType)
            viewHolder.getView<ImageView>(R.id.photo).layoutParams.apply {
                width = itemBackgroundWidth
                height = itemBackgroundWidth
            }

            viewHolder.getView<ImageView>(R.id.photoBg).layoutParams.apply {
                width = itemBackgroundWidth
                height = itemBackgroundWidth
            }
        }

        override fun convert(helper: BaseViewHolder, item: BackgroundResultEntity) {
            val photo = helper.getView<RoundedImageView>(R.id.photo)
            val photoBg = helper.getView<RoundedImageView>(R.id.photoBg)
            Glide.with(this@PreviewFragment)
                .load(item.bgurl)
                .override(200, 200)
                .into(photo)
            // INVISIBLE, not GONE, keeps the overlay's space in the layout of unselected rows.
            if (backGroundCheckPos == helper.adapterPosition) {
                photoBg.visibility = View.VISIBLE
            } else {
                photoBg.visibility = View.INVISIBLE
            }
        }
    }


    /**
     * Goes to the camera screen through a navigation action instead of popping the back stack;
     * nothing happens if the view is already gone.
     */
    override fun onBackPressed() {
        view?.let { nonNullView ->
            Navigation.findNavController(nonNullView).navigate(R.id.action_back_cameraFragment)
        }
    }

}
